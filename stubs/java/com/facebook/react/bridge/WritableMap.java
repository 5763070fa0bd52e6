/* Stand-in for React Native, which cannot run on the JVM: only what this project calls. */
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    String getString(String name);

    boolean getBoolean(String name);
}
