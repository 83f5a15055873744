/*
 * Connects to a Linea USB accessory and relays its barcodes and button presses to InTouchModule.
 * connect looks for an attached accessory whose manufacturer and model match an entry read from
 * the linea_accessory_filter resource, asks for USB permission if needed, and starts LineaService
 * with that accessory. onHostResume binds to the service through LineaManager, and the
 * LineaConnection callbacks set or clear lineaPro. lineaPro is the shared state: it marks the
 * connection and is the handle every device command uses, with some commands run on throwaway
 * threads. Beep and vibration are local flags applied in code on each read.
 */
package nz.co.garlerex.intouch.externalScanner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.mirivo.barcode.Barcode;
import com.mirivo.linea.LineaPro;
import com.mirivo.linea.LineaProInformation;
import com.facebook.react.bridge.ReactApplicationContext;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

import nz.co.garlerex.intouch.InTouchModule;
import nz.co.garlerex.intouch.R;
import nz.co.garlerex.intouch.externalScanner.linea.LineaConnection;
import nz.co.garlerex.intouch.externalScanner.linea.LineaManager;
import nz.co.garlerex.intouch.externalScanner.linea.LineaService;

public class LineaScannerManager implements ExternalScannerManager, LineaPro.BarcodeListener, LineaPro.ButtonListener {

    /**
     * Non-null between onLineaConnected and onLineaDisconnected; also read from background threads
     * by runLineaCommandAsync.
     */
    private LineaPro lineaPro;
    private InTouchModule inTouchModule;
    private final LineaConnection lineaConnection;
    private boolean beepEnabled;
    private boolean vibrationEnabled;
    private final LineaManager lineaManager;
    private final UsbManager usbManager;
    /**
     * Entries have the form "manufacturer-model", built by getAccessoryName from the XML filter.
     */
    private final List<String> supportedAccessories = new ArrayList<>();


    public LineaScannerManager(InTouchModule inTouchModule, ReactApplicationContext reactApplicationContext) {
        this.inTouchModule = inTouchModule;

        lineaConnection = new LineaConnection() {
            @Override
            public void onLineaConnected(LineaPro boundLineaPro) {
                inTouchModule.sendLogMessage("onLineaConnected", false);
                lineaPro = boundLineaPro;
                lineaPro.setBarcodeListener(LineaScannerManager.this);
                lineaPro.setButtonListener(LineaScannerManager.this);
                // Stops any beep and disables the scan button off the calling thread, so the
                // device stays quiet until enable turns the button on.
                runLineaCommandAsync(new LineaRunnable() {
                    @Override
                    public void run(LineaPro linea) throws Throwable {
                        linea.bcStopBeep();
                        linea.enableScanButton(false);
                    }
                });
                // Connected is reported at once, without waiting for the async commands to finish.
                setConnectionStateChanged(true);
            }

            @Override
            public void onLineaDisconnected(LineaPro boundLineaPro) {
                inTouchModule.sendLogMessage("onLineaDisconnected", false);
                lineaPro = null;
                setConnectionStateChanged(false);
            }

            @Override
            public void onLineaDebug(String log) {
                inTouchModule.sendLogMessage(log, false);
            }
        };
        // Not persisted: each new manager starts with beep and vibration off.
        beepEnabled = false;
        vibrationEnabled = false;
        lineaManager = new LineaManager();
        usbManager = (UsbManager) reactApplicationContext.getSystemService(Context.USB_SERVICE);
        // The supported list is built before any connect, since getConnectedAccessory matches
        // against it.
        readSupportedAccessories(reactApplicationContext);
    }

    @Override
    public void onHostResume() throws Throwable {
        // Binding delivers the device through lineaConnection once the service connects; the
        // service itself is started from connect.
        lineaManager.bindService(inTouchModule.getApplicationContext(), lineaConnection);
    }

    @Override
    public void onHostPause() throws Throwable {
        // Runs on a background thread and does nothing when no device is connected; otherwise it
        // stops scanning, disables the button and then unbinds.
        runLineaCommandAsync(new LineaRunnable() {
            @Override
            public void run(LineaPro linea) throws Throwable {
                if (linea == null) {
                    return;
                }
                linea.bcStopScan();
                linea.enableScanButton(false);
                lineaManager.unbindService(inTouchModule.getApplicationContext());
            }
        });
    }

    @Override
    public void onHostDestroy() throws Throwable {
        // nothing to do here
    }

