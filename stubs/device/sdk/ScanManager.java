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

    private static volatile int decodeEnable;
    private static volatile int resultType;
    private static volatile int triggerMode;
    private static volatile int vibratorSuccessInterval;
    private static volatile int vibratorFailInterval;
    private static volatile int triggerEnable = 1;
    private static volatile int vibratorEnable;
    private static volatile int beepEnable = 1;
    private static volatile int lastSymId;
    private static volatile String lastSymName;
    private static volatile String lastData = "";

    public void aDecodeSetDecodeEnable(int enable) {
        decodeEnable = enable;
    }

    public void aDecodeSetResultType(int type) {
        resultType = type;
    }

    public void aDecodeSetTriggerMode(int mode) {
        triggerMode = mode;
    }

    public void aDecodeSetVibratorSuccessInterval(int interval) {
        vibratorSuccessInterval = interval;
    }

    public void aDecodeSetVibratorFailInterval(int interval) {
        vibratorFailInterval = interval;
    }

    public void aDecodeSetTriggerEnable(int enable) {
        triggerEnable = enable;
    }

    public void aDecodeSetVibratorEnable(int enable) {
        vibratorEnable = enable;
    }

    public int aDecodeGetVibratorEnable() {
        return vibratorEnable;
    }

    public void aDecodeSetBeepEnable(int enable) {
        beepEnable = enable;
    }

    public int aDecodeGetBeepEnable() {
        return beepEnable;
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
        result.symId = lastSymId;
        result.symName = lastSymName;
        result.decodeValue = lastData.getBytes(StandardCharsets.UTF_8);
    }

    // The hardware's part.

    /**
     * A read: while decoding and the trigger are enabled, the result is kept and the scanner service
     * broadcasts device.common.USERMSG. A read it can't decode has symId 0.
     */
    public static void read(Context context, int symId, String symName, String data) {
        if (decodeEnable != 1 || triggerEnable != 1) {
            return;
        }
        lastSymId = symId;
        lastSymName = symName;
        lastData = data;
        context.sendBroadcast(new Intent("device.common.USERMSG"));
    }
}
