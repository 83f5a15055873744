/*
 * Callbacks for a decoded barcode with its type and for trigger button presses and releases.
 */
package nz.co.garlerex.intouch.externalScanner;

public interface ExternalScannerEventListener {
    void onBarcodeRead(String data, String type);
    void onTriggerButtonStateChanged(int buttonIndex, boolean isPressed);
}
