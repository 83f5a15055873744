/*
 * Turns key events forwarded by the current activity into JavaScript events. enable registers this
 * module with the activity and disable removes it, and the enabled flag also gates each event.
 * Each event passes through a text key listener into a scratch editable. On key up, any text
 * produced is emitted as onKeyEvent with a pressedKey string, and a newline on key down is emitted
 * as ENTER_PRESSED instead.
 */
package nz.co.garlerex.intouch.keyEvent;

import android.app.Activity;
import android.text.Editable;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;
import java.util.Map;

public class KeyEventModule extends ReactContextBaseJavaModule implements IDispatchKeyEventListener {

  public KeyEventModule(@NonNull ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Checked on each event, so events that still arrive after disable are ignored.
   */
  private Boolean enabled = false;
  private KeyListener textKeyListener = new TextKeyListener(TextKeyListener.Capitalize.NONE, false);
  /**
   * Scratch buffer that the key listener writes into; it is emptied after each emitted event so it
   * holds the text of one key only.
   */
  private Editable editable = Editable.Factory.getInstance().newEditable("");

  @ReactMethod
  public void enable() {
    enabled = true;

    // Only an activity that implements the emitter interface gets registered; otherwise no events
    // ever arrive here.
    Activity currentActivity = getCurrentActivity();
    if (currentActivity instanceof IDispatchKeyEventEmitter) {
      IDispatchKeyEventEmitter dispatchKeyEventEmitter = (IDispatchKeyEventEmitter) currentActivity;
      dispatchKeyEventEmitter.setDispatchKeyEventListener(this);
    }
  }

  @ReactMethod
  public void disable() {
    enabled = false;

    Activity currentActivity = getCurrentActivity();
    if (currentActivity instanceof IDispatchKeyEventEmitter) {
      IDispatchKeyEventEmitter dispatchKeyEventEmitter = (IDispatchKeyEventEmitter) currentActivity;
      dispatchKeyEventEmitter.removeDispatchKeyEventListener();
    }
  }

  @Override
  public void dispatchKeyEvent(KeyEvent keyEvent) {
    if (!enabled) return;

    keyEventToTextConverter.onKey(null, keyEvent.getKeyCode(), keyEvent);
  }

  private void clearEditable() {
    editable.clear();
    // Spans are dropped too, so state that the key listener keeps as spans does not carry into the
    // next key.
    editable.clearSpans();
  }

  private DeviceEventManagerModule.RCTDeviceEventEmitter getDeviceEventEmitter() {
    return getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
  }

  private View.OnKeyListener keyEventToTextConverter = new View.OnKeyListener() {
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {

      if (event.getAction() == KeyEvent.ACTION_DOWN) {

        // Enter is caught on key down by its character and never written to the editable, so its
        // key up finds nothing to emit.
        if (event.getUnicodeChar() == '\n') {
          onEnterPressedEvent();
          clearEditable();
        } else {
          textKeyListener.onKeyDown(null, editable, keyCode, event);
        }

      } else if (event.getAction() == KeyEvent.ACTION_UP) {

        textKeyListener.onKeyUp(null, editable, keyCode, event);

        // For example, pressing a writes "a" on key down, so its key up emits pressedKey "a" and
        // clears; when the editable is empty, nothing is emitted.
        String pressedKey = editable.toString();
        if (!pressedKey.isEmpty()) {
          onKeyPressedEvent(pressedKey);
          clearEditable();
        }

      } else {
        textKeyListener.onKeyOther(null, editable, event);
      }

      return true;
    }
  };

  private static final String ENTER_PRESSED = "ENTER_PRESSED";
  private static final String ON_KEY_EVENT = "onKeyEvent";

  private void onKeyPressedEvent(String pressedKey) {
    WritableMap params = new WritableNativeMap();
    params.putString("pressedKey", pressedKey);

    getDeviceEventEmitter()
      .emit(ON_KEY_EVENT, params);
  }

  private void onEnterPressedEvent() {
    WritableMap params = new WritableNativeMap();
    params.putString("pressedKey", ENTER_PRESSED);

    getDeviceEventEmitter()
      .emit(ON_KEY_EVENT, params);
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("ENTER_PRESSED", ENTER_PRESSED);
    constants.put("ON_KEY_EVENT", ON_KEY_EVENT);
    return constants;
  }

  @NonNull
  @Override
  public String getName() {
    return "KeyEvent";
  }
}
