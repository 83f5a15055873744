// Stand-in for React Native's runtime (JS engine and native bridge can't run on a JVM): only what the app calls.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

/**
 * Holds the application's React context, built once, with the native modules and view managers of
 * its packages.
 */
public abstract class ReactNativeHost {

    private final Application application;
    private ReactApplicationContext reactContext;

    protected ReactNativeHost(Application application) {
        this.application = application;
    }

    protected abstract List<ReactPackage> getPackages();

    public synchronized ReactApplicationContext getReactContext() {
        if (reactContext == null) {
            reactContext = new ReactApplicationContext(application);
            for (ReactPackage reactPackage : getPackages()) {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    reactContext.getNativeModules().put(module.getName(), module);
                }
                reactContext.getViewManagers().addAll(reactPackage.createViewManagers(reactContext));
            }
        }
        return reactContext;
    }
}
