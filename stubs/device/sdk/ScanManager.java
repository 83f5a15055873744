// Stand-in for the Point Mobile device SDK (served by no registry; it fronts the device's scanner service): the members the app calls, and the hardware's part.
package device.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;

import device.common.DecodeResult;

/**
 * A client of the device's scanner service: the settings and the last read live in the service, so
 * every ScanManager sees the same ones.
 */
public class ScanManager {

    private static final String SERIAL_NUMBER = "PM-SCANNER-0001";
    private static final String API_VERSION = "1.0";
    private static final String DRIVER_VERSION = "1.0";

    private static int decodeEnable;
    private static int resultType;
    private static int triggerMode;
    private static int vibratorSuccessInterval;
    private static int vibratorFailInterval;
    private static int triggerEnable = 1;
    private static int vibratorEnable;
    private static int beepEnable = 1;
    private static int lastSymId;
    private static String lastSymName;
    private static String lastData = "";

    public void aDecodeSetDecodeEnable(int enable) {
        synchronized (ScanManager.class) {
            decodeEnable = enable;
        }
    }

    public void aDecodeSetResultType(int type) {
        synchronized (ScanManager.class) {
            resultType = type;
        }
    }

    public void aDecodeSetTriggerMode(int mode) {
        synchronized (ScanManager.class) {
            triggerMode = mode;
        }
    }

    public void aDecodeSetVibratorSuccessInterval(int interval) {
        synchronized (ScanManager.class) {
            vibratorSuccessInterval = interval;
        }
    }

    public void aDecodeSetVibratorFailInterval(int interval) {
        synchronized (ScanManager.class) {
            vibratorFailInterval = interval;
        }
    }

    public void aDecodeSetTriggerEnable(int enable) {
        synchronized (ScanManager.class) {
            triggerEnable = enable;
        }
    }

    public void aDecodeSetVibratorEnable(int enable) {
        synchronized (ScanManager.class) {
            vibratorEnable = enable;
        }
    }

    public int aDecodeGetVibratorEnable() {
        synchronized (ScanManager.class) {
            return vibratorEnable;
        }
    }

    public void aDecodeSetBeepEnable(int enable) {
        synchronized (ScanManager.class) {
            beepEnable = enable;
        }
    }

    public int aDecodeGetBeepEnable() {
        synchronized (ScanManager.class) {
            return beepEnable;
        }
    }

    public String aDecodeGetSerialNumber() {
        return SERIAL_NUMBER;
    }

    public String aDecodeGetAPIVersion() {
        return API_VERSION;
    }

    public String aDecodeGetDriverVersion() {
        return DRIVER_VERSION;
    }

    public void aDecodeGetResult(DecodeResult result) {
        synchronized (ScanManager.class) {
            result.symId = lastSymId;
            result.symName = lastSymName;
            result.decodeValue = lastData.getBytes(StandardCharsets.UTF_8);
        }
    }

    // The hardware's part.

    /**
     * A read: while decoding and the trigger are enabled, the result is kept and the scanner service
     * broadcasts device.common.USERMSG. A read it can't decode has symId 0.
     */
    public static void read(Context context, int symId, String symName, String data) {
        synchronized (ScanManager.class) {
            if (decodeEnable != 1 || triggerEnable != 1) {
                return;
            }
            lastSymId = symId;
            lastSymName = symName;
            lastData = data;
        }
        context.sendBroadcast(new Intent("device.common.USERMSG"));
    }
}
