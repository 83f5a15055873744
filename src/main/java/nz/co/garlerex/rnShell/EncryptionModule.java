/*
 * Exposes AES encryption and decryption of strings to JavaScript as the Encryption module. Each
 * call delegates to a new Encryption object and returns the result or the error through a promise.
 * Both methods reject on devices below API 18.
 */
package nz.co.garlerex.rnShell;

import android.os.Build;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import nz.co.garlerex.rnShell.Encryption.Encryption;

@ReactModule(name = EncryptionModule.MODULE_NAME)
public class EncryptionModule extends ReactContextBaseJavaModule {

  public static final String MODULE_NAME = "Encryption";
  /**
   * Passed to Encryption as the Context it reads and writes its shared preferences with.
   */
  private final ReactApplicationContext reactContext;

  public EncryptionModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @ReactMethod
  public void encrypt(@NonNull String plaintext, @NonNull final Promise promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        // A fresh instance per call loads the Android key store each time, and failures from both
        // the constructor and encryption land in the catch and reject.
        Encryption encryption = new Encryption();
        promise.resolve(encryption.encrypt(reactContext, plaintext));
      } catch (Exception exception) {
        promise.reject(exception);
      }
    } else {
      promise.reject(new UnsupportedOperationException("Encryption requires API 18 (4.3)"));
    }
  }

  @ReactMethod
  public void decrypt(@NonNull String cipherText, @NonNull final Promise promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      try {
        Encryption encryption = new Encryption();
        // Expects base64 text as produced by encrypt; input that cannot be decrypted rejects the
        // promise.
        promise.resolve(encryption.decrypt(reactContext, cipherText));
      } catch (Exception exception) {
        promise.reject(exception);
      }
    } else {
      promise.reject(new UnsupportedOperationException("Encryption requires API 18 (4.3)"));
    }
  }

  @Override
  @NonNull
  public String getName() {
    return MODULE_NAME;
  }
}
