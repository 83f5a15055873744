/*
 * Exposes a set of hardware barcode scanner backends to React Native as one module. The
 * constructor builds the backend list once. Connect and the lifecycle hooks fan out to every
 * backend, while each promise-based command runs on a fresh thread against the first backend that
 * reports itself connected. Backends call back through the InTouchModule methods here, which turn
 * barcode reads, button changes, connection changes and log text into device events; JavaScript
 * reads the names of those events from getConstants. A throw from a backend in the fan-out methods
 * and the commands is caught and logged.
 */
package nz.co.garlerex.intouch.externalScanner;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nz.co.garlerex.intouch.InTouchModule;

public class ExternalScannerModule extends ReactContextBaseJavaModule implements InTouchModule, LifecycleEventListener {

    /**
     * The order of this list decides which backend serves a command when several are connected,
     * because runFirstConnectedScannerCommandAsync takes the first connected one.
     */
    private ArrayList<ExternalScannerManager> scannerManagers;

    /**
     * Event names; getConstants publishes each one under a key equal to its own value, so
     * JavaScript can subscribe without hard-coding the strings.
     */
    private static final String RECEIVED_BARCODE_DATA = "receivedBarcodeData";
    private static final String BUTTON_STATE_CHANGED = "buttonStateChanged";
    private static final String CONNECTION_STATE_CHANGED = "connectionStateChanged";
    private static final String DEBUG_MESSAGE = "debugMessage";

