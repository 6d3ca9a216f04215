package com.taptap.sdk.components.androidx.kdrawable.utils

import android.os.Build

object VersionUtil {
    /**
     * True on API 24 (N) and above.
     */
    fun isAtLeastN(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
}
