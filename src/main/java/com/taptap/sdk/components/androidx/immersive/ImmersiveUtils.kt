/*
 * Makes a window draw edge to edge with its system bars hidden. On API 28 and up it lets content
 * extend into the short-edge display cutout. On API 30 and up it hides the status and navigation
 * bars through the insets controller. Below 30 it falls back to transparent bar colors and legacy
 * system UI flags for sticky immersive mode.
 */
package com.taptap.sdk.components.androidx.immersive

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object ImmersiveUtils {
    fun applyImmersiveSettgings(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Changing the LayoutParams object alone does nothing; assigning it back to
            // window.attributes is what makes the window apply the new cutout mode.
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Disable default fits system windows.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            // Hide the system bars; they come back transiently on swipe.
            WindowCompat.getInsetsController(window, window.decorView)?.let { windowInsetsController ->
                windowInsetsController.hide(WindowInsetsCompat.Type.statusBars())
                windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())
                windowInsetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // This branch also runs on API 28 and 29, which have already had their cutout mode set
            // above.
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT
            // The LAYOUT_ flags lay content out under the bars, HIDE_NAVIGATION and FULLSCREEN
            // hide them, and IMMERSIVE_STICKY makes a swipe show them only briefly without
            // clearing these flags.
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
