/*
 * Starts the app through the App harness with a launcher intent and checks what comes up. It
 * covers the six native modules in order, the current activity, the Linea binding made on resume,
 * the shell greeting, the direction prop on the directed scroll view child, back-press handling
 * and the configuration broadcast.
 */
package nz.co.garlerex.intouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;

import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nz.co.garlerex.intouch.directedScrollView.DirectedScrollViewChild;
import nz.co.garlerex.intouch.directedScrollView.DirectedScrollViewChildManager;
import nz.co.garlerex.rnShell.RNVistaShellModule;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * JUnit builds a new instance per test, so each test gets its own started app.
     */
    private final App app = new App();

    @After
    public void close() {
        // Pauses, stops and destroys the activity as needed, so nothing stays resumed into the
        // next test.
        app.close();
    }

    @Test
    public void startsWithItsModulesAndRelaysResume() {
        MainActivity activity = app.controller.get();
        assertTrue(activity.isResumed());
        // Compared as a list, so the registration order in InTouchPackage matters as well as the
        // names.
        assertEquals(Arrays.asList("ExternalScanner", "KeyEvent", "TorchDetector", "Encryption", "RNVistaShell", "RNVistaComponents"),
                new ArrayList<>(app.reactContext.getNativeModules().keySet()));
        assertEquals(activity, app.reactContext.getCurrentActivity());
        // ExternalScanner's resume binds the Linea service.
        assertEquals(1, shadowOf(app.application).getBoundServiceConnections().size());
    }

    @Test
    public void shellSaysHello() throws Exception {
        App.JsPromise promise = new App.JsPromise();
        app.<RNVistaShellModule>module("RNVistaShell").getHelloWorldMessage(promise);
        assertEquals("Hello World from RNVistaShell::Android", promise.get());
    }

    @Test
    public void directedScrollViewChildHoldsItsDirection() {
        DirectedScrollViewChildManager manager = (DirectedScrollViewChildManager) app.reactContext.getViewManagers().get(0);
        DirectedScrollViewChild child = manager.createViewInstance(new ThemedReactContext(app.reactContext, app.controller.get()));
        manager.setScrollDirection(child, "horizontal");
        assertEquals("horizontal", child.getScrollDirection());
        // A null prop clears the stored direction rather than keeping the last one.
        manager.setScrollDirection(child, null);
        assertNull(child.getScrollDirection());
    }

    @Test
    public void backPressMovesTheTaskBack() {
        MainActivity activity = app.controller.get();
        activity.onBackPressed();
        // Back press must keep the activity alive and move its task to the back instead.
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void configurationChangeIsBroadcast() {
        List<Intent> received = new ArrayList<>();
        // Registered on the application, so it catches the broadcast the activity is expected to
        // send with the new configuration under newConfig.
        app.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("onConfigurationChanged"));
        Configuration landscape = new Configuration(app.application.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        app.controller.configurationChange(landscape);
        // The broadcast is delivered through the main looper, so nothing arrives until the looper
        // is idled.
        App.idle();
        assertEquals(1, received.size());
        Configuration sent = received.get(0).getParcelableExtra("newConfig");
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent.orientation);
    }
}
