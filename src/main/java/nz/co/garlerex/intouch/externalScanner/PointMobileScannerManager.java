/*
 * Connects the device's built-in scanner SDK to InTouchModule behind the ExternalScannerManager
 * interface. connect creates and configures a shared ScanManager, reports the connected state and
 * registers a receiver for the USERMSG broadcast. Each broadcast pulls the latest decode result
 * from the scanner and forwards it to the module. Host pause and resume unregister and re-register
 * that receiver, and destroy reports disconnection and drops the scanner. Charging, battery and
 * auto-off are unsupported, so those calls do nothing or return null.
 */
package nz.co.garlerex.intouch.externalScanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import device.common.DecodeResult;
import device.sdk.ScanManager;

import nz.co.garlerex.intouch.InTouchModule;

public class PointMobileScannerManager implements ExternalScannerManager {

    /**
     * Static, so every instance shares one scanner, and isConnected for any instance depends on it
     * being non-null.
     */
    private static ScanManager mScanner;

    private InTouchModule inTouchModule = null;
    private BroadcastReceiver scanResultReceiver = null;

    private static String ACTION_USERMSG = "device.common.USERMSG";


    public PointMobileScannerManager (InTouchModule inTouchModule) {
        this.inTouchModule = inTouchModule;
    }
    public void connect () {

        // A repeated connect only re-reports the connected state and does not register the
        // receiver again.
        if(isConnected()) {
            inTouchModule.setConnectionStateChanged(true);
            return;
        }
        mScanner = new ScanManager();

        mScanner.aDecodeSetDecodeEnable(1);
        mScanner.aDecodeSetResultType(0);
        mScanner.aDecodeSetTriggerMode(0);
        mScanner.aDecodeSetVibratorSuccessInterval(300);
        mScanner.aDecodeSetVibratorFailInterval(0);

        inTouchModule.setConnectionStateChanged(true);

        // Registration runs after the scanner is assigned, because registerScanResultReceiver does
        // nothing while isConnected is false.
        registerScanResultReceiver();

    }

    public boolean isConnected() {
        return mScanner != null;
    }

     public DeviceInfo getDeviceInfo() {
        if(mScanner == null) {
            return null;
        }

        DeviceInfo deviceInfo = new DeviceInfo();

        deviceInfo.setSerialNumber(mScanner.aDecodeGetSerialNumber());
        deviceInfo.setName(android.os.Build.MANUFACTURER);
        deviceInfo.setModel(android.os.Build.MODEL);

        deviceInfo.setSdkVersion(mScanner.aDecodeGetAPIVersion());
        deviceInfo.setFirmwareVersion(mScanner.aDecodeGetDriverVersion());

        // Vibrate and beep are reported as toggleable, and their current state is read live from
        // the scanner, never null here since the scanner was checked above.
        deviceInfo.setCanVibrateOnScan(true);
        deviceInfo.setCanToggleVibrateOnScan(true);
        deviceInfo.setVibrateEnabled(isVibrateEnabled());

        deviceInfo.setCanBeepOnScan(true);
        deviceInfo.setCanToggleBeepOnScan(true);
        deviceInfo.setBeepEnabled(isBeepEnabled());

        // Charging is reported as unsupported, with null matching what isChargingEnabled returns.
        deviceInfo.setCanChargePhone(false);
        deviceInfo.setCanToggleChargePhone(false);
        deviceInfo.setChargeEnabled(null);

        deviceInfo.setCanAutoTimeOff(false);

        deviceInfo.setHasExternalBattery(false);

        return deviceInfo;
    }

    public void enable() {
        if (mScanner == null) {
            return;
        }

        mScanner.aDecodeSetTriggerEnable(1);
    }

    public void disable() {
        if (mScanner == null) {
            return;
        }

        mScanner.aDecodeSetTriggerEnable(0);
    }

    public void enableCharging(boolean enable) {

    }
    public BatteryInfo getBatteryInfo() {
        return null;
    }

    public void enableVibrate(boolean enable) {
        if (mScanner == null) {
            return;
        }

        // The boolean maps to a 1 or 0 flag, and the getter reads back only 1 as enabled.
        mScanner.aDecodeSetVibratorEnable(enable ? 1 : 0);
    }

    public Boolean isVibrateEnabled() {
        if (mScanner == null) {
            return null;
        }
        // Any flag value other than 1 reads as disabled.
        return mScanner.aDecodeGetVibratorEnable() == 1;
    }

    public void enableBeep(boolean enable) {
        if (mScanner == null) {
            return;
        }

        mScanner.aDecodeSetBeepEnable(enable ? 1 : 0);
    }

    public Boolean isBeepEnabled() {
        if (mScanner == null) {
            return null;
        }

        return mScanner.aDecodeGetBeepEnable() == 1;
    }

    public Boolean isChargingEnabled() {
        return null;
    }
    public void setAutoOffTime(boolean enable, int minutes) {

    }

    /**
     * Pause and resume pair up so broadcasts are only received while the host is active, and
     * resume registers only while connected.
     */
    public void onHostPause() {
        unregisterScanResultReceiver();
    }
    public void onHostResume() {
        registerScanResultReceiver();
    }
    public void onHostDestroy() {
        inTouchModule.setConnectionStateChanged(false);

        // Clearing the scanner makes isConnected false, so a later resume registers nothing and
        // the receiver ignores broadcasts.
        mScanner = null;
    }

    private void registerScanResultReceiver() {
        if(isConnected()) {

            // The field holds the registered receiver; unregistering clears it, so a pause after
            // destroy does not unregister it twice.
            if (scanResultReceiver == null) {
                scanResultReceiver = new ScanResultReceiver();
            }

            IntentFilter filter = new IntentFilter(ACTION_USERMSG);
            // Registered on the application context, so the registration is not tied to one
            // activity.
            inTouchModule.getApplicationContext().registerReceiver(scanResultReceiver, filter);
        }

    }

    private void unregisterScanResultReceiver() {
        if(scanResultReceiver != null) {
            inTouchModule.getApplicationContext().unregisterReceiver(scanResultReceiver);
            scanResultReceiver = null;
        }
    }

    public class ScanResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving after onHostDestroy are ignored, because the scanner is null by
            // then.
            if (mScanner != null) {

                String action = intent.getAction();

                if (ACTION_USERMSG.equals(action)) {
                    DecodeResult decodeResult = new DecodeResult();

                    mScanner.aDecodeGetResult(decodeResult);

                    // A result with symbology id 0 is dropped. Otherwise its text, taken from
                    // toString, is sent together with the symbology name.
                    if(decodeResult.symId != 0) {
                        inTouchModule.onScannerBarcodeRead(decodeResult.toString(), decodeResult.symName);
                    }

                }

            }
        }
    }
}