    public ExternalScannerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Registering here routes the host's resume, pause and destroy calls to the fan-out
        // methods below.
        reactContext.addLifecycleEventListener(this);
        scannerManagers = new ArrayList<ExternalScannerManager>();
        // Backends are added in the order Linea, Honeywell, Zebra, then Point Mobile, and that is
        // the priority order for commands.
        scannerManagers.add(new LineaScannerManager(this, reactContext));
        scannerManagers.add(new HoneywellScannerManager(this));
        scannerManagers.add(new ZebraScannerManager(this));
        // the Point Mobile SDK may be absent at runtime
        try {
            // When its classes cannot be loaded, this constructor call throws
            // NoClassDefFoundError; the catch leaves Point Mobile out of the list and reports it
            // as a debug event, and the module keeps working with the other three.
            scannerManagers.add(new PointMobileScannerManager(this));
        } catch (NoClassDefFoundError e) {
            sendLogMessage("Point Mobile scanner not available, missing SDK", false);
        }
    }

    @Override
    public void onHostResume() {
        // Each backend runs inside its own try block, so a backend that throws is logged and the
        // rest still resume.
        for (ExternalScannerManager m : scannerManagers) {
            try {
                m.onHostResume();
            } catch(Throwable ex) {
                ex.printStackTrace();
                sendLogMessage(ex.toString(), false);
            }
        }
    }

    @Override
    public void onHostPause() {
        // Each backend is isolated in the same way as in onHostResume.
        for (ExternalScannerManager m : scannerManagers) {
            try {
                m.onHostPause();
            } catch(Throwable ex) {
                ex.printStackTrace();
                sendLogMessage(ex.toString(), false);
            }
        }
    }

    @Override
    public void onHostDestroy() {
        for (ExternalScannerManager m : scannerManagers) {
            try {
                // Unlike resume and pause, only backends that report a connection receive
                // onHostDestroy; if isConnected throws, the catch logs it in the same way.
                if (m.isConnected()) {
                    m.onHostDestroy();
                }
            } catch(Throwable ex) {
                ex.printStackTrace();
                sendLogMessage(ex.toString(), false);
            }
        }
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        constants.put(RECEIVED_BARCODE_DATA, RECEIVED_BARCODE_DATA);
        constants.put(BUTTON_STATE_CHANGED, BUTTON_STATE_CHANGED);
        constants.put(CONNECTION_STATE_CHANGED, CONNECTION_STATE_CHANGED);
        constants.put(DEBUG_MESSAGE, DEBUG_MESSAGE);
        return constants;
    }

    @Override
    public void sendLogMessage(String text, boolean silent) {
        // With silent set to true, the text is dropped and no event is emitted.
        if(silent) {
            return;
        }

        // The debug event carries a plain string, while the other events carry maps.
        getDeviceEventEmitter().emit(DEBUG_MESSAGE, text);
    }

    /**
     * The emitter is looked up on each call, not cached.
     */
    private DeviceEventManagerModule.RCTDeviceEventEmitter getDeviceEventEmitter() {
        return getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @Override
    public ReactApplicationContext getApplicationContext() {
        return getReactApplicationContext();
    }

    @Override
    public void onScannerBarcodeRead(String data, String symbology) {
        // The symbology string goes under the key type, beside data.
        WritableMap params = Arguments.createMap();
        params.putString("data", data);
        params.putString("type", symbology);
        getDeviceEventEmitter().emit(RECEIVED_BARCODE_DATA, params);
    }

    @Override
    public void onScannerButtonStateChanged(int buttonIndex, boolean isPressed) {
        WritableMap params = Arguments.createMap();
        params.putInt("buttonId", buttonIndex);
        params.putBoolean("buttonPressed", isPressed);
        getDeviceEventEmitter().emit(BUTTON_STATE_CHANGED, params);
    }

    @Override
    public void setConnectionStateChanged(boolean isConnected) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("connected", isConnected);
        getDeviceEventEmitter().emit(CONNECTION_STATE_CHANGED, params);
    }

    /**
     * Starts a new thread for each command so that the calling thread does not wait on the
     * hardware. This wrapper only rejects, so the runnable must resolve the promise itself on
     * success. Any Throwable from the runnable, including a NullPointerException, is sent as an
     * error debug event and then rejects the promise if one was given.
     */
    private void runScannerCommandAsync(final ExternalScannerManager scanner, final Promise promise, final ExternalScannerRunnable runnable) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run(scanner);
                } catch (Throwable e) {
                    sendLogMessage("error:" + e.getLocalizedMessage(), false);
                    // With a null promise the failure shows up only as the debug event.
                    if (promise != null) {
                        promise.reject(e);
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Walks the backends in list order and hands the command to the first one whose isConnected
     * returns true; with Linea and Zebra both connected, Linea runs it and Zebra does nothing.
     * When none is connected, the promise is rejected at once on the calling thread with No device
     * connected, and no thread is started.
     */
    private void runFirstConnectedScannerCommandAsync(final Promise promise, final ExternalScannerRunnable runnable) {
        for (final ExternalScannerManager scanner : scannerManagers) {
            if (scanner.isConnected()) {
                runScannerCommandAsync(scanner, promise, runnable);
                return;
            }
        }
        promise.reject(new Exception("No device connected"));
    }

    @ReactMethod
    public void connect() {
        // Every backend is asked to connect, not just the first one, and no promise is returned,
        // so the outcome reaches JavaScript only through events: those the backends emit, or a
        // debug event for a throw.
        for (ExternalScannerManager s : scannerManagers) {
            try {
                s.connect();
            } catch (Throwable ex) {
                ex.printStackTrace();
                sendLogMessage(ex.toString(),false);
            }
        }
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        boolean isConnected = false;
        // ORs the flags of all backends, so one connected backend among four gives true, and an
        // empty list gives false.
        for (ExternalScannerManager s : scannerManagers) {
            isConnected |= s.isConnected();
        }
        promise.resolve(isConnected);
    }

    @ReactMethod
    public void getBatteryInfo(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                BatteryInfo b = scanner.getBatteryInfo();
                WritableMap params = null;
                // A backend that returns null battery info resolves the promise with null instead
                // of rejecting it.
                if(b != null) {
                    params = Arguments.createMap();
                    params.putInt("level", b.getLevel());
                    params.putBoolean("isCharging", b.getIsCharging());
                }
                promise.resolve(params);
            }
        });
    }

    @ReactMethod
    public void enable(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                scanner.enable();
                // Resolves only after the backend call returns; a throw skips this line and the
                // wrapper rejects instead.
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void disable(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                scanner.disable();
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void enableCharging(final boolean value, final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                scanner.enableCharging(value);
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void getIsChargingEnabled(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                // The boxed result is passed straight through, so a null from the backend resolves
                // with null.
                Boolean result = scanner.isChargingEnabled();
                promise.resolve(result);
            }
        });
    }

    @ReactMethod
    public void enableBeep(final boolean value, final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                scanner.enableBeep(value);
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void getIsBeepEnabled(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                Boolean result = scanner.isBeepEnabled();
                promise.resolve(result);
            }
        });
    }

    @ReactMethod
    public void enableVibrate(final boolean value, final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                scanner.enableVibrate(value);
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void getIsVibrateEnabled(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                Boolean result = scanner.isVibrateEnabled();
                promise.resolve(result);
            }
        });
    }

    @ReactMethod
    public void setAutoOffTime(final boolean isCharging, final int autoOffTime, final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {
                // Both arguments go to the backend unchanged; autoOffTime is not range-checked
                // here.
                scanner.setAutoOffTime(isCharging, autoOffTime);
                promise.resolve(null);
            }
        });
    }

    @ReactMethod
    public void getDeviceInfo(final Promise promise) {
        runFirstConnectedScannerCommandAsync(promise, new ExternalScannerRunnable() {
            @Override
            public void run(ExternalScannerManager scanner) throws Throwable {

                // A null info makes the first getter below throw a NullPointerException, which the
                // wrapper turns into a rejection.
                DeviceInfo info = scanner.getDeviceInfo();
                WritableMap result = Arguments.createMap();

                result.putString("name", info.getName());
                result.putString("model", info.getModel());
                result.putString("serialNumber", info.getSerialNumber());
                result.putString("firmwareVersion", info.getFirmwareVersion());
                result.putString("sdkVersion", info.getSdkVersion());

                result.putBoolean("canVibrateOnScan", info.getCanVibrateOnScan());
                result.putBoolean("canToggleVibrateOnScan", info.getCanToggleVibrateOnScan());
                // Each toggle state key is written only when the backend knows the state; a null
                // state leaves the key absent, so JavaScript sees it as undefined rather than
                // false.
                if (info.getIsVibrateEnabled() != null) {
                    result.putBoolean("isVibrateEnabled", info.getIsVibrateEnabled());
                }
                result.putBoolean("canBeepOnScan", info.getCanBeepOnScan());
                result.putBoolean("canToggleBeepOnScan", info.getCanToggleBeepOnScan());
                if (info.getIsBeepEnabled() != null) {
                    result.putBoolean("isBeepEnabled", info.getIsBeepEnabled());
                }
                result.putBoolean("canChargePhone", info.getCanChargePhone());
                result.putBoolean("canToggleChargePhone", info.getCanToggleChargePhone());
                if (info.getIsChargeEnabled() != null) {
                    result.putBoolean("isChargeEnabled", info.getIsChargeEnabled());
                }

                result.putBoolean("canAutoTimeOff", info.getCanAutoTimeOff());
                result.putBoolean("hasExternalBattery", info.getHasExternalBattery());

                promise.resolve(result);
            }
        });
    }

    /**
     * One command against the backend that was chosen; it may throw anything and must settle the
     * promise itself on success.
     */
    private interface ExternalScannerRunnable {
        void run(ExternalScannerManager scanner) throws Throwable;
    }

    @Override
    public String getName() {
        // JavaScript finds this module under NativeModules by this name.
        return "ExternalScanner";
    }
}
