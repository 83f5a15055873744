package nz.co.garlerex.intouch.externalScanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import java.util.Arrays;

import nz.co.garlerex.intouch.InTouchModule;

/*
 * This class manages communications with the Zebra External Scanner using the Zebra DataWedge.
 *
 * A "profile" is established, and is given the name: "Vista InTouch"
 * This profile is configured to provide scanner barcodes via an Intent broadcast to the InTouch app.
 *
 * When InTouch activity is resumed, this manager registers a receiver that handles:
 *
 * 1. The intent configured in sendSetConfigIntentOutputCommand(): this intent is used to deliver barcode scan data to this app;
 * 2. The result from DataWedge as to whether the DataWedge commands succeeded or not.
 * The receiver is unregistered as soon as the activity is paused.
 */

public class ZebraScannerManager implements ExternalScannerManager {

    private InTouchModule inTouchModule = null;

    private static final String ZEBRA = "Zebra";

    private static final String PROFILE_NAME_INTOUCH_LEGACY = "InTouch";                        // The legacy profile name (renamed to "Vista InTouch" when we detect it's present)
    private static final String PROFILE_NAME_INTOUCH = "Vista InTouch";
    private static final String INTOUCH_PACKAGE_NAME = "nz.co.garlerex.intouch";                   // InTouch package name
    private static final String INTOUCH_UDI = "nz.co.garlerex.intouch.udi";                        // The intent action for delivered scans
    private static final String ZEBRA_UDI = "nz.co.garlerex.intouch.zebra.udi";                    // The intent category for delivered scans
    
    // DataWedge receiver bundle values
    private static final String RESULT = "RESULT";
    private static final String RESULT_INFO = "RESULT_INFO";
    private static final String COMMAND_IDENTIFIER = "COMMAND_IDENTIFIER";
    private static final String COMMAND = "COMMAND";

    // Results
    private static final String FAILURE = "FAILURE";

    // API actions
    private static final String RESULT_ACTION = "com.symbol.datawedge.api.RESULT_ACTION";
    private static final String API_ACTION = "com.symbol.datawedge.api.ACTION";
    private static final String API_RENAME_PROFILE = "com.symbol.datawedge.api.RENAME_PROFILE";
    private static final String API_SET_CONFIG = "com.symbol.datawedge.api.SET_CONFIG";

    // Get Profiles List
    private static final String API_PROFILES_LIST = "com.symbol.datawedge.api.GET_PROFILES_LIST";
    private static final String RESULT_GET_PROFILES_LIST = "com.symbol.datawedge.api.RESULT_GET_PROFILES_LIST";

    // Get Version Info
    private static final String API_VERSION_INFO = "com.symbol.datawedge.api.GET_VERSION_INFO";
    private static final String RESULT_GET_VERSION_INFO = "com.symbol.datawedge.api.RESULT_GET_VERSION_INFO";
    private static final String DATAWEDGE = "DATAWEDGE";
    private static final String BARCODE_SCANNING = "BARCODE_SCANNING";

    // Intent Plugin
    private static final String INTENT_ACTION = "intent_action";
    private static final String INTENT_CATEGORY = "intent_category";
    private static final String INTENT_DELIVERY = "intent_delivery";
    private static final String INTENT_OUTPUT_ENABLED = "intent_output_enabled";

    // Keystroke Plugin
    private static final String KEYSTROKE_OUTPUT_ENABLED = "keystroke_output_enabled";

    private static final String ACTIVITY_LIST = "ACTIVITY_LIST";
    private static final String APP_LIST = "APP_LIST";
    private static final String PACKAGE_NAME = "PACKAGE_NAME";
    private static final String PLUGIN_CONFIG = "PLUGIN_CONFIG";
    private static final String PLUGIN_NAME = "PLUGIN_NAME";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String AIM_TYPE = "aim_type";
    private static final int AIM_TYPE_TRIGGER = 0;
    private static final String DECODE_HAPTIC_FEEDBACK = "decode_haptic_feedback";
    private static final String DECODE_AUDIO_FEEDBACK_URI = "decode_audio_feedback_uri";
    private static final String PARAM_LIST = "PARAM_LIST";
    private static final String PROFILE_ENABLED = "PROFILE_ENABLED";
    private static final String SCANNER_INPUT_ENABLED = "scanner_input_enabled";
    private static final String SCANNER_SELECTION = "scanner_selection";
    private static final String TRIGGER_WAKEUP = "trigger-wakeup";
    private static final String SEND_RESULT = "SEND_RESULT";
    private static final String CONFIG_MODE = "CONFIG_MODE";

