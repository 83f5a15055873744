/*
 * Starts the app once as the launcher would and prints what the JS side would see. That is the
 * registered module names, the shell greeting resolved through a JsPromise, and each device event
 * emitted so far.
 */
package nz.co.garlerex.intouch;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import nz.co.garlerex.rnShell.RNVistaShellModule;

/**
 * Starts the app as Android does and plays the JS side's part: `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        App app = new App(App.launcherIntent());
        System.out.println("Modules: " + app.reactContext.getNativeModules().keySet());

        App.JsPromise hello = new App.JsPromise();
        app.<RNVistaShellModule>module("RNVistaShell").getHelloWorldMessage(hello);
        System.out.println("RNVistaShell.getHelloWorldMessage: " + hello.get());

        for (Map.Entry<String, Object> event : app.reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEvents()) {
            System.out.println("Event " + event.getKey() + ": " + event.getValue());
        }
        // Ends the activity's lifecycle so the run finishes with the app closed, as the tests'
        // @After methods do.
        app.close();
    }
}
