/*
 * Checks the drawable DSL in two ways. First, shapeDrawable must build a GradientDrawable whose
 * shape, per-corner radii, stroke, intrinsic size and solid colour come from the block's settings.
 * Second, stateListDrawable must return a drawable whose current child follows the state set on
 * it. Stroke width and colour are read through Robolectric's shadow, since GradientDrawable offers
 * no public getters for them.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.StateSet
import com.taptap.sdk.components.androidx.kdrawable.shape.KShape
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DrawableDslTest {

    @Test
    fun shapeDrawableWritesCornersStrokeAndColourToItsGradientDrawable() {
        val drawable = shapeDrawable {
            shape = KShape.Oval
            cornerRadius = 4f
            corners { topLeft = 12f }
            stroke {
                width = 3
                color = Color.RED
            }
            size { width = 40; height = 20 }
            solidColor = Color.BLUE
        } as GradientDrawable

        assertEquals(GradientDrawable.OVAL, drawable.shape)
        // The corner set in the block replaces one corner; the others keep cornerRadius.
        assertArrayEquals(floatArrayOf(12f, 12f, 4f, 4f, 4f, 4f, 4f, 4f), drawable.cornerRadii, 0f)
        assertEquals(3, shadowOf(drawable).strokeWidth)
        assertEquals(Color.RED, shadowOf(drawable).strokeColor)
        assertEquals(40, drawable.intrinsicWidth)
        assertEquals(20, drawable.intrinsicHeight)
        assertEquals(Color.BLUE, drawable.color!!.defaultColor)
    }

    @Test
    fun stateListDrawableAnswersPressedOrDefault() {
        val pressed = ColorDrawable(Color.RED)
        val normal = ColorDrawable(Color.GRAY)
        val drawable = stateListDrawable {
            pressedState { pressed }
            defaultState { normal }
        }

        drawable.state = intArrayOf(android.R.attr.state_pressed)
        assertSame(pressed, drawable.current)
        // With no state set, the pressed entry cannot match, so current falls to the drawable
        // given by defaultState.
        drawable.state = StateSet.NOTHING
        assertSame(normal, drawable.current)
    }
}
