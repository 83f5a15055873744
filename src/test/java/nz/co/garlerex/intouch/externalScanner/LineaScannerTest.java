/*
 * Tests the Linea path of ExternalScannerModule on Robolectric's USB shadow. connectDevice
 * attaches a Linea with permission and lets connect start LineaService. It hands that start intent
 * to the harness's service to open the device, then binds a LineaManager listener to capture the
 * LineaPro, so tests can press buttons, feed barcodes and read settings. Other tests cover the
 * permission request, unsupported accessories, rejection with no device, pause and resume, and
 * detach.
 */
package nz.co.garlerex.intouch.externalScanner;

import static nz.co.garlerex.intouch.App.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.mirivo.linea.LineaPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nz.co.garlerex.intouch.App;
import nz.co.garlerex.intouch.InTouchModule;
import nz.co.garlerex.intouch.externalScanner.linea.LineaConnection;
import nz.co.garlerex.intouch.externalScanner.linea.LineaManager;
import nz.co.garlerex.intouch.externalScanner.linea.LineaService;

@RunWith(RobolectricTestRunner.class)
public class LineaScannerTest {

    /**
     * Arguments follow UsbAccessory's constructor order: manufacturer, model, description,
     * version, uri, serial. getDeviceInfo is expected to report the description as name, along
     * with the model, serial and version.
     */
    private static final UsbAccessory LINEA = new UsbAccessory("Mirivo", "Linea", "Linea Pro", "5.12", "uri", "LP001");

    private App app;
    /**
     * Set by connectDevice's listener once the service reports the open LineaPro; null in tests
     * that never call connectDevice.
     */
    private LineaPro device;

    @After
    public void close() {
        app.close();
    }

    private ShadowUsbManager usb() {
        return shadowOf((UsbManager) app.application.getSystemService(Context.USB_SERVICE));
    }

    private static Intent attached(UsbAccessory accessory) {
        return new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
    }

    /** The next start of LineaService with an accessory (Robolectric lists binds as starts too). */
    private Intent startedLineaService() {
        Intent started;
        do {
            // Returns null once no start is left, which tests use to assert the service was never
            // started.
            started = shadowOf(app.application).getNextStartedService();
        } while (started != null && started.getAction() == null);
        return started;
    }

