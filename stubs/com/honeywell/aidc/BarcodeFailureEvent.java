// Stand-in for the Honeywell AIDC SDK (it fronts the device's own scanning service; no registry serves it): the members the app calls, and the hardware's part.
package com.honeywell.aidc;

public class BarcodeFailureEvent {

    private final String timestamp;

    BarcodeFailureEvent(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
