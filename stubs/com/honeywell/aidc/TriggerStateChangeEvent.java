// Stand-in for the Honeywell AIDC SDK (it fronts the device's own scanning service; no registry serves it): the members the app calls, and the hardware's part.
package com.honeywell.aidc;

public class TriggerStateChangeEvent {

    private final boolean state;

    TriggerStateChangeEvent(boolean state) {
        this.state = state;
    }

    /** True while the trigger is pulled. */
    public boolean getState() {
        return state;
    }
}
