/*
 * Defines what a scanner integration calls back into: the React context, log output, connection
 * state, barcode reads and button presses, plus a USB permission action name.
 */
package nz.co.garlerex.intouch;

import com.facebook.react.bridge.ReactApplicationContext;

public interface InTouchModule {
    String ACTION_USB_PERMISSION = "nz.co.garlerex.intouch.externalScanner.USB_PERMISSION";

    ReactApplicationContext getApplicationContext();

    void sendLogMessage(String text, boolean silent);

    void setConnectionStateChanged(boolean isConnected);

    void onScannerBarcodeRead(String barcode, String type);

    void onScannerButtonStateChanged(int button, boolean pressed);

}
