package nz.co.garlerex.intouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import keystore.AndroidKeyStoreProvider;
import nz.co.garlerex.intouch.externalScanner.linea.LineaService;

/**
 * Plays Android (it starts the app as the launcher does, with the OS's key store and the app's own
 * LineaService ready to bind) and JS (it reaches the modules by name and reads the emitted events).
 */
public class App {

    public final Application application = RuntimeEnvironment.getApplication();
    public final LineaService lineaService;
    public final ActivityController<MainActivity> controller;
    public final ReactApplicationContext reactContext;

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    public App(Intent intent) {
        AndroidKeyStoreProvider.install();
        Intent bind = new Intent(application, LineaService.class);
        lineaService = Robolectric.buildService(LineaService.class, bind).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, LineaService.class), lineaService.onBind(bind));
        intent.setComponent(new ComponentName(application, MainActivity.class));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        reactContext = ((MainApplication) application).getReactNativeHost().getReactContext();
        idle();
    }

    public App() {
        this(launcherIntent());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) reactContext.getNativeModules().get(name);
    }

    /** Calls a module's method as JS does, with a promise last, and waits for what it resolves. */
    public Object call(String module, String method, Object... args) throws Exception {
        JsPromise promise = new JsPromise();
        Object[] withPromise = Arrays.copyOf(args, args.length + 1);
        withPromise[args.length] = promise;
        for (Method candidate : module(module).getClass().getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == withPromise.length) {
                candidate.invoke(module(module), withPromise);
            }
        }
        return promise.get();
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The payloads of the events JS received under this name, maps as JS reads them. */
    public List<Object> events(String name) {
        List<Object> payloads = new ArrayList<>();
        for (Map.Entry<String, Object> event : reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).getEvents()) {
            if (event.getKey().equals(name)) {
                Object data = event.getValue();
                payloads.add(data instanceof WritableMap ? ((WritableMap) data).toHashMap() : data);
            }
        }
        return payloads;
    }

    /** Waits, idling the main looper, until JS has received count events under this name. */
    public List<Object> awaitEvents(String name, int count) throws InterruptedException {
        await(() -> events(name).size() >= count);
        return events(name);
    }

    /** Waits up to 5 s, idling the main looper, until the condition holds (work on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    public void close() {
        if (controller.get().isResumed()) {
            controller.pause();
        }
        if (!controller.get().isDestroyed()) {
            controller.stop().destroy();
        }
        idle();
    }

    /** A promise as JS holds it. */
    public static class JsPromise implements Promise {

        private final CountDownLatch settled = new CountDownLatch(1);
        private volatile Object value;
        private volatile Throwable error;

        @Override
        public void resolve(Object value) {
            this.value = value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value;
            settled.countDown();
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
            settled.countDown();
        }

        private void await() throws InterruptedException {
            for (int i = 0; i < 500 && !settled.await(10, TimeUnit.MILLISECONDS); i++) {
                idle();
            }
            if (settled.getCount() != 0) {
                throw new AssertionError("promise never settled");
            }
        }

        /** The resolved value; a rejection fails. */
        public Object get() throws InterruptedException {
            await();
            if (error != null) {
                throw new AssertionError("rejected", error);
            }
            return value;
        }

        /** The rejection; a resolution fails. */
        public Throwable error() throws InterruptedException {
            await();
            if (error == null) {
                throw new AssertionError("resolved with " + value);
            }
            return error;
        }
    }
}
