/*
 * Drives a Honeywell scanner through the AIDC SDK and passes its reads to InTouchModule. connect
 * asks the SDK for a manager asynchronously, then opens a reader on the first connected device,
 * configures its symbologies and notifications, and claims it. The host lifecycle releases the
 * claim on pause, reclaims it on resume and tears everything down on destroy. A non-null
 * barcodeReader doubles as the connection flag, and enable/disable only gate what onTriggerEvent
 * does with trigger presses. Beep and vibration choices live in private shared preferences; the
 * values loaded at construction are applied whenever a reader is configured.
 */
package nz.co.garlerex.intouch.externalScanner;

import android.content.Context;
import android.content.SharedPreferences;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.garlerex.intouch.InTouchModule;

/**
 * Each reader it creates registers this object in both listener roles, so trigger changes and
 * decode results arrive here.
 */
public class HoneywellScannerManager implements ExternalScannerManager, BarcodeReader.TriggerListener, BarcodeReader.BarcodeListener {

    /**
     * Preference file name and the two keys holding the beep and vibration choices that the
     * constructor reads.
     */
    private static final String HONEYWELL_STORAGE_KEY = "honeywell_storage_key";
    private static final String IS_BEEP_ENABLED = "is_beep_enabled";
    private static final String IS_VIBRATION_ENABLED = "is_vibration_enabled";

    private AidcManager aidcManager = null;
    private BarcodeReader barcodeReader = null;
    private InTouchModule inTouchModule = null;
    private BarcodeReaderInfo connectedBarcodeReaderInfo = null;
    /**
     * Checked on each trigger event; it stays false until enable is called, so trigger presses
     * start no scan before that.
     */
    private boolean isEnabled = false;
    private final SharedPreferences honeywellSharedPreferences;
    /**
     * Read once in the constructor and used only when a reader is configured; enableBeep writes
     * the preference and the live reader, not this field.
     */
    private boolean beepEnabled;
    private boolean vibrationEnabled;

    public HoneywellScannerManager(InTouchModule inTouchModule) {
        this.inTouchModule = inTouchModule;
        honeywellSharedPreferences = inTouchModule.getApplicationContext().getSharedPreferences(HONEYWELL_STORAGE_KEY, Context.MODE_PRIVATE);
        // Both default to false when nothing has been stored yet.
        beepEnabled = honeywellSharedPreferences.getBoolean(IS_BEEP_ENABLED, false);
        vibrationEnabled = honeywellSharedPreferences.getBoolean(IS_VIBRATION_ENABLED, false);
    }