    private static final String CONFIG_MODE_CREATE_IF_NOT_EXIST = "CREATE_IF_NOT_EXIST";
    private static final String AUDIO_BEEP_OFF = "";
    private static final String SCANNER_SELECTION_AUTO = "auto";
    private static final String PLUGIN_NAME_KEYSTROKE = "KEYSTROKE";
    private static final String PLUGIN_NAME_INTENT = "INTENT";
    private static final String PLUGIN_NAME_BARCODE = "BARCODE";
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    private static final String ANDROID_INTENT_CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

    private static final int INTENT_DELIVERY_BROADCAST = 2;
    
    // Constants for datawedge intent commands
    private static final String DATAWEDGE_DATA_STRING = "com.symbol.datawedge.data_string";
    private static final String DATAWEDGE_LABEL_TYPE = "com.symbol.datawedge.label_type";

    // Command Identifiers
    private static final String COMMAND_IDENTIFIER_SET_APP_LIST = "COMMAND_IDENTIFIER_SET_APP_LIST";
    private static final String COMMAND_IDENTIFIER_RENAME_PROFILE = "COMMAND_IDENTIFIER_RENAME_PROFILE";
    private static final String COMMAND_IDENTIFIER_SET_CONFIG_BARCODE= "COMMAND_IDENTIFIER_SET_CONFIG_BARCODE";
    private static final String COMMAND_IDENTIFIER_SET_CONFIG_KEYSTROKE_OUTPUT= "COMMAND_IDENTIFIER_SET_CONFIG_KEYSTROKE_OUTPUT";
    private static final String COMMAND_IDENTIFIER_SET_CONFIG_INTENT_OUTPUT= "COMMAND_IDENTIFIER_SET_CONFIG_INTENT_OUTPUT";

    // The following flags indicate the status of each command sent to configure DataWedge.
    // If the "Vista InTouch" profile does not exist yet, the configuration commands are sent one after another in the order:
    //  COMMAND_IDENTIFIER_SET_APP_LIST,
    //  COMMAND_IDENTIFIER_SET_CONFIG_BARCODE,
    //  COMMAND_IDENTIFIER_SET_CONFIG_KEYSTROKE_OUTPUT,
    //  COMMAND_IDENTIFIER_SET_CONFIG_INTENT_OUTPUT
    // A legacy "InTouch" profile is renamed first. A failure of the app list command is logged and the sequence continues;
    // any other failure is logged and stops the sequence.
    // The connection completes only after the SET_CONFIG_INTENT_OUTPUT command has completed.
    private boolean setConfigAppListCommandSuccessful = false;
    private boolean setConfigBarcodeCommandSuccessful = false;
    private boolean setConfigIntentOutputCommandSuccessful = false;
    private boolean setConfigKeyStrokeOutputCommandSuccessful = false;
    private boolean versionInfoCommandSuccessful = false;

    private String sdkVersion = "";
    private String firmwareVersion = "";

    public ZebraScannerManager(InTouchModule module) {
        inTouchModule = module;
    }

    @Override
    public void connect() throws Throwable {
        inTouchModule.sendLogMessage("Zebra connect", true);
        if (isConnected()) {
            inTouchModule.setConnectionStateChanged(true);
        } else {
            sendGetVersionInfoCommand();            // The return of this command indicates deviceInfo is ready to be fetched.
        }
    }

    @Override
    public boolean isConnected() {
        inTouchModule.sendLogMessage("Zebra isConnected", true);
        return versionInfoCommandSuccessful && setConfigAppListCommandSuccessful && setConfigBarcodeCommandSuccessful
                && setConfigIntentOutputCommandSuccessful && setConfigKeyStrokeOutputCommandSuccessful;
    }

    @Override
    public DeviceInfo getDeviceInfo() throws Throwable {
        inTouchModule.sendLogMessage("Zebra getDeviceInfo", true);
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSerialNumber(Build.SERIAL);
        deviceInfo.setName(ZEBRA);
        deviceInfo.setModel(Build.MODEL);
        deviceInfo.setSdkVersion(sdkVersion);
        deviceInfo.setFirmwareVersion(firmwareVersion);
        deviceInfo.setCanVibrateOnScan(false);
        deviceInfo.setCanToggleVibrateOnScan(false);
        deviceInfo.setVibrateEnabled(null);
        deviceInfo.setCanBeepOnScan(false);
        deviceInfo.setCanToggleBeepOnScan(false);
        deviceInfo.setBeepEnabled(null);
        deviceInfo.setCanChargePhone(false);
        deviceInfo.setCanToggleChargePhone(false);
        deviceInfo.setChargeEnabled(null);
        deviceInfo.setCanAutoTimeOff(false);
        deviceInfo.setHasExternalBattery(false);
        return deviceInfo;
    }

