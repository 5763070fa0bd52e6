/*
 * Loads a user's e-keys over HTTP, then opens locks over Bluetooth LE with them. startUnlocking
 * and unlockTheDevice both end in connect. scan fills found for SCAN_MS, unlockTheDevice checks
 * the key in a fixed order, and connect connects, discovers services, writes the key and reads the
 * answer. Every lookup goes through keys, so registerApp must finish first, and bound keys also
 * need initMatchInfo.
 */
package com.evvoro.slocksdk.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.evvoro.slocksdk.model.DeviceKey
import com.evvoro.slocksdk.until.LogUtil
import com.google.gson.Gson
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import java.text.ParseException
import java.util.UUID

/**
 * Opens the app's Bluetooth locks with the e-keys that the lock service holds for a user.
 * With a lock: the key's deviceKey is written (UTF-8) to [KEY_CHAR] of [SERVICE], and the lock
 * notifies on the same characteristic two bytes, [ACCEPTED] or not, then its battery percent.
 * Scan and unlock timeouts run on the main looper.
 */
class UnlockTool2(private val context: Context, private val callback: UnlockToolCallback) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keyed by advertised name. A repeat sighting updates the result but keeps its first-seen
     * place, which is the order foundDevices reports. Cleared at the start of every scan.
     */
    private val found = LinkedHashMap<String, ScanResult>()
    /**
     * registerApp writes this off the main thread and the main thread reads it, so volatile makes
     * the replaced list visible there.
     */
    @Volatile private var keys: List<DeviceKey> = emptyList()
    private var phoneId = ""
    private var phoneImsi = ""
    private var gatt: BluetoothGatt? = null
    /**
     * connect arms this and the lock's answer cancels it, so a silent or unreachable lock ends in
     * unlockTimeout.
     */
    private val timeout = Runnable { gatt?.close(); callback.unlockTimeout() }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Takes the advertised name, else the device's own name, and drops results with
            // neither.
            val id = result.scanRecord?.deviceName ?: result.device.name ?: return
            if (DeviceKey.isValidEvvoroDevice(id)) found[id] = result
        }
    }

    private val adapter get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /** Fetches the user's e-keys; blocks, so call it off the main thread. */
    fun registerApp(apiRoot: String, appId: String, appSecret: String, userId: String) {
        // Cleared first so a failed fetch leaves no keys rather than the previous user's.
        keys = emptyList()
        try {
            val query = mapOf("appId" to appId, "appSecret" to appSecret, "userId" to userId)
                .map { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }.joinToString("&")
            keys = Gson().fromJson(URL("$apiRoot/ekeys?$query").readText(), Array<DeviceKey>::class.java).toList()
        } catch (e: Exception) {
            // Failures are only logged; the caller sees them later, when unlocks report no key.
            LogUtil.debug(TAG, "registerApp failed: $e")
        }
    }

    fun initMatchInfo(userId: String, token: String) {
        phoneId = userId
        phoneImsi = token
    }

    fun clearData() {
        keys = emptyList()
        initMatchInfo("", "")
    }

    fun isBleOpen() = adapter?.isEnabled == true

    /** Scans, reports the locks found, then opens the one named, or for "" the nearest with a key. */
    fun startUnlocking(deviceName: String) = scan {
        callback.foundDevices(found.map { (id, result) ->
            JSONObject().put("deviceId", id).put("deviceName", keyFor(id)?.deviceName ?: "").put("rssi", result.rssi)
        })
        // For "", the keyed lock with the strongest signal wins, so rssi -50 beats -70. A name
        // picks the first key with that deviceName, whether or not the scan saw its lock.
        val target = if (deviceName.isEmpty()) found.filterKeys { keyFor(it) != null }.maxByOrNull { it.value.rssi }?.key
        else keys.firstOrNull { it.deviceName == deviceName }?.deviceId
        when {
            target != null -> unlockTheDevice(target)
            // No keyed lock nearby is reported as a timeout. A name without a key fails with an
            // empty deviceId.
            deviceName.isEmpty() -> callback.unlockTimeout()
            else -> callback.unlockDoneFailed("", deviceName, "no key")
        }
    }

    fun unlockTheDevice(deviceId: String) {
        val key = keyFor(deviceId) ?: return callback.unlockDoneFailed(deviceId, "", "no key")
        val name = key.deviceName
        // The first failing check decides the callback. A date that does not parse becomes
        // timeError, and other exceptions propagate.
        try {
            when {
                !key.available -> return callback.ekeyIsUnavailable(deviceId, name)
                key.isEKeyBeforeEffectTime() -> return callback.ekeyIsBeforeEffectTime(deviceId, name)
                key.isEKeyAfterEffectTime() -> return callback.ekeyIsAfterEffectTime(deviceId, name)
            }
        } catch (e: ParseException) {
            return callback.timeError(deviceId, name)
        }
        when {
            // Any exception here, such as one from a key_types string shorter than two characters,
            // counts as no permission.
            !runCatching { key.isEkeyHasUsePermission() }.getOrDefault(false) ->
                callback.unlockDoneFailed(deviceId, name, "no permission")
            !key.isBindInfoMatch(phoneId, phoneImsi) -> callback.infoMatchErr(deviceId, name)
            // The last scan's result is reused only while Bluetooth is on. Otherwise a fresh scan
            // must see the lock within SCAN_MS.
            found.containsKey(deviceId) && isBleOpen() -> connect(key)
            else -> scan { if (found.containsKey(deviceId)) connect(key) else callback.unlockTimeout() }
        }
    }

    private fun keyFor(deviceId: String) = keys.firstOrNull { it.deviceId == deviceId }

    private fun scan(then: () -> Unit) {
        if (!isBleOpen()) return callback.bleIsNotReady()
        val scanner = adapter!!.bluetoothLeScanner
        found.clear()
        scanner.startScan(scanCallback)
        handler.postDelayed({ scanner.stopScan(scanCallback); then() }, SCAN_MS)
    }

    @Suppress("DEPRECATION")
    private fun connect(key: DeviceKey) {
        // Removing first keeps an earlier attempt's timeout from cutting this one short. The whole
        // GATT exchange gets UNLOCK_MS.
        handler.removeCallbacks(timeout)
        handler.postDelayed(timeout, UNLOCK_MS)
        gatt = found[key.deviceId]!!.device.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // A lock without this service or characteristic is left to the timeout.
                val characteristic = gatt.getService(SERVICE)?.getCharacteristic(KEY_CHAR) ?: return
                // Enabled before the write so the lock's answer on this characteristic is
                // delivered.
                gatt.setCharacteristicNotification(characteristic, true)
                characteristic.value = key.deviceKey.toByteArray()
                gatt.writeCharacteristic(characteristic)
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                val answer = characteristic.value
                // Cancelled and closed before reporting, so the timeout cannot report a second
                // outcome.
                handler.removeCallbacks(timeout)
                gatt.close()
                if (answer[0] == ACCEPTED) callback.unlockDoneSucceeded(key.deviceId, key.deviceName, 1.0)
                else callback.unlockDoneFailed(key.deviceId, key.deviceName, "refused")
                // Byte 1 is the battery percent, so 15 alerts and 20 does not. The alert follows
                // the result, whether the lock accepted or refused.
                if (answer[1] < LOW_BATTERY) callback.batteryLowAlert(key.deviceId)
            }
        })
    }

    companion object {
        private const val TAG = "UnlockTool2"
        /**
         * Through JvmField and const, Java reads these as static fields.
         */
        @JvmField val SERVICE: UUID = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb")
        @JvmField val KEY_CHAR: UUID = UUID.fromString("0000fec7-0000-1000-8000-00805f9b34fb")
        const val ACCEPTED: Byte = 1
        const val LOW_BATTERY = 20
        const val SCAN_MS = 3000L
        const val UNLOCK_MS = 10000L
    }
}