    /**
     * Each call starts a new thread and passes the lineaPro current when that thread runs, which
     * may be null. Any Throwable is printed and logged rather than propagated, so callers never
     * learn of failures.
     */
    private void runLineaCommandAsync(final LineaRunnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run(lineaPro);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    inTouchModule.sendLogMessage(ex.toString(), false);
                }
            }
        }).start();
    }

    @Override
    public void onReadBarcode(Barcode barcode) {
        // Beep or vibration failures are logged, and the barcode is still forwarded below.
        try {
            beepIfEnabled();
            vibrateIfEnabled();
        } catch (Throwable t) {
            t.printStackTrace();
            inTouchModule.sendLogMessage(t.toString(), false );
        }

        inTouchModule.onScannerBarcodeRead(barcode.getDataString(), barcode.getTypeString());
    }

    @Override
    public void onButtonStateChanged(int button, boolean pressed) {
        // Button number and state are passed through unchanged.
        inTouchModule.onScannerButtonStateChanged(button, pressed);
    }

    @Override
    public void connect() throws Throwable {
        // Already bound: just report connected again. Otherwise the USB path only starts the
        // service, and lineaPro is set later by onLineaConnected.
        if (isConnected()) {
            setConnectionStateChanged(true);
        } else {
            connectToUsbAccessory();
        }
    }

    @Override
    public boolean isConnected() {
        return lineaPro != null;
    }

    @Override
    public BatteryInfo getBatteryInfo() throws Throwable {
        if (lineaPro == null) {
            throw new Exception("No device connected (lineaPro == null)");
        }
        LineaPro.BatteryInfo battery = lineaPro.getBatteryInfo();

        BatteryInfo batteryInfo = new BatteryInfo();
        // Level is the fuel gauge's state of charge as the SDK reports it.
        batteryInfo.setLevel(battery.getFuelgauge().getStateOfCharge());
        batteryInfo.setIsCharging(battery.isCharging());
        return batteryInfo;
    }

    @Override
    public DeviceInfo getDeviceInfo() throws Throwable {
        // Throws when no device is bound, so this method never returns null.
        checkThrowNullLineaProDevice();

        LineaProInformation info = lineaPro.getInformation();

        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setName(info.getName());
        deviceInfo.setModel(info.getModel());
        deviceInfo.setSerialNumber(info.getSerialNumber());
        deviceInfo.setFirmwareVersion(info.getVersion());
        deviceInfo.setSdkVersion("4.3.11");

        deviceInfo.setCanVibrateOnScan(true);
        deviceInfo.setCanToggleVibrateOnScan(true);
        // Beep and vibration report this manager's own flags, not device settings.
        deviceInfo.setVibrateEnabled(vibrationEnabled);

        deviceInfo.setCanBeepOnScan(true);
        deviceInfo.setCanToggleBeepOnScan(true);
        deviceInfo.setBeepEnabled(beepEnabled);

        deviceInfo.setCanChargePhone(false);
        deviceInfo.setCanToggleChargePhone(false);
        // Charging is reported as not toggleable, yet its current state is read from the device.
        deviceInfo.setChargeEnabled(isChargingEnabled());

        deviceInfo.setCanAutoTimeOff(true);
        deviceInfo.setHasExternalBattery(true);

        return deviceInfo;
    }

    @Override
    public void enable() throws Throwable {
        checkThrowNullLineaProDevice();
        // Runs on the calling thread, unlike the button disable sent after connecting.
        lineaPro.enableScanButton(true);
    }

    @Override
    public void disable() throws Throwable {
        checkThrowNullLineaProDevice();
        // Any scan in progress is stopped before the button is turned off.
        lineaPro.bcStopScan();
        lineaPro.enableScanButton(false);
    }

    @Override
    public void enableCharging(boolean enabled) throws Throwable {
    }

    @Override
    public Boolean isChargingEnabled() throws Throwable {
        return lineaPro.isBatteryChargeEnabled();
    }

    @Override
    public void enableVibrate(boolean enabled) throws Throwable {
        // Only the flag changes; vibrateIfEnabled reads it on the next barcode.
        vibrationEnabled = enabled;
    }

    @Override
    public Boolean isVibrateEnabled() throws Throwable {
        return vibrationEnabled;
    }

    private void vibrateIfEnabled() throws Throwable {
        if (!vibrationEnabled) {
            return;
        }
        checkThrowNullLineaProDevice();
        lineaPro.startVibrator(500);
    }

    @Override
    public void enableBeep(boolean enabled) throws Throwable {
        // Stored locally; beepIfEnabled plays the tone on each read while it is true.
        beepEnabled = enabled;
    }

    @Override
    public Boolean isBeepEnabled() throws Throwable {
        return beepEnabled;
    }

    private void beepIfEnabled() throws Throwable {
        if (!beepEnabled) {
            return;
        }
        checkThrowNullLineaProDevice();
        lineaPro.beep(100, new int[] {2730, 150, 65000, 20, 2730, 150});
    }

    @Override
    public void setAutoOffTime(boolean enable, int timeoutInSeconds) throws Throwable {
        checkThrowNullLineaProDevice();
        // Forwarded to the device as given, with no range check on timeoutInSeconds here.
        lineaPro.setAutoOffTime(enable, timeoutInSeconds);
    }

    /**
     * Command body for runLineaCommandAsync; it receives lineaPro as read on the worker thread.
     */
    private interface LineaRunnable {
        void run(LineaPro linea) throws Throwable;
    }

    @NonNull
    private String getAccessoryName(String manufacturer, String model) {
        // For manufacturer "M" and model "X" this gives "M-X"; the XML entries and attached
        // accessories both use this form, so they compare as plain strings.
        return manufacturer + "-" + model;
    }

    /**
     * Plain Exception with a fixed message; each public command that calls it passes it to its
     * caller.
     */
    private void checkThrowNullLineaProDevice() throws Exception {
        if (lineaPro == null) {
            throw new Exception("No device connected (lineaPro == null)");
        }
    }

    private void readSupportedAccessories(Context context) {
        // Cleared first so the list holds only entries from this parse.
        supportedAccessories.clear();
        XmlResourceParser parser = context.getResources().getXml(R.xml.linea_accessory_filter);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags named usb-accessory count; every other tag and event is skipped.
                if (("usb-accessory").equals(parser.getName()) && parser.getEventType() == XmlPullParser.START_TAG) {
                    String manufacturer = parser.getAttributeValue(null, "manufacturer");
                    String model = parser.getAttributeValue(null, "model");
                    supportedAccessories.add(getAccessoryName(manufacturer, model));
                }
            }
        } catch (Throwable t) {
            // A parse error ends the loop but keeps the entries read so far; the parser is closed
            // either way.
            t.printStackTrace();
        }
        parser.close();
    }

    private void startService(Context context, UsbAccessory usbAccessory) {
        Intent intent = new Intent(context, LineaService.class);
        // The intent carries the accessory-attached action and the accessory under the same extra
        // key the system attach broadcast uses.
        intent.setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        intent.putExtra(UsbManager.EXTRA_ACCESSORY, usbAccessory);
        context.startService(intent);
    }

    private void requestPermission(Context context, UsbAccessory accessory) {
        IntentFilter filter = new IntentFilter(InTouchModule.ACTION_USB_PERMISSION);
        // The receiver is registered on each request and unregisters itself after its first
        // broadcast.
        context.registerReceiver(usbReceiver, filter);

        // Android 12 and later want the mutability stated; mutable, so that the system can add the
        // accessory and the grant to the broadcast.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(InTouchModule.ACTION_USB_PERMISSION), flags);
        usbManager.requestPermission(accessory, permissionIntent);
    }

    private void setConnectionStateChanged(boolean isConnected) {
        inTouchModule.setConnectionStateChanged(isConnected);
    }

    private void connectToUsbAccessory() {
        ReactApplicationContext context = inTouchModule.getApplicationContext();
        // No matching accessory: connect returns without reporting any state.
        UsbAccessory connectedAccessory = getConnectedAccessory();
        if (connectedAccessory == null) {
            return;
        }
        // Without permission, the service is started from usbReceiver once the user grants it.
        if (!usbManager.hasPermission(connectedAccessory)) {
            requestPermission(context, connectedAccessory);
        } else {
            startService(context, connectedAccessory);
        }
    }

    private UsbAccessory getConnectedAccessory() {
        // The first accessory whose name pair matches wins; a null or empty list gives null.
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        if (accessoryList == null || accessoryList.length == 0) {
            return null;
        }
        for (UsbAccessory usbAccessory : accessoryList) {
            String manufacturer = usbAccessory.getManufacturer();
            String model = usbAccessory.getModel();
            if (supportedAccessories.contains(getAccessoryName(manufacturer, model))) {
                return usbAccessory;
            }
        }
        return null;
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the permission action is acted on, but the receiver unregisters itself whatever
            // action arrives.
            if (InTouchModule.ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                    // A denied grant or a missing accessory starts nothing and reports no state
                    // change.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (accessory != null) {
                            startService(context, accessory);
                            // Connected is reported here, before the service binds and lineaPro is
                            // set.
                            setConnectionStateChanged(true);
                        }
                    }
                }
            }
            context.unregisterReceiver(this);
        }
    };
}
