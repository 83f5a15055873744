/*
 * Exposes a JavaScript module named RNVistaShell whose single method resolves its promise with a
 * fixed greeting string, with no other state or side effects.
 */
package nz.co.garlerex.rnShell;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = RNVistaShellModule.MODULE_NAME)
public class RNVistaShellModule extends ReactContextBaseJavaModule {

  public static final String MODULE_NAME = "RNVistaShell";
  private final ReactApplicationContext reactContext;

  public RNVistaShellModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void getHelloWorldMessage(@NonNull final Promise promise) {
    // Always resolves; nothing in this method rejects.
    promise.resolve("Hello World from RNVistaShell::Android");
  }

  @Override
  @NonNull
  public String getName() {
    // Matches the name in the ReactModule annotation because both take it from MODULE_NAME.
    return MODULE_NAME;
  }
}
