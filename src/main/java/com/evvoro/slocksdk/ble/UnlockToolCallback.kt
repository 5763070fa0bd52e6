/*
 * Declares the outcomes UnlockTool2 reports. Calls come from the caller's thread, from main-looper
 * scan and timeout tasks, and from Bluetooth GATT callbacks, so an implementation can be called on
 * several threads.
 */
package com.evvoro.slocksdk.ble

import org.json.JSONObject

/** What UnlockTool2 reports; each method is one outcome of a scan or an unlock. */
interface UnlockToolCallback {
    fun unlockDoneSucceeded(deviceId: String, deviceName: String, progress: Double)
    fun unlockDoneFailed(deviceId: String, deviceName: String, err: String)
    fun bleIsNotReady()
    fun ekeyIsBeforeEffectTime(deviceId: String, deviceName: String)
    fun ekeyIsAfterEffectTime(deviceId: String, deviceName: String)
    fun ekeyIsUnavailable(deviceId: String, deviceName: String)
    fun unlockTimeout()
    /**
     * JvmSuppressWildcards lets Java implement this with List<JSONObject>.
     */
    fun foundDevices(devices: @JvmSuppressWildcards List<JSONObject>)
    fun timeError(deviceId: String, deviceName: String)
    fun batteryLowAlert(deviceId: String)
    fun infoMatchErr(deviceId: String, deviceName: String)
}
