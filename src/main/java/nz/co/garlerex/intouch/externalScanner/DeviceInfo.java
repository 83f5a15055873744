/*
 * Mutable holder that describes a connected scanner: its identity strings, its capability flags
 * and its current toggle states. A scanner manager fills it, and the bridge module's getDeviceInfo
 * copies it field by field into a JavaScript map. Identity strings start as null, capability flags
 * as false and the three toggle states as null.
 */
package nz.co.garlerex.intouch.externalScanner;

public final class DeviceInfo {

    /**
     * Identity strings have no default, so a manager that never sets one leaves null, and the
     * bridge module passes that value through unchanged.
     */
    private String name;
    public String getName() { return this.name; }
    public void setName(String value) { this.name = value; }

    private String model;
    public String getModel() { return this.model; }
    public void setModel(String value) { this.model = value; }

    private String serialNumber;
    public String getSerialNumber() { return this.serialNumber; }
    public void setSerialNumber(String value) { this.serialNumber = value; }

    private String firmwareVersion;
    public String getFirmwareVersion() { return this.firmwareVersion; }
    public void setFirmwareVersion(String value) { this.firmwareVersion = value; }

    private String sdkVersion;
    public String getSdkVersion() { return this.sdkVersion; }
    public void setSdkVersion(String value) { this.sdkVersion = value; }

    /**
     * Capability flags are primitives that default to false, so a manager that never sets one
     * reports the feature as unsupported.
     */
    private boolean canVibrateOnScan = false;
    public boolean getCanVibrateOnScan() { return this.canVibrateOnScan; }
    public void setCanVibrateOnScan(boolean value) { this.canVibrateOnScan = value; }

    private boolean canChargePhone = false;
	public boolean getCanChargePhone() { return this.canChargePhone; }
    public void setCanChargePhone(boolean value) { this.canChargePhone = value; }

    private boolean canBeepOnScan = false;
    public boolean getCanBeepOnScan() { return this.canBeepOnScan; }
    public void setCanBeepOnScan(boolean value) { this.canBeepOnScan = value; }

    private boolean canAutoTimeOff = false;
    public boolean getCanAutoTimeOff() { return this.canAutoTimeOff; }
    public void setCanAutoTimeOff(boolean value) { this.canAutoTimeOff = value; }

    private boolean canToggleVibrateOnScan = false;
    public boolean getCanToggleVibrateOnScan() { return this.canToggleVibrateOnScan; }
    public void setCanToggleVibrateOnScan(boolean value) { this.canToggleVibrateOnScan = value; }

    /**
     * Boxed so that null can mean the state is unknown; the module's getDeviceInfo leaves the
     * isVibrateEnabled key out of its map when this is null, instead of sending false.
     */
    private Boolean isVibrateEnabled = null;
    public Boolean getIsVibrateEnabled() { return this.isVibrateEnabled; }
    /**
     * The setter is named setVibrateEnabled while the getter is getIsVibrateEnabled; the beep and
     * charge states follow the same pairing.
     */
    public void setVibrateEnabled(Boolean value) { this.isVibrateEnabled = value; }

    private boolean canToggleBeepOnScan = false;
    public boolean getCanToggleBeepOnScan() { return this.canToggleBeepOnScan; }
    public void setCanToggleBeepOnScan(boolean value) { this.canToggleBeepOnScan = value; }

    /**
     * Same rule as the vibrate state: null means unknown and drops isBeepEnabled from the bridge
     * map.
     */
    private Boolean isBeepEnabled = null;
    public Boolean getIsBeepEnabled() { return this.isBeepEnabled; }
    public void setBeepEnabled(Boolean value) { this.isBeepEnabled = value; }

    private boolean canToggleChargePhone = false;
    public boolean getCanToggleChargePhone() { return this.canToggleChargePhone; }
    public void setCanToggleChargePhone(boolean value) { this.canToggleChargePhone = value; }

    /**
     * Null here drops isChargeEnabled from the bridge map, as with the other two toggle states.
     */
    private Boolean isChargeEnabled = null;
    public Boolean getIsChargeEnabled() { return this.isChargeEnabled; }
    public void setChargeEnabled(Boolean value) { this.isChargeEnabled = value; }

    private boolean hasExternalBattery = false;
    public boolean getHasExternalBattery() { return this.hasExternalBattery; }
    public void setHasExternalBattery(boolean value) { this.hasExternalBattery = value; }

    public DeviceInfo() {
    }
}
