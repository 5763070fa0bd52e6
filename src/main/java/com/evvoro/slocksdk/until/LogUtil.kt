/*
 * Writes debug log lines; a null message is logged as the text null.
 */
package com.evvoro.slocksdk.until

import android.util.Log

object LogUtil {
    @JvmStatic
    fun debug(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }
}
