package com.facebook.react.bridge;

/** Stand-in for React Native, which cannot run on the JVM: only what this project calls. */
public interface NativeModule {
    String getName();
}