    @Override
    public void connect() {
        // Already holding a reader: report connected again instead of building a second manager.
        if (isConnected()) {
            inTouchModule.setConnectionStateChanged(true);
            return;
        }
        // Asynchronous: connect returns before the callback runs, so isConnected stays false until
        // onCreated has opened a reader.
        AidcManager.create(inTouchModule.getApplicationContext(), new AidcManager.CreatedCallback() {

            @Override
            public void onCreated(AidcManager aidcManager) {
                HoneywellScannerManager.this.aidcManager = aidcManager;
                List<BarcodeReaderInfo> connectedBarcodeDevices = aidcManager.listConnectedBarcodeDevices();
                if (connectedBarcodeDevices != null && connectedBarcodeDevices.size() > 0) {
                    StringBuilder connectedDevices = new StringBuilder();
                    for (BarcodeReaderInfo barcodeReaderInfo : connectedBarcodeDevices) {
                        if (connectedDevices.length() > 0) {
                            connectedDevices.append(", ");
                        }
                        connectedDevices.append(barcodeReaderInfo.getFriendlyName());
                        connectedDevices.append("(");
                        connectedDevices.append(barcodeReaderInfo.getName());
                        connectedDevices.append(")");
                    }
                    inTouchModule.sendLogMessage(String.format("%s connected devices: %s", connectedBarcodeDevices.size(), connectedDevices.toString()), false);
                    // Only the first listed device is opened; the others appear only in the log
                    // line above. For two devices the log reads like "2 connected devices: F1(N1),
                    // F2(N2)", each friendly name followed by its name in brackets.
                    createBarcodeReaderConnection(connectedBarcodeDevices.get(0));
                } else {
                    // Nothing to read from: this manager is closed, and the next connect creates
                    // another.
                    aidcManager.close();
                    HoneywellScannerManager.this.aidcManager = null;
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Set only after reader creation succeeds, and cleared on failure or destroy; a released
        // but unclosed reader still counts as connected.
        return barcodeReader != null;
    }

    @Override
    public BatteryInfo getBatteryInfo() {
        // Battery data isn't read from this scanner; callers get null.
        return null;
    }

    @Override
    public DeviceInfo getDeviceInfo() throws Throwable {
        // No reader: null rather than partial info.
        if (barcodeReader == null) {
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setSerialNumber(connectedBarcodeReaderInfo.getScannerId());
        deviceInfo.setName("Honeywell " + connectedBarcodeReaderInfo.getFriendlyName());
        deviceInfo.setModel(connectedBarcodeReaderInfo.getName());
        deviceInfo.setSdkVersion("1.00.00.0096");
        deviceInfo.setFirmwareVersion(connectedBarcodeReaderInfo.getControlLogicVersion());

        // Vibration is reported as unsupported with a null state, while beep is toggleable through
        // enableBeep.
        deviceInfo.setCanVibrateOnScan(false);
        deviceInfo.setCanToggleVibrateOnScan(false);
        deviceInfo.setVibrateEnabled(null);

        deviceInfo.setCanBeepOnScan(true);
        deviceInfo.setCanToggleBeepOnScan(true);
        // Reads the live reader property, so it reflects what enableBeep last set on this reader.
        deviceInfo.setBeepEnabled(isBeepEnabled());

        deviceInfo.setCanChargePhone(false);
        deviceInfo.setCanToggleChargePhone(false);
        deviceInfo.setChargeEnabled(null);

        deviceInfo.setCanAutoTimeOff(false);
        deviceInfo.setHasExternalBattery(false);

        return deviceInfo;
    }

    @Override
    public void enable() {
        // Only flips the gate; the reader stays claimed and configured.
        isEnabled = true;
    }

    @Override
    public void disable() {
        isEnabled = false;
    }

    @Override
    public void enableCharging(boolean enabled) {
    }

    @Override
    public Boolean isChargingEnabled() {
        return null;
    }

    @Override
    public void enableVibrate(boolean enabled) {
        // this is not supported by the SDK
    }

    @Override
    public Boolean isVibrateEnabled() {
        return null;
    }

    @Override
    public void enableBeep(boolean enabled) throws Throwable {
        // Without a reader the call is ignored and nothing is persisted.
        if (barcodeReader == null) {
            return;
        }
        // Good-read and bad-read notifications are switched together, so one flag covers both.
        barcodeReader.setProperty("NTF_GOOD_READ_ENABLED", enabled);
        barcodeReader.setProperty("NTF_BAD_READ_ENABLED", enabled);
        // Stored after the properties are set; if setProperty throws, the preference keeps its old
        // value.
        persistBooleanValueToDisk(IS_BEEP_ENABLED, enabled);
    }

    @Override
    public Boolean isBeepEnabled() throws Throwable {
        if (barcodeReader == null) {
            return null;
        }
        return barcodeReader.getBooleanProperty("NTF_GOOD_READ_ENABLED");
    }

    @Override
    public void setAutoOffTime(boolean enable, int timeoutInSeconds) {
    }

    @Override
    public void onHostResume() {
        // Reclaims the reader released in onHostPause; with no reader yet this does nothing.
        claimBarcodeReader();
    }

    @Override
    public void onHostPause() {
        // Gives up the claim while the host is paused; the reader object stays for reuse on
        // resume.
        releaseBarcodeReader();
    }

    @Override
    public void onHostDestroy() {
        // Disconnected is reported first, before the reader is released and closed.
        inTouchModule.setConnectionStateChanged(false);
        if (barcodeReader != null) {
            barcodeReader.release();
            barcodeReader.close();
            barcodeReader = null;
        }
        // Forgotten with the reader, so that the next connect builds a new one for the same device.
        connectedBarcodeReaderInfo = null;
        if (aidcManager != null) {
            aidcManager.close();
        }
    }

    @Override
    public void onBarcodeEvent(BarcodeReadEvent event) {
        // getCodeId gives the SDK's symbology identifier, which is passed on as the barcode type.
        String data = event.getBarcodeData();
        String type = event.getCodeId();
        inTouchModule.sendLogMessage("Received barcode: " + data + "|" + type, false);
        inTouchModule.onScannerBarcodeRead(data, type);
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent event) {
        // Failed decodes are only logged; nothing reaches onScannerBarcodeRead.
        inTouchModule.sendLogMessage(String.format("Failed to scan barcode at %s", event.getTimestamp()), false);
    }

    private void createBarcodeReaderConnection(BarcodeReaderInfo connectedBarcodeReader) {
        if (connectedBarcodeReader == null) {
            return;
        }
        // Skips all work when the same scanner ID is already open, so repeated connects for one
        // device keep the existing reader. A different ID, or no previous device, closes any old
        // reader and builds a new one.
        if (this.connectedBarcodeReaderInfo == null || !connectedBarcodeReader.getScannerId().equals(this.connectedBarcodeReaderInfo.getScannerId())) {
            if (barcodeReader != null) {
                barcodeReader.release();
                barcodeReader.close();
            }
            try {
                // TRIG_CONTROL_MODE is set to autoControl here and then replaced by clientControl
                // in the property batch below, so the later value is the one that holds.
                barcodeReader = aidcManager.createBarcodeReader(connectedBarcodeReader.getName());
                barcodeReader.setProperty("TRIG_CONTROL_MODE", "autoControl");
            } catch (Throwable t) {
                t.printStackTrace();
                inTouchModule.sendLogMessage(t.toString(), false);
                // No usable reader: the next connect tries again.
                barcodeReader = null;
                connectedBarcodeReaderInfo = null;
                return;
            }

            barcodeReader.addBarcodeListener(this);
            barcodeReader.addTriggerListener(this);

            // All properties go to the reader in one setProperties call.
            Map<String, Object> properties = new HashMap<>();
            properties.put("DEC_CODE128_ENABLED", true);
            properties.put("DEC_GS1_128_ENABLED", true);
            properties.put("DEC_QR_ENABLED", true);
            properties.put("DEC_CODE39_ENABLED", true);
            properties.put("DEC_DATAMATRIX_ENABLED", true);
            properties.put("DEC_UPCA_ENABLE", true);
            properties.put("DEC_EAN13_ENABLED", true);
            properties.put("DEC_AZTEC_ENABLED", true);
            properties.put("DEC_CODABAR_ENABLED", true);
            properties.put("DEC_I25_ENABLED", true);
            properties.put("DEC_PDF417_ENABLED", true);

            // Set the window mode
            properties.put("DEC_WINDOW_MODE", true);

            // Under clientControl the trigger does not scan by itself; onTriggerEvent turns aim,
            // light and decode on and off.
            properties.put("TRIG_CONTROL_MODE", "clientControl");

            // Beep and vibration come from the values loaded at construction.
            properties.put("NTF_GOOD_READ_ENABLED", beepEnabled);
            properties.put("NTF_BAD_READ_ENABLED", beepEnabled);
            properties.put("NTF_VIBRATE_ENABLED", vibrationEnabled);

            barcodeReader.setProperties(properties);
            // Claimed before the info is recorded; a failed claim reports disconnected but still
            // keeps the reader and its info.
            claimBarcodeReader();
            this.connectedBarcodeReaderInfo = connectedBarcodeReader;
        }
    }

    private void releaseBarcodeReader() {
        if (barcodeReader != null) {
            barcodeReader.release();
        }
    }

    private void claimBarcodeReader() {
        // A failed claim is reported as a disconnected state rather than thrown, so callers such
        // as onHostResume never see it.
        if (barcodeReader != null) {
            try {
                barcodeReader.claim();
                inTouchModule.setConnectionStateChanged(true);
            } catch (ScannerUnavailableException ex) {
                inTouchModule.setConnectionStateChanged(false);
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onTriggerEvent(TriggerStateChangeEvent event) {
        // A reader that isn't claimed or is unavailable makes these calls throw; the exception is
        // printed and the event dropped.
        try {
            // only handle trigger presses
            // turn on/off aimer, illumination and decoding
            boolean toggles = event.getState() && isEnabled;

            barcodeReader.aim(toggles);
            barcodeReader.light(toggles);
            barcodeReader.decode(toggles);
        } catch (ScannerNotClaimedException e) {
            e.printStackTrace();
        } catch (ScannerUnavailableException e) {
            e.printStackTrace();
        }

    }

    private void persistBooleanValueToDisk(final String key, final boolean value) {
        // apply writes to disk asynchronously, while the in-memory preferences change at once.
        SharedPreferences.Editor editor = honeywellSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
