/*
 * Thin wrappers over android.util.Log; the top-level helpers log under the fixed tag TapKit.
 */
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun logi(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun loge(tag: String, msg: String? = null, throwable: Throwable? = null) {
        // A null message is logged as empty text.
        Log.e(tag, msg ?: "", throwable)
    }
}

private const val TAG = "TapKit"

fun logInfo(msg: String) = TapLogger.logi(TAG, msg)

fun logError(msg: String, throwable: Throwable?) = TapLogger.loge(TAG, msg, throwable)
