/* Stand-in for React Native, which cannot run on the JVM: only what this project calls. */
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A JS array as the bridge hands it to a method. */
public interface ReadableArray {
    ArrayList<Object> toArrayList();
}
