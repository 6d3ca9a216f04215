/*
 * Writes gradient settings straight into the wrapped GradientDrawable as each property is
 * assigned. build returns the same builder, and every getter throws NoGetterError because no value
 * is kept.
 */
package com.taptap.sdk.components.androidx.kdrawable.gradient

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

class KGradientBuilder(
    private val target: GradientDrawable
) : KGradient {

    @get:Throws(NoGetterError::class)
    override var colors: IntArray
        get() = throw NoGetterError()
        set(value) {
            target.colors = value
        }

    @get:Throws(NoGetterError::class)
    override var orientation: KGradientDrawable.Orientation
        get() = throw NoGetterError()
        set(value) {
            // The wrapper enum carries the platform orientation in value, which is what the
            // drawable takes.
            target.orientation = value.value
        }

    @get:Throws(NoGetterError::class)
    override var type: KGradientDrawable.Type
        get() = throw NoGetterError()
        set(value) {
            target.gradientType = value.value
        }

    @get:Throws(NoGetterError::class)
    override var radius: Float
        get() = throw NoGetterError()
        set(value) {
            // The drawable uses this radius only for a radial gradient.
            target.gradientRadius = value
        }

    fun build(): KGradient {
        return this
    }
}
