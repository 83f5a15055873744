/*
 * Callback that an emitter hands each key event it receives to.
 */
package nz.co.garlerex.intouch.keyEvent;

import android.view.KeyEvent;

public interface IDispatchKeyEventListener {
  void dispatchKeyEvent(KeyEvent keyEvent);
}
