/*
 * Hosts the React Native screen and routes external input: a USB accessory attach intent, at
 * launch or to the running activity, starts LineaService, and hardware key events go to one
 * registered listener while it is set. Configuration changes are rebroadcast as a plain intent.
 */
package nz.co.garlerex.intouch;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;

import nz.co.garlerex.intouch.externalScanner.linea.LineaService;
import nz.co.garlerex.intouch.keyEvent.IDispatchKeyEventEmitter;
import nz.co.garlerex.intouch.keyEvent.IDispatchKeyEventListener;

public class MainActivity extends ReactActivity implements IDispatchKeyEventEmitter {

    /**
     * Holds at most one listener; a new registration replaces the old one, and null sends keys
     * down the default path.
     */
    private IDispatchKeyEventListener keyEventListener = null;

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "InTouchv2";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    // Back press pushes the app to the background instead of closing it

    @Override
    public void invokeDefaultOnBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    private void handleIntent(Intent intent) {
        if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
            Intent serviceIntent = new Intent(this, LineaService.class);
            // With flags 0, fillIn copies fields the service intent lacks, such as the action and
            // the accessory extras, so the service receives the attach details.
            serviceIntent.fillIn(intent, 0);
            startService(serviceIntent);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        if (keyEventListener != null) {
            keyEventListener.dispatchKeyEvent(ev);
            // Returning true marks the key as consumed, so default handling never sees it while a
            // listener is registered.
            return true;
        }
        return  super.dispatchKeyEvent(ev);
    }


    @Override
    public void setDispatchKeyEventListener(IDispatchKeyEventListener listener) {
        keyEventListener = listener;
    }

    @Override
    public void removeDispatchKeyEventListener() {
        keyEventListener = null;
    }
}
