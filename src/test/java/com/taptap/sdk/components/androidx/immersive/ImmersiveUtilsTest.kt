/*
 * Checks under Robolectric that one call to ImmersiveUtils.applyImmersiveSettgings on a freshly
 * set-up activity window does four things: the window draws into the display cutout's short edges,
 * the decor stops fitting system windows, both status and navigation bars are hidden, and the bars
 * come back only transiently on a swipe.
 */
package com.taptap.sdk.components.androidx.immersive

import android.app.Activity
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImmersiveUtilsTest {

    @Test
    fun hidesBothBarsAndSetsCutoutModeOnSdk35() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window

        ImmersiveUtils.applyImmersiveSettgings(window)
        // Runs any work the call posted to the main looper before the window state is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            window.attributes.layoutInDisplayCutoutMode
        )
        assertFalse(window.decorFitsSystemWindows())
        val insets = window.decorView.rootWindowInsets
        assertFalse(insets.isVisible(WindowInsets.Type.statusBars()))
        assertFalse(insets.isVisible(WindowInsets.Type.navigationBars()))
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            window.insetsController!!.systemBarsBehavior
        )
    }
}