    @Override
    public BatteryInfo getBatteryInfo() throws Throwable {
        return null;
    }

    @Override
    public void setAutoOffTime(boolean enable, int timeoutInSeconds) throws Throwable {

    }

    @Override
    public void onHostResume() throws Throwable {
        // Called when the InTouch activity resumes.
        // This is used to register receivers for this manager. The receivers are unregistered when the InTouch activity pauses.
        inTouchModule.sendLogMessage("Zebra onHostResume", true);
        registerReceivers();
    }

    @Override
    public void onHostPause()  throws Throwable {
        // Called when the InTouch activity pauses.
        // This is used to unregister receivers for this manager. The receivers are registered in the onHostResume.
        inTouchModule.sendLogMessage("Zebra onHostPause", true);
        unregisterReceivers();
    }

    @Override
    public void onHostDestroy() throws Throwable {
        inTouchModule.sendLogMessage("Zebra onHostDestroy", true);

    }

    @Override
    public void enableVibrate(boolean enabled) throws Throwable { }

    @Override
    public Boolean isVibrateEnabled() throws Throwable {
        return null;
    }

    @Override
    public void enableBeep(boolean enabled) throws Throwable {

    }

    @Override
    public Boolean isBeepEnabled() throws Throwable {
        return null;
    }

    @Override
    public void enableCharging(boolean enabled) throws Throwable {

    }

    @Override
    public Boolean isChargingEnabled() throws Throwable {
        return null;
    }

    @Override
    public void disable() throws Throwable {

    }

    @Override
    public void enable() throws Throwable {

    }

    private void sendSetConfigBarcodeCommand() {
        Bundle bundle = getProfileBundle();
        Bundle barcodeConfigBundle = new Bundle();
        barcodeConfigBundle.putString(SCANNER_SELECTION, SCANNER_SELECTION_AUTO);
        barcodeConfigBundle.putString(TRIGGER_WAKEUP, TRUE);
        barcodeConfigBundle.putString(SCANNER_INPUT_ENABLED, TRUE);
        barcodeConfigBundle.putString(DECODE_HAPTIC_FEEDBACK, FALSE);
        barcodeConfigBundle.putInt(AIM_TYPE, AIM_TYPE_TRIGGER);
        barcodeConfigBundle.putString(DECODE_AUDIO_FEEDBACK_URI, AUDIO_BEEP_OFF);
        sendSetConfigCommand(bundle, PLUGIN_NAME_BARCODE, barcodeConfigBundle, COMMAND_IDENTIFIER_SET_CONFIG_BARCODE);
    }

    private void sendSetConfigAppListCommand() {
        Bundle bundle = getProfileBundle();
        Bundle appConfigBundle = new Bundle();
        appConfigBundle.putString(PACKAGE_NAME, INTOUCH_PACKAGE_NAME);
        appConfigBundle.putStringArray(ACTIVITY_LIST, new String[]{"*"});
        bundle.putParcelableArray(APP_LIST, new Bundle[]{appConfigBundle});
        sendSetConfigCommand(bundle, null, null, COMMAND_IDENTIFIER_SET_APP_LIST);
    }

    private void sendSetConfigKeyStrokeOutputCommand() {
        Bundle bundle = getProfileBundle();
        Bundle keyStrokeConfigBundle = new Bundle();
        keyStrokeConfigBundle.putString(KEYSTROKE_OUTPUT_ENABLED, FALSE);
        sendSetConfigCommand(bundle, PLUGIN_NAME_KEYSTROKE, keyStrokeConfigBundle, COMMAND_IDENTIFIER_SET_CONFIG_KEYSTROKE_OUTPUT);
    }

