package com.taptap.sdk.components.androidx.immersive

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window

import androidx.core.view.g0_2
import androidx.core.view.j0_2

import com.luck.picture.lib.a_2

/**
 * Window-level immersive setup. The API level decides which path runs, and the two paths never
 * both run.
 */
object ImmersiveUtils {
    fun applyImmersiveSettgings(window: Window) {
        if (Build.VERSION.SDK_INT >= 28) {
            val lp = window.attributes
            a_2.a(lp, 1)
            // Changes to the attributes object take effect only when it is assigned back to the
            // window.
            window.attributes = lp
        }
        if (Build.VERSION.SDK_INT >= 30) {
            // Disable default fits system windows.
            g0_2.b(window, false)

            // Hide the system bars; they come back transiently on swipe.
            g0_2.a(window, window.decorView)?.let { windowInsetsController ->
                windowInsetsController.a(j0_2.m_2.c())
                windowInsetsController.a(j0_2.m_2.b())
                windowInsetsController.b(2)
            }
        } else {
            // Transparent bars let the content drawn under them by the layout flags below show
            // through.
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // LAYOUT_* flags let content extend behind the bars. IMMERSIVE_STICKY lets swiped-in
            // bars hide again on their own.
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
        }
    }
}
