/*
 * Helpers for random session ids, for checking whether the client app is installed, and for
 * posting toasts to the main thread.
 */
package com.taptap.sdk.kit.internal.extensions

import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID

/** The client app's package. */
const val tapPkgName = "com.taptap"

fun generateSessionId(): String = UUID.randomUUID().toString()

/**
 * getPackageInfo throws NameNotFoundException when the package is absent, and that is taken as not
 * installed.
 */
fun isTapInstalled(): Boolean = try {
    TapTapKit.context.packageManager.getPackageInfo(tapPkgName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun showToast(msg: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(TapTapKit.context, msg, Toast.LENGTH_SHORT).show() }
}