    private Intent nextStartedLineaService() {
        Intent started = startedLineaService();
        assertEquals(LineaService.class.getName(), started.getComponent().getClassName());
        assertEquals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED, started.getAction());
        assertEquals(LINEA, started.getParcelableExtra(UsbManager.EXTRA_ACCESSORY));
        return started;
    }

    private ExternalScannerModule scanner() {
        return app.module("ExternalScanner");
    }

    /** Attaches the Linea with permission, connects, and starts the service as Android would. */
    private void connectDevice() throws Exception {
        app = new App();
        // Attaching and granting permission before connect takes the direct start path instead of
        // the permission request.
        usb().setAttachedUsbAccessory(LINEA);
        usb().grantPermission(LINEA);
        scanner().connect();
        // Robolectric records the start but does not run it, so the intent is handed to the
        // harness's service by hand to open the device.
        app.lineaService.onStartCommand(nextStartedLineaService(), 0, 1);
        // A second binding, which addConnection tells at once because the device is already open.
        // This is how the test gets the LineaPro object.
        new LineaManager().bindService(app.application, new LineaConnection() {
            @Override
            public void onLineaConnected(LineaPro lineaPro) {
                device = lineaPro;
            }

            @Override
            public void onLineaDisconnected(LineaPro lineaPro) {
            }

            @Override
            public void onLineaDebug(String log) {
            }
        });
        // The binding's onServiceConnected is delivered through the main looper, so idling is what
        // sets device.
        App.idle();
        // Connection work may finish off the main thread, so the test waits until the device
        // reports the scan button off before going on.
        awaitScanButton(false);
    }

    private void awaitScanButton(boolean enabled) throws InterruptedException {
        App.await(() -> device.isScanButtonEnabled() == enabled);
        assertEquals(enabled, device.isScanButtonEnabled());
    }

    private Object call(String method, Object... args) throws Exception {
        return app.call("ExternalScanner", method, args);
    }

    @Test
    public void attachedAccessoryStartsLineaServiceAtLaunchAndOnNewIntent() {
        // Launching with an attach intent must start the service, and so must the same intent
        // arriving later through onNewIntent.
        app = new App(attached(LINEA));
        nextStartedLineaService();
        app.controller.newIntent(attached(LINEA));
        nextStartedLineaService();
    }

    @Test
    public void connectAsksPermissionThenStartsTheService() throws Exception {
        app = new App();
        usb().setAttachedUsbAccessory(LINEA);
        scanner().connect();
        App.idle();
        assertNull(startedLineaService());
        // FLAG_NO_CREATE finds the PendingIntent the module registered for ACTION_USB_PERMISSION
        // without making one. The mask checks it is mutable, so the system can add the grant
        // extras.
        PendingIntent permission = PendingIntent.getBroadcast(app.application, 0, new Intent(InTouchModule.ACTION_USB_PERMISSION), PendingIntent.FLAG_NO_CREATE);
        assertEquals(PendingIntent.FLAG_MUTABLE, shadowOf(permission).getFlags() & PendingIntent.FLAG_MUTABLE);
        int connectedEvents = app.events("connectionStateChanged").size();

        // Plays the system's reply to the permission request. The module is expected to start the
        // service and announce exactly one connected state.
        app.application.sendBroadcast(new Intent(InTouchModule.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_ACCESSORY, LINEA)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        App.idle();
        nextStartedLineaService();
        List<Object> connected = app.events("connectionStateChanged");
        assertEquals(connectedEvents + 1, connected.size());
        assertEquals(map("connected", true), connected.get(connectedEvents));
    }

    @Test
    public void connectWithPermissionStartsTheServiceAtOnce() throws Exception {
        app = new App();
        usb().setAttachedUsbAccessory(LINEA);
        usb().grantPermission(LINEA);
        scanner().connect();
        nextStartedLineaService();
    }

    @Test
    public void unsupportedAccessoryStartsNothing() throws Exception {
        app = new App();
        // Permission is granted as for a Linea, but the identity fields differ, so the module must
        // not treat it as a scanner.
        UsbAccessory other = new UsbAccessory("Other", "Reader", "Reader", "1", "uri", "R1");
        usb().setAttachedUsbAccessory(other);
        usb().grantPermission(other);
        scanner().connect();
        App.idle();
        assertNull(startedLineaService());
    }

    @Test
    public void readsReachJsOnlyWhileEnabled() throws Exception {
        connectDevice();
        assertTrue(app.events("connectionStateChanged").contains(map("connected", true)));
        device.readBarcode("locked", "EAN13");
        call("enable");
        device.readBarcode("4006381333931", "EAN13");
        call("disable");
        device.readBarcode("disabled", "EAN13");
        assertEquals(Collections.singletonList(map("data", "4006381333931", "type", "EAN13")), app.events("receivedBarcodeData"));
    }

    @Test
    public void buttonPressReachesJs() throws Exception {
        connectDevice();
        device.pressButton(1, true);
        assertEquals(Collections.singletonList(map("buttonId", 1, "buttonPressed", true)), app.events("buttonStateChanged"));
    }

    @Test
    public void batteryChargeAutoOffAndDeviceInfoComeFromTheDevice() throws Exception {
        connectDevice();
        device.setBattery(42, true, true);
        // Battery state set on the device comes back through the promise as level and isCharging.
        assertEquals(map("level", 42, "isCharging", true), call("getBatteryInfo"));
        assertEquals(true, call("getIsChargingEnabled"));
        call("setAutoOffTime", true, 300);
        assertTrue(device.isAutoOffEnabled());
        assertEquals(300, device.getAutoOffTime());

        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) call("getDeviceInfo");
        assertEquals("Linea Pro", info.get("name"));
        assertEquals("Linea", info.get("model"));
        assertEquals("LP001", info.get("serialNumber"));
        assertEquals("5.12", info.get("firmwareVersion"));
        // Nothing here enabled beep or vibrate, so both report false; isChargeEnabled matches
        // getIsChargingEnabled above.
        assertEquals(false, info.get("isBeepEnabled"));
        assertEquals(false, info.get("isVibrateEnabled"));
        assertEquals(true, info.get("isChargeEnabled"));
    }

    @Test
    public void beepAndVibrateSettingsApplyToReads() throws Exception {
        connectDevice();
        call("enableBeep", true);
        call("enableVibrate", true);
        assertEquals(true, call("getIsBeepEnabled"));
        assertEquals(true, call("getIsVibrateEnabled"));
        call("enable");
        device.readBarcode("1", "CODE128");
        assertEquals(1, device.getBeeps());
        assertEquals(1, device.getVibrations());

        call("enableBeep", false);
        assertEquals(false, call("getIsBeepEnabled"));
        device.readBarcode("2", "CODE128");
        // After beep is turned off, the next read only vibrates: beeps stay at 1 and vibrations
        // reach 2.
        assertEquals(1, device.getBeeps());
        assertEquals(2, device.getVibrations());
    }

    @Test
    public void commandsRejectWithNoDevice() throws Exception {
        app = new App();
        for (String method : new String[] {"getBatteryInfo", "enable", "getDeviceInfo", "getIsBeepEnabled"}) {
            App.JsPromise promise = new App.JsPromise();
            // Invoked by reflection with a promise as the only argument, so each listed method
            // must take just a Promise. All must reject with the same message.
            ExternalScannerModule.class.getMethod(method, com.facebook.react.bridge.Promise.class).invoke(scanner(), promise);
            assertEquals("No device connected", promise.error().getMessage());
        }
        App.JsPromise connected = new App.JsPromise();
        scanner().isConnected(connected);
        assertEquals(false, connected.get());
    }

    @Test
    public void hostPauseStopsAndUnbindsAndResumeReconnects() throws Exception {
        connectDevice();
        call("enable");
        int connectedEvents = app.events("connectionStateChanged").size();
        app.controller.pause();
        // Pause must leave the scan button off and release the module's service binding. Both may
        // finish off the main thread, so each is awaited.
        awaitScanButton(false);
        App.await(() -> !shadowOf(app.application).getUnboundServiceConnections().isEmpty());
        // The test's own LineaManager binding is never unbound, so this single unbind is the
        // module's.
        assertEquals(1, shadowOf(app.application).getUnboundServiceConnections().size());
        app.controller.resume();
        // Resume must add a connected-true event right after those counted before pause;
        // awaitEvents waits because reconnecting may finish later.
        assertEquals(map("connected", true), app.awaitEvents("connectionStateChanged", connectedEvents + 1).get(connectedEvents));
    }

    @Test
    public void detachingTheAccessoryDisconnects() throws Exception {
        connectDevice();
        // The detach broadcast reaches the harness service's receiver, which closes the matching
        // device. The module must then send connected false as its last state event.
        app.application.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, LINEA));
        App.idle();
        List<Object> events = app.events("connectionStateChanged");
        assertEquals(map("connected", false), events.get(events.size() - 1));
    }
}
