/*
 * Reports to JavaScript, through a promise, whether any camera on the device has a flash. It uses
 * the camera2 manager fetched once in the constructor on API 21 and above.
 */
package nz.co.garlerex.intouch.torch;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class TorchDetectorModule extends ReactContextBaseJavaModule {

  /**
   * Stays null below API 21; getHasTorch checks the same version before using it.
   */
  private CameraManager cameraManager;

  public TorchDetectorModule(ReactApplicationContext reactContext) {
    super(reactContext);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      this.cameraManager = (CameraManager) reactContext.getSystemService(Context.CAMERA_SERVICE);
    }
  }

  @Override
  public String getName() {
    return "TorchDetector";
  }

  @ReactMethod
  public void getHasTorch(Promise promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      try {
        String[] cameraIdList = cameraManager.getCameraIdList();

        boolean flashFound = false;
        for (String cameraId : cameraIdList) {
          CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

          Boolean flashAvailable = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
          // A missing flash characteristic counts as no flash, and the loop stops at the first
          // camera that has one.
          if (flashAvailable != null && flashAvailable) {
            flashFound = true;
            break;
          }
        }
        promise.resolve(flashFound);
      } catch (Throwable e) {
        promise.reject(e);
      }
    } else {
      // Without camera2 no flash can be found, so none is reported.
      promise.resolve(false);
    }
  }
}
