/*
 * Drives ExternalScannerModule through AidcManager, whose static calls attach a reader, pull the
 * trigger and show a barcode. Connect claims the attached reader, and the tests then check the
 * events and promise results JS would get. Reads should reach JS only between enable and disable
 * and while the activity is resumed. The beep setting should carry over to the next manager.
 */
package nz.co.garlerex.intouch.externalScanner;

import static nz.co.garlerex.intouch.App.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeReaderInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import nz.co.garlerex.intouch.App;

@RunWith(RobolectricTestRunner.class)
public class HoneywellScannerTest {

    private final App app = new App();

    @After
    public void close() {
        app.close();
        // Attached readers live in static AidcManager state, so without this a reader from one
        // test would still be attached in the next.
        AidcManager.detachBarcodeDevices();
    }

    private ExternalScannerModule scanner() {
        return app.module("ExternalScanner");
    }

    private Object call(String method, Object... args) throws Exception {
        return app.call("ExternalScanner", method, args);
    }

    private void connectReader() {
        // Attached before connect; the no-reader test shows that connect alone claims nothing.
        AidcManager.attachBarcodeDevice(new BarcodeReaderInfo("dcs.scanner.imager", "Internal Scanner", "HW-0042", "CL 3.02"));
        scanner().connect();
    }

    private static void scan(String data, String codeId) {
        AidcManager.pullTrigger(true);
        AidcManager.showBarcode(data, codeId);
        AidcManager.pullTrigger(false);
    }

    @Test
    public void connectClaimsTheAttachedReader() throws Exception {
        connectReader();
        assertEquals(map("connected", true), app.events("connectionStateChanged").get(0));
        assertTrue(app.events("debugMessage").contains("1 connected devices: Internal Scanner(dcs.scanner.imager)"));
        assertEquals(true, call("isConnected"));
    }

    @Test
    public void connectWithNoReaderConnectsNothing() {
        scanner().connect();
        // Other debug messages may appear; only a device-count line would mean a reader was
        // claimed.
        for (Object message : app.events("debugMessage")) {
            assertFalse(message.toString().contains("connected devices"));
        }
    }

    @Test
    public void triggerDecodesOnlyWhileEnabled() throws Exception {
        connectReader();
        scan("not enabled", "j");
        call("enable");
        scan("HW-BARCODE", "j");
        call("disable");
        scan("disabled", "j");
        // Only the scan made between enable and disable reaches JS.
        assertEquals(Collections.singletonList(map("data", "HW-BARCODE", "type", "j")), app.events("receivedBarcodeData"));
    }

    @Test
    public void beepSettingIsReadBackAndKeptForTheNextReader() throws Throwable {
        connectReader();
        call("enableBeep", true);
        assertEquals(true, call("getIsBeepEnabled"));
        call("enableBeep", false);
        assertEquals(false, call("getIsBeepEnabled"));
        call("enableBeep", true);

        // A second manager over the same module stands for the next reader; its connect must apply
        // the beep setting left on above.
        HoneywellScannerManager next = new HoneywellScannerManager(scanner());
        next.connect();
        assertEquals(true, next.isBeepEnabled());
    }

    @Test
    public void deviceInfoDescribesTheReader() throws Exception {
        connectReader();
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) call("getDeviceInfo");
        assertEquals("Honeywell Internal Scanner", info.get("name"));
        assertEquals("dcs.scanner.imager", info.get("model"));
        assertEquals("HW-0042", info.get("serialNumber"));
        assertEquals("CL 3.02", info.get("firmwareVersion"));
        // Beep was never enabled here, so it reads false. This reader's info carries no vibrate or
        // charge keys, unlike the Linea's.
        assertEquals(false, info.get("isBeepEnabled"));
        assertFalse(info.containsKey("isVibrateEnabled"));
        assertFalse(info.containsKey("isChargeEnabled"));
    }

    @Test
    public void pauseReleasesResumeClaimsDestroyCloses() throws Exception {
        connectReader();
        call("enable");
        app.controller.pause();
        scan("paused", "j");
        int connectedEvents = app.events("connectionStateChanged").size();
        app.controller.resume();
        assertEquals(map("connected", true), app.events("connectionStateChanged").get(connectedEvents));
        scan("resumed", "j");
        app.close();
        // After destroy a disconnect is announced and the next scan is dropped, leaving only the
        // resumed read.
        assertTrue(app.events("connectionStateChanged").contains(map("connected", false)));
        scan("destroyed", "j");
        List<Object> reads = app.events("receivedBarcodeData");
        assertEquals(Collections.singletonList(map("data", "resumed", "type", "j")), reads);

        App next = new App();
        // call and scanner still go through the first app, so this checks that app's module after
        // destroy. It should report disconnected, and a fresh connect should make reads reach JS
        // again as the second entry.
        assertEquals(false, call("isConnected"));
        scanner().connect();
        scan("reconnected", "j");
        next.close();
        assertEquals(map("data", "reconnected", "type", "j"), app.events("receivedBarcodeData").get(1));
    }
}
