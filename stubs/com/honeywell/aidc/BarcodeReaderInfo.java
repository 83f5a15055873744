// Stand-in for the Honeywell AIDC SDK (it fronts the device's own scanning service; no registry serves it): the members the app calls, and the hardware's part.
package com.honeywell.aidc;

public final class BarcodeReaderInfo {

    private final String name;
    private final String friendlyName;
    private final String scannerId;
    private final String controlLogicVersion;

    public BarcodeReaderInfo(String name, String friendlyName, String scannerId, String controlLogicVersion) {
        this.name = name;
        this.friendlyName = friendlyName;
        this.scannerId = scannerId;
        this.controlLogicVersion = controlLogicVersion;
    }

    public String getName() {
        return name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getScannerId() {
        return scannerId;
    }

    public String getControlLogicVersion() {
        return controlLogicVersion;
    }
}
