/*
 * Contract that each scanner backend implements so the bridge module can drive it: a connection
 * check, commands that the module's bridge methods mirror one to one, and the host lifecycle
 * hooks. Any method except isConnected may throw any Throwable, which the module logs or turns
 * into a promise rejection.
 */
package nz.co.garlerex.intouch.externalScanner;

public interface ExternalScannerManager {

    // device connection
    boolean isConnected();

    // react native bridge methods
    void connect() throws Throwable;
    BatteryInfo getBatteryInfo() throws Throwable;
    void enable() throws Throwable;
    void disable() throws Throwable;
    void enableCharging(boolean value) throws Throwable;
    /**
     * Boxed, so a null result reaches JavaScript as a promise resolved with null.
     */
    Boolean isChargingEnabled() throws Throwable;
    void enableBeep(boolean value) throws Throwable;
    Boolean isBeepEnabled() throws Throwable;
    void enableVibrate(boolean value) throws Throwable;
    Boolean isVibrateEnabled() throws Throwable;
    void setAutoOffTime(boolean isCharging, int autoOffTime) throws Throwable;
    DeviceInfo getDeviceInfo() throws Throwable;

    // react native lifecycle events
    void onHostResume() throws Throwable;
    void onHostPause() throws Throwable;
    void onHostDestroy() throws Throwable;

}