    private void sendSetConfigIntentOutputCommand() {
        Bundle bundle = getProfileBundle();
        Bundle intentConfigBundle = new Bundle();
        intentConfigBundle.putString(INTENT_OUTPUT_ENABLED, TRUE);
        intentConfigBundle.putString(INTENT_ACTION, INTOUCH_UDI);
        intentConfigBundle.putString(INTENT_CATEGORY, ZEBRA_UDI);
        intentConfigBundle.putInt(INTENT_DELIVERY, INTENT_DELIVERY_BROADCAST);
        sendSetConfigCommand(bundle, PLUGIN_NAME_INTENT, intentConfigBundle, COMMAND_IDENTIFIER_SET_CONFIG_INTENT_OUTPUT);
    }

    private void sendSetConfigCommand(Bundle bundle, String pluginName, Bundle pluginConfigBundle, String identifier) {
        if (pluginName != null) {
            Bundle data = new Bundle();
            data.putString(PLUGIN_NAME, pluginName);
            if (pluginConfigBundle != null) {
                data.putBundle(PARAM_LIST, pluginConfigBundle);
            }
            bundle.putBundle(PLUGIN_CONFIG, data);
        }
        Intent intent = new Intent();
        intent.setAction(API_ACTION);
        intent.putExtra(API_SET_CONFIG, bundle);
        intent.putExtra(SEND_RESULT, TRUE);
        intent.putExtra(COMMAND_IDENTIFIER, identifier);
        inTouchModule.getApplicationContext().sendBroadcast(intent);
    }

    private void sendGetVersionInfoCommand() {
        Intent dwIntent = new Intent();
        dwIntent.setAction(API_ACTION);
        dwIntent.putExtra(API_VERSION_INFO, "");
        inTouchModule.getApplicationContext().sendBroadcast(dwIntent);
    }

    private void sendRenameProfileCommand() {
        Intent dwIntent = new Intent();
        dwIntent.setAction(API_ACTION);
        dwIntent.putExtra(API_RENAME_PROFILE, new String[] { PROFILE_NAME_INTOUCH_LEGACY, PROFILE_NAME_INTOUCH });
        dwIntent.putExtra(SEND_RESULT, TRUE);
        dwIntent.putExtra(COMMAND_IDENTIFIER, COMMAND_IDENTIFIER_RENAME_PROFILE);
        inTouchModule.getApplicationContext().sendBroadcast(dwIntent);
    }

    private void sendGetProfilesListCommand() {
        Intent intent = new Intent();
        intent.setAction(API_ACTION);
        intent.putExtra(API_PROFILES_LIST, "");
        inTouchModule.getApplicationContext().sendBroadcast(intent);
    }

