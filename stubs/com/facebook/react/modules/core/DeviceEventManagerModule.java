// Stand-in for React Native's runtime (JS engine and native bridge can't run on a JVM): only what the app calls.
package com.facebook.react.modules.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeviceEventManagerModule {

    /**
     * Stands for JS: keeps each emitted event's name and payload, in order.
     */
    public static class RCTDeviceEventEmitter {

        private final List<Map.Entry<String, Object>> events = new ArrayList<>();

        public synchronized void emit(String eventName, Object data) {
            events.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        }

        public synchronized List<Map.Entry<String, Object>> getEvents() {
            return new ArrayList<>(events);
        }
    }
}
