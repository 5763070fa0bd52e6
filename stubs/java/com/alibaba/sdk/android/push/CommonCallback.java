/* Stand-in for the push SDK, which no registry serves: it keeps this device's push state itself. */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
