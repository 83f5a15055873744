// Stand-in for React Native's runtime (JS engine and native bridge can't run on a JVM): only what the app calls.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
