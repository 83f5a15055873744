// Stand-in for React Native's runtime (JS engine and native bridge can't run on a JVM): only what the app calls.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }
}
