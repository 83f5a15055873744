/*
 * Tests TorchDetector's getHasTorch against cameras added to Robolectric's shadow CameraManager,
 * each with FLASH_INFO_AVAILABLE set true or false. The result is true only once some camera
 * reports a flash. It is also false on API 19 even when a flash is present.
 */
package nz.co.garlerex.intouch.torch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import nz.co.garlerex.intouch.App;

@RunWith(RobolectricTestRunner.class)
public class TorchDetectorTest {

    private final App app = new App();

    @After
    public void close() {
        app.close();
    }

    private void addCamera(String id, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The only characteristic set; the detector is judged by FLASH_INFO_AVAILABLE alone.
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadowOf((CameraManager) app.application.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    private Object hasTorch() throws Exception {
        return app.call("TorchDetector", "getHasTorch");
    }

    @Test
    public void torchFoundOnlyWhenACameraHasAFlash() throws Exception {
        // With no cameras at all the answer is false, not an error.
        assertEquals(false, hasTorch());
        addCamera("0", false);
        assertEquals(false, hasTorch());
        addCamera("1", true);
        // One flash camera among two is enough.
        assertEquals(true, hasTorch());
    }

    @Test
    public void noTorchBelowApi21() throws Exception {
        addCamera("0", true);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to 19 and put back in finally, so a failed assertion cannot leave later
        // tests on the wrong API level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        try {
            assertEquals(false, hasTorch());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
