/*
 * Holds one electronic key record that Gson fills from JSON fields, and answers questions about
 * it: whether now is before its start or past its expiry, whether its type flags grant use, and
 * whether a phone's binding matches. Time checks parse the stored strings in the device's default
 * time zone, and a companion check screens device ids by prefix.
 */
package com.evvoro.slocksdk.model

import com.google.gson.annotations.SerializedName
import com.evvoro.slocksdk.until.LogUtil
import java.text.ParseException
import java.text.SimpleDateFormat

class DeviceKey {
    @SerializedName("device_id")
    var deviceId: String = ""

    @SerializedName("device_name")
    var deviceName: String = ""

    @SerializedName("type_code")
    var typeCode: String = ""

    @SerializedName("device_key")
    var deviceKey: String = ""

    @SerializedName("key_type")
    var keyType: String = ""

    @SerializedName("key_types")
    var keyTypes: String = ""

    @SerializedName("start_time")
    var startTime: String = ""

    @SerializedName("expire_time")
    var expireTime: String = ""

    @SerializedName("available")
    var available: Boolean = true

    @SerializedName("needBindImsi")
    var needBindImsi: Boolean = false

    @SerializedName("needBindPhone")
    var needBindPhone: Boolean = false

    @SerializedName("useNeedReceive")
    var useNeedReceive: Boolean = false

    @SerializedName("bindImsi")
    var bindImsi: String = ""

    @SerializedName("bindPhone")
    var bindPhone: String = ""

    @SerializedName("is_apply_need_approval")
    var isApplyNeedApproval: Int = 0

    @SerializedName("category")
    var category: String? = null

    @SerializedName("face_device")
    var faceDevice: String? = null

    fun isEKeyBeforeEffectTime(): Boolean {
        // Sentinel start time: the key has no start restriction
        if (startTime == "1111-01-01 00:00:00")
            return false

        // A fresh formatter per call; a malformed time string is logged and its ParseException
        // rethrown to the caller.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            // True only while the current instant is strictly earlier than the parsed start.
            return System.currentTimeMillis() < format.parse(startTime).time
        } catch (e: ParseException) {
            e.printStackTrace()
            LogUtil.debug("DeviceKey", Unit)
            throw e
        }

    }

    fun isEKeyAfterEffectTime(): Boolean {
        // Sentinel expire time: the key never expires
        if (expireTime == "9999-01-01 00:00:00")
            return false

        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        try {
            // An expiry equal to the current millisecond still counts as not expired.
            return format.parse(expireTime).time < System.currentTimeMillis()
        } catch (e: ParseException) {
            e.printStackTrace()
            LogUtil.debug("DeviceKey", Unit)
            throw e
        }

    }

    fun isEkeyHasUsePermission(): Boolean {
        // Reads the second character of keyTypes, so a string shorter than two characters throws
        // StringIndexOutOfBoundsException.
        return keyTypes[1] == '1'
    }

    fun isBindInfoMatch(phoneId: String, phoneImsi: String): Boolean {
        // Binding rules apply only when useNeedReceive is set; otherwise any phone matches, and
        // each required value must be exactly equal.
        if (useNeedReceive) {
            if (needBindImsi && bindImsi != phoneImsi) {
                return false
            }
            if (needBindPhone && bindPhone != phoneId) {
                return false
            }
        }
        return true
    }

    companion object {
        fun isValidEvvoroDevice(deviceId: String): Boolean {
            // Length is checked first, so "Sk12" fails despite its prefix; matching is
            // case-sensitive, so "slock1" also fails.
            if (deviceId.length < 6) {
                return false
            }
            return deviceId.startsWith("Slock", false)
                    || deviceId.startsWith("Sk", false)
        }
    }
}