    /*
     * When the InTouch activity resumes, register the broadcast receiver for scans and DataWedge results:
     */
    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();                   // Filter for the API results
        filter.addAction(RESULT_ACTION);                            // Filter for RESULT_ACTION
        filter.addAction(INTOUCH_UDI);                              // Filter for the intent action used in the intent output configuration
        filter.addCategory(ANDROID_INTENT_CATEGORY_DEFAULT);        // Filter for DEFAULT category
        filter.addCategory(ZEBRA_UDI);                              // Filter for ZEBRA_UDI. NOTE: Be sure to use this same category (ZEBRA_UDI) in the intent output configuration
        inTouchModule.getApplicationContext().registerReceiver(broadcastReceiver, filter);
    }

    /*
     * Unregister the receiver during onHostPause, so that registering it again during onHostResume won't result in
     * a duplicate registration.
     */
    private void unregisterReceivers() {
        inTouchModule.getApplicationContext().unregisterReceiver(broadcastReceiver);
    }

    private void processError(String result, String commandIdentifier, Intent intent) {
        String command = intent.getStringExtra(COMMAND);
        StringBuilder resultInfoString = new StringBuilder();
        if (intent.hasExtra(RESULT_INFO)) {
            Bundle resultInfo = intent.getBundleExtra(RESULT_INFO);
            for (String key : resultInfo.keySet()) {
                resultInfoString.append(key);
                resultInfoString.append(": ");
                resultInfoString.append(resultInfo.getString(key));
                resultInfoString.append("\n");
            }
        }
        String message = ZEBRA + " - Command: " + command + "\nResult: " + result + "\n" +
                "Result Info: " + resultInfoString + "\n" +
                "CID:" + commandIdentifier;
        if (commandIdentifier.equals(COMMAND_IDENTIFIER_SET_APP_LIST)) {
            inTouchModule.sendLogMessage(message, true);
            processSetConfigResult(COMMAND_IDENTIFIER_SET_APP_LIST);
        } else {
            inTouchModule.sendLogMessage(message, false);
        }
    }

    private void processGetVersionInfoResult(Intent intent) {
        Bundle bundle = intent.getBundleExtra(RESULT_GET_VERSION_INFO);
        sdkVersion = bundle.getString(DATAWEDGE);
        firmwareVersion = bundle.getString(BARCODE_SCANNING);
        versionInfoCommandSuccessful = true;
        sendGetProfilesListCommand();
    }

    private void processRenameProfileResult() {
        sendSetConfigAppListCommand();
    }

    private void processSetConfigResult(String identifier) {
        switch (identifier) {
            case COMMAND_IDENTIFIER_SET_APP_LIST:
                setConfigAppListCommandSuccessful = true;
                sendSetConfigBarcodeCommand();
                break;
            case COMMAND_IDENTIFIER_SET_CONFIG_BARCODE:
                setConfigBarcodeCommandSuccessful = true;
                sendSetConfigKeyStrokeOutputCommand();
                break;
            case COMMAND_IDENTIFIER_SET_CONFIG_KEYSTROKE_OUTPUT:
                setConfigKeyStrokeOutputCommandSuccessful = true;
                sendSetConfigIntentOutputCommand();
                break;
            case COMMAND_IDENTIFIER_SET_CONFIG_INTENT_OUTPUT:
                setConfigIntentOutputCommandSuccessful = true;      // This is the final configuration command. DW is now ready for InTouch.
                if (isConnected()) {
                    inTouchModule.setConnectionStateChanged(true);
                }
                break;
        }
    }

    /*
     * This is the receiver for data from datawedge.
     * It handles two types of incoming intents:
     *
     *  1. Barcode scans from intent delivery method
     *  2. Result from DataWedge as to whether the DataWedge commands succeeded or not.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Receive barcode scan value from DataWedge (INTOUCH_UDI is the intent action, ANDROID_INTENT_CATEGORY_DEFAULT is the category, ZEBRA_UDI is another category)
            if (action != null && action.equals(INTOUCH_UDI)) {
                processScanResult(intent);                                              // Scan has been received from intent delivery method.
            } else if (action != null && action.equals(RESULT_ACTION)) {                // Receive the result from commands sent to DataWedge
                if (intent.hasExtra(RESULT_GET_VERSION_INFO)) {
                    processGetVersionInfoResult(intent);
                } else if (intent.hasExtra(RESULT_GET_PROFILES_LIST)) {
                    processGetProfilesListResult(intent);
                } else {
                    String command = intent.getStringExtra(COMMAND);
                    if (command == null) {
                        return;
                    }
                    String identifier  = intent.getStringExtra(COMMAND_IDENTIFIER);
                    String result = intent.getStringExtra(RESULT);
                    if (result != null && result.equals(FAILURE)) {
                        processError(result, identifier, intent);
                    } else if (command.equals(API_RENAME_PROFILE)) {
                        processRenameProfileResult();
                    } else if (command.equals(API_SET_CONFIG)){
                        processSetConfigResult(identifier);
                    }
                }
            }
        }
    };

    private void processScanResult(Intent intent) {
        String barcode = intent.getStringExtra(DATAWEDGE_DATA_STRING);
        String barcodeType = intent.getStringExtra(DATAWEDGE_LABEL_TYPE);
        inTouchModule.onScannerBarcodeRead(barcode, barcodeType);
    }

    private void processGetProfilesListResult(Intent intent) {
        String[] profiles = intent.getStringArrayExtra(RESULT_GET_PROFILES_LIST);
        if (Arrays.asList(profiles).contains(PROFILE_NAME_INTOUCH)) {
            // "Vista InTouch" profile already exists. Set all the configuration flags as successfully configured.
            setConfigAppListCommandSuccessful = true;
            setConfigBarcodeCommandSuccessful = true;
            setConfigIntentOutputCommandSuccessful = true;
            setConfigKeyStrokeOutputCommandSuccessful = true;
            inTouchModule.setConnectionStateChanged(true);
        } else if(Arrays.asList(profiles).contains(PROFILE_NAME_INTOUCH_LEGACY)) {
            sendRenameProfileCommand();
        } else {
            sendSetConfigAppListCommand();
        }
    }

    private Bundle getProfileBundle() {
        Bundle profileConfig = new Bundle();
        profileConfig.putString(PROFILE_NAME, PROFILE_NAME_INTOUCH);
        profileConfig.putString(PROFILE_ENABLED, TRUE);
        profileConfig.putString(CONFIG_MODE, CONFIG_MODE_CREATE_IF_NOT_EXIST);
        return profileConfig;
    }
}
