/*
 * Checks the KeyEvent module through MainActivity.dispatchKeyEvent. While enabled, both key down
 * and key up are consumed, but onKeyEvent fires once, at key up. Letters and digits arrive as
 * their character, Enter as ENTER_PRESSED, and Shift is consumed without an event. Once disabled,
 * the activity no longer consumes keys and nothing is emitted.
 */
package nz.co.garlerex.intouch.keyEvent;

import static nz.co.garlerex.intouch.App.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import nz.co.garlerex.intouch.App;
import nz.co.garlerex.intouch.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class KeyEventTest {

    private final App app = new App();
    /**
     * The module is taken once per test and driven directly through enable and disable.
     */
    private final KeyEventModule module = app.module("KeyEvent");

    @After
    public void close() {
        app.close();
    }

    /** Presses and releases a key on the activity; true if both were consumed. */
    private boolean type(int keyCode) {
        MainActivity activity = app.controller.get();
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Kept in separate variables so the key up is always dispatched, even when the key down
        // was not consumed.
        boolean up = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return down && up;
    }

    @Test
    public void enabledKeysAreConsumedAndEmittedOnceAtKeyUp() {
        module.enable();
        MainActivity activity = app.controller.get();
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // Key down alone is consumed but emits nothing, since the event is sent at key up.
        assertTrue(app.events("onKeyEvent").isEmpty());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(type(KeyEvent.KEYCODE_7));
        assertTrue(type(KeyEvent.KEYCODE_ENTER));
        assertTrue(type(KeyEvent.KEYCODE_SHIFT_LEFT));
        // Three events for four keys: Shift is consumed but adds nothing.
        assertEquals(Arrays.asList(map("pressedKey", "a"), map("pressedKey", "7"), map("pressedKey", "ENTER_PRESSED")),
                app.events("onKeyEvent"));
    }

    @Test
    public void disabledKeysGoToTheActivityAndEmitNothing() {
        module.enable();
        // Enabling then disabling has to restore the activity's normal handling, so type returns
        // false.
        module.disable();
        assertFalse(type(KeyEvent.KEYCODE_A));
        assertEquals(Collections.emptyList(), app.events("onKeyEvent"));
    }
}
