package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for React Native, which cannot run on the JVM: only what this project calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
