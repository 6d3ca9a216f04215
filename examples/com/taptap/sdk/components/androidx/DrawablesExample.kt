/*
 * Exercises the drawable DSL and the immersive window helper under Robolectric and prints what
 * each result reports. A shape with stroke, size and per-corner radii and a two-colour gradient
 * are read back from the GradientDrawable each produces. A state list is checked for which child
 * it picks when pressed and when in no state. Ripple, layer and tint drawables are built from the
 * shape. The window's cutout mode, insets and bar behaviour are printed after the immersive
 * settings are applied.
 */
package com.taptap.sdk.components.androidx

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.util.StateSet
import android.view.WindowInsets
import com.taptap.sdk.components.androidx.immersive.ImmersiveUtils
import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable
import com.taptap.sdk.components.androidx.kdrawable.layerDrawable
import com.taptap.sdk.components.androidx.kdrawable.rippleDrawable
import com.taptap.sdk.components.androidx.kdrawable.shapeDrawable
import com.taptap.sdk.components.androidx.kdrawable.stateListDrawable
import com.taptap.sdk.components.androidx.kdrawable.tintDrawable
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Builds a few drawables with the DSL and makes an activity's window immersive. */
@RunWith(RobolectricTestRunner::class)
class DrawablesExample {

    @Test
    fun run() {
        val button = shapeDrawable {
            cornerRadius = 8f
            corners { bottomRight = 0f }
            stroke { width = 2; color = Color.DKGRAY }
            size { width = 120; height = 48 }
            solidColor = Color.WHITE
        } as GradientDrawable
        // %08X prints the ARGB colour as eight hex digits, so Color.WHITE shows as FFFFFFFF; the
        // stroke width is read through the Robolectric shadow, and cornerRadii holds an x and a y
        // value for each corner, eight floats.
        println("shape: radii=${button.cornerRadii!!.toList()} colour=#%08X stroke=%dpx size=%dx%d".format(
            button.color!!.defaultColor, shadowOf(button).strokeWidth, button.intrinsicWidth, button.intrinsicHeight))

        val banner = shapeDrawable {
            gradient {
                colors = intArrayOf(Color.RED, Color.BLUE)
                orientation = KGradientDrawable.Orientation.LEFT_RIGHT
            }
        } as GradientDrawable
        println("gradient: colours=${banner.colors!!.map { "#%08X".format(it) }} orientation=${banner.orientation}")

        val pressed = shapeDrawable { solidColor = Color.LTGRAY }
        val states = stateListDrawable {
            exitFadeDuration = 150
            pressedState { pressed }
            defaultState { button }
        }
        // Setting the state makes the list select a child; === checks for the very same object, so
        // the print shows which drawable the pressed state and the empty state chose.
        states.state = intArrayOf(android.R.attr.state_pressed)
        val whenPressed = states.current
        states.state = StateSet.NOTHING
        println("state list: pressed->${if (whenPressed === pressed) "pressed" else "other"}, " +
            "default->${if (states.current === button) "button" else "other"}")

        val ripple = rippleDrawable(Color.BLACK, button)
        val layers = layerDrawable(banner, button) as LayerDrawable
        val tinted = tintDrawable(Color.GREEN, button)
        println("ripple: ${ripple.javaClass.simpleName}; layers: ${layers.numberOfLayers}; " +
            "tinted copy: ${tinted?.javaClass?.simpleName} (new instance: ${tinted !== button})")

        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        ImmersiveUtils.applyImmersiveSettgings(window)
        // Runs the queued main-looper work before rootWindowInsets is read, and the !! on
        // insetsController throws if the window has none.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val insets = window.decorView.rootWindowInsets
        println("immersive: cutoutMode=${window.attributes.layoutInDisplayCutoutMode} " +
            "decorFits=${window.decorFitsSystemWindows()} " +
            "statusBars=${insets.isVisible(WindowInsets.Type.statusBars())} " +
            "navigationBars=${insets.isVisible(WindowInsets.Type.navigationBars())} " +
            "behavior=${window.insetsController!!.systemBarsBehavior}")
    }
}
