// Stand-in for the Honeywell AIDC SDK (it fronts the device's own scanning service; no registry serves it): the members the app calls, and the hardware's part.
package com.honeywell.aidc;

public class BarcodeReadEvent {

    private final String barcodeData;
    private final String codeId;

    BarcodeReadEvent(String barcodeData, String codeId) {
        this.barcodeData = barcodeData;
        this.codeId = codeId;
    }

    public String getBarcodeData() {
        return barcodeData;
    }

    public String getCodeId() {
        return codeId;
    }
}
