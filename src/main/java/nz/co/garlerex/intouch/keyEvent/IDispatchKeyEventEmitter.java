/*
 * Lets an activity accept or drop a single listener for key events.
 */
package nz.co.garlerex.intouch.keyEvent;

public interface IDispatchKeyEventEmitter {
  void setDispatchKeyEventListener(IDispatchKeyEventListener listener);

  void removeDispatchKeyEventListener();
}
