/*
 * Supplies the React Native bridge with the app's native modules and its single view manager.
 * MainApplication registers this package with its ReactNativeHost, which builds both lists from
 * one React context.
 */
package nz.co.garlerex.intouch;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nz.co.garlerex.intouch.directedScrollView.DirectedScrollViewChildManager;
import nz.co.garlerex.intouch.externalScanner.ExternalScannerModule;
import nz.co.garlerex.intouch.keyEvent.KeyEventModule;
import nz.co.garlerex.intouch.torch.TorchDetectorModule;
import nz.co.garlerex.rnComponents.RNVistaComponentsModule;
import nz.co.garlerex.rnShell.EncryptionModule;
import nz.co.garlerex.rnShell.RNVistaShellModule;

/**
 * The app's native modules and view managers, as JS reaches them.
 */
public class InTouchPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // AppStartTest expects getNativeModules to list the modules in exactly this order, so
        // reordering or adding entries changes that test. Every module shares the same context.
        return Arrays.<NativeModule>asList(
                new ExternalScannerModule(reactContext),
                new KeyEventModule(reactContext),
                new TorchDetectorModule(reactContext),
                new EncryptionModule(reactContext),
                new RNVistaShellModule(reactContext),
                new RNVistaComponentsModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // AppStartTest fetches this manager as getViewManagers().get(0), so it must stay first.
        return Collections.<ViewManager>singletonList(new DirectedScrollViewChildManager());
    }
}
