/*
 * Exercises the ExternalScanner module against the device.sdk ScanManager, judging it only by what
 * it emits to JS through app.events and what its methods return through App.call. Each test gets
 * its own App, and close() shuts it after the test. Most tests call connect() first and then
 * inject scans with ScanManager.read. App.idle() runs the queued work, so a read has reached the
 * module before anything is asserted. One test puts a throwing manager ahead of the real one
 * through reflection. That test checks that pause, resume, close and reconnect still reach the
 * working manager.
 */
package nz.co.garlerex.intouch.externalScanner;

import static nz.co.garlerex.intouch.App.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import device.sdk.ScanManager;
import nz.co.garlerex.intouch.App;

@RunWith(RobolectricTestRunner.class)
public class PointMobileScannerTest {

    private final App app = new App();

    @After
    public void close() {
        app.close();
    }

    private Object call(String method, Object... args) throws Exception {
        // Looks up the module registered as ExternalScanner and calls the named method with args,
        // returning what App.call gives back.
        return app.call("ExternalScanner", method, args);
    }

    /**
     * Calls connect on the module object itself rather than by name through App.call.
     */
    private void connect() {
        ((ExternalScannerModule) app.module("ExternalScanner")).connect();
    }

    private void read(int symId, String symName, String data) {
        ScanManager.read(app.application, symId, symName, data);
        // Without idling, the delivered scan could still be queued when the test reads app.events.
        App.idle();
    }

    @Test
    public void connectConnects() throws Exception {
        connect();
        // Exactly one connection event, with connected true, after a single connect.
        assertEquals(Collections.singletonList(map("connected", true)), app.events("connectionStateChanged"));
        assertEquals(true, call("isConnected"));
    }

    @Test
    public void decodedReadsReachJsWhileEnabled() throws Exception {
        connect();
        call("enable");
        read(11, "EAN13", "PM-1");
        // Symbology 0 with an empty name counts as undecoded: the expected list below has no entry
        // for it.
        read(0, "", "undecoded");
        call("disable");
        // Sent while disabled, so it must not appear. Only PM-1 and PM-2 are expected, in that
        // order, each as a data/type map.
        read(11, "EAN13", "disabled");
        call("enable");
        read(3, "CODE128", "PM-2");
        assertEquals(Arrays.asList(map("data", "PM-1", "type", "EAN13"), map("data", "PM-2", "type", "CODE128")),
                app.events("receivedBarcodeData"));
    }

    @Test
    public void beepAndVibrateSettingsAreReadBack() throws Exception {
        connect();
        // Beep and vibrate are set to opposite values, then swapped on the second pass. Each
        // getter therefore has to read back its own setting, not the other one.
        for (boolean on : new boolean[] {true, false}) {
            call("enableBeep", on);
            call("enableVibrate", !on);
            assertEquals(on, call("getIsBeepEnabled"));
            assertEquals(!on, call("getIsVibrateEnabled"));
        }
    }

    @Test
    public void deviceInfoComesFromTheScannerAndBuild() throws Exception {
        connect();
        call("enableBeep", true);
        call("enableVibrate", false);
        // A separate ScanManager gives the expected serial and versions. The test relies on these
        // getters returning the same values on every instance.
        ScanManager scanner = new ScanManager();
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) call("getDeviceInfo");
        assertEquals(scanner.aDecodeGetSerialNumber(), info.get("serialNumber"));
        assertEquals(scanner.aDecodeGetAPIVersion(), info.get("sdkVersion"));
        assertEquals(scanner.aDecodeGetDriverVersion(), info.get("firmwareVersion"));
        assertEquals(Build.MANUFACTURER, info.get("name"));
        assertEquals(Build.MODEL, info.get("model"));
        assertEquals(true, info.get("isBeepEnabled"));
        assertEquals(false, info.get("isVibrateEnabled"));
        // The Point Mobile info map has no isChargeEnabled key at all, not even false.
        assertFalse(info.containsKey("isChargeEnabled"));
    }

    /** Puts first a manager whose device service is absent: all but isConnected throw. */
    @SuppressWarnings("unchecked")
    private void addFailingManagerFirst() throws Exception {
        // scannerManagers is private, so it is read by reflection. The proxy goes in at index 0,
        // so the module meets it before the real manager.
        Field managers = ExternalScannerModule.class.getDeclaredField("scannerManagers");
        managers.setAccessible(true);
        ((List<ExternalScannerManager>) managers.get(app.module("ExternalScanner"))).add(0, (ExternalScannerManager) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {ExternalScannerManager.class}, (proxy, method, args) -> {
                    // isConnected answers false instead of throwing, so the module can still ask
                    // the failing manager whether it is connected.
                    if (method.getName().equals("isConnected")) {
                        return false;
                    }
                    throw new IllegalStateException("service absent");
                }));
    }

    @Test
    public void pauseResumeAndDestroyPastAFailingManager() throws Exception {
        addFailingManagerFirst();
        connect();
        call("enable");
        app.controller.pause();
        // Scans while paused are dropped, and after resume they flow again: only "resumed" is
        // expected.
        read(11, "EAN13", "paused");
        app.controller.resume();
        read(11, "EAN13", "resumed");
        assertEquals(Collections.singletonList(map("data", "resumed", "type", "EAN13")), app.events("receivedBarcodeData"));

        app.close();
        // Index 0 is the connect from above. Closing must add a disconnected event even with the
        // failing manager in the list.
        assertEquals(map("connected", false), app.events("connectionStateChanged").get(1));
        App next = new App();
        // Goes through the first, closed app's module. The second app only drives an extra pause
        // and resume.
        assertEquals(false, call("isConnected"));
        next.controller.pause();
        next.controller.resume();
        // The pause/resume cycle must not log an attempt to unregister a receiver that was never
        // registered.
        assertFalse(app.events("debugMessage").toString().contains("Receiver not registered"));
        connect();
        // Reconnecting after close gives the third connection event, with connected true.
        assertEquals(map("connected", true), app.events("connectionStateChanged").get(2));
        next.close();
    }
}
