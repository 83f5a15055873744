/*
 * Checks how the ExternalScanner module talks to DataWedge over broadcast intents. A DataWedge
 * object registered on the application answers the module's commands and delivers scans.
 * Robolectric's shadow application records every broadcast, and commandsSent() turns that record
 * back into an ordered command list. On connect the module always asks for the version info and
 * then the profile list. What follows depends on the existing profiles: nothing, the four
 * configuration commands, or a rename and then those four. connect() returns only the connection
 * events that came from DataWedge's answers.
 */
package nz.co.garlerex.intouch.externalScanner;

import static nz.co.garlerex.intouch.App.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.symbol.datawedge.DataWedge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nz.co.garlerex.intouch.App;

@RunWith(RobolectricTestRunner.class)
public class ZebraScannerTest {

    /**
     * Prefix shared by the command action and the extras keys checked in commandsSent.
     */
    private static final String API = "com.symbol.datawedge.api.";
    /**
     * The four configuration commands, in the order the module is expected to send them after the
     * profile queries.
     */
    private static final List<String> CONFIGURATION = Arrays.asList("COMMAND_IDENTIFIER_SET_APP_LIST",
            "COMMAND_IDENTIFIER_SET_CONFIG_BARCODE", "COMMAND_IDENTIFIER_SET_CONFIG_KEYSTROKE_OUTPUT",
            "COMMAND_IDENTIFIER_SET_CONFIG_INTENT_OUTPUT");

    private final App app = new App();
    /**
     * The two version strings come back from getDeviceInfo as sdkVersion and firmwareVersion.
     */
    private final DataWedge dataWedge = new DataWedge("8.2.48", "29.0.5");

    @After
    public void close() {
        app.close();
    }

    /** Connects with DataWedge running; returns the connection events that came from its answers. */
    private List<Object> connect() {
        dataWedge.register(app.application);
        ((ExternalScannerModule) app.module("ExternalScanner")).connect();
        // Counted after connect() but before idling. The returned slice holds only events produced
        // while DataWedge's queued answers are processed. If connect emits nothing by itself and
        // the answers give connected true, the slice is [connected true].
        int before = app.events("connectionStateChanged").size();
        App.idle();
        List<Object> events = app.events("connectionStateChanged");
        return events.subList(before, events.size());
    }

    /** The API commands the app sent DataWedge, in order. */
    private List<String> commandsSent() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : shadowOf(app.application).getBroadcastIntents()) {
            if ((API + "ACTION").equals(intent.getAction())) {
                // The version and profile queries are known by which extra is present. Every other
                // command is known by its COMMAND_IDENTIFIER string. Broadcasts with any other
                // action are skipped.
                commands.add(intent.hasExtra(API + "GET_VERSION_INFO") ? "GET_VERSION_INFO"
                        : intent.hasExtra(API + "GET_PROFILES_LIST") ? "GET_PROFILES_LIST"
                        : intent.getStringExtra("COMMAND_IDENTIFIER"));
            }
        }
        return commands;
    }

    private static List<String> commands(List<String> first, List<String> then) {
        // Copies first, because Arrays.asList lists are fixed-size and addAll on them would throw.
        List<String> all = new ArrayList<>(first);
        all.addAll(then);
        return all;
    }

    @Test
    public void connectCreatesTheProfileThenScansReachJs() throws Exception {
        assertEquals(Collections.singletonList(map("connected", true)), connect());
        assertEquals(commands(Arrays.asList("GET_VERSION_INFO", "GET_PROFILES_LIST"), CONFIGURATION), commandsSent());
        assertEquals(true, app.call("ExternalScanner", "isConnected"));
        dataWedge.scan(app.application, "ZEBRA-123", "LABEL-TYPE-CODE128");
        App.idle();
        assertEquals(Collections.singletonList(map("data", "ZEBRA-123", "type", "LABEL-TYPE-CODE128")), app.events("receivedBarcodeData"));
    }

    @Test
    public void legacyProfileIsRenamedThenConfigured() {
        // A profile with the older name and no app assigned makes the module send the rename
        // before configuring.
        dataWedge.addProfile("InTouch");
        assertEquals(Collections.singletonList(map("connected", true)), connect());
        assertEquals(commands(Arrays.asList("GET_VERSION_INFO", "GET_PROFILES_LIST", "COMMAND_IDENTIFIER_RENAME_PROFILE"), CONFIGURATION), commandsSent());
    }

    @Test
    public void currentProfileConnectsAtOnce() {
        // A profile with the current name that already holds the app's package needs no commands
        // beyond the two queries.
        dataWedge.addProfile("Vista InTouch", "nz.co.garlerex.intouch");
        assertEquals(Collections.singletonList(map("connected", true)), connect());
        assertEquals(Arrays.asList("GET_VERSION_INFO", "GET_PROFILES_LIST"), commandsSent());
    }

    @Test
    public void appHeldByAnotherProfileIsLoggedSilentlyAndConnects() {
        // Another profile already holds the package: the module still configures its own, and
        // emits no debugMessage about it.
        dataWedge.addProfile("Other", "nz.co.garlerex.intouch");
        assertEquals(Collections.singletonList(map("connected", true)), connect());
        assertEquals(commands(Arrays.asList("GET_VERSION_INFO", "GET_PROFILES_LIST"), CONFIGURATION), commandsSent());
        assertTrue(app.events("debugMessage").isEmpty());
    }

    @Test
    public void deviceInfoHasDataWedgeVersions() throws Exception {
        connect();
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) app.call("ExternalScanner", "getDeviceInfo");
        // The name is the fixed string "Zebra", not Build.MANUFACTURER as with Point Mobile.
        assertEquals("Zebra", info.get("name"));
        assertEquals("8.2.48", info.get("sdkVersion"));
        assertEquals("29.0.5", info.get("firmwareVersion"));
    }

    @Test
    public void pauseStopsScansReachingJs() {
        connect();
        // After pause, a scan delivered and idled through must produce no receivedBarcodeData
        // event.
        app.controller.pause();
        dataWedge.scan(app.application, "ZEBRA-123", "LABEL-TYPE-CODE128");
        App.idle();
        assertTrue(app.events("receivedBarcodeData").isEmpty());
    }
}
