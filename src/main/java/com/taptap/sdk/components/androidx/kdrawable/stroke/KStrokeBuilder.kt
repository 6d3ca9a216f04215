package com.taptap.sdk.components.androidx.kdrawable.stroke

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

class KStrokeBuilder(
    private val target: GradientDrawable
) : KStroke {

    // The platform sets a stroke only as a whole, so the parts written so far are kept here and
    // every setter writes both of them.
    private var strokeWidth = 0
    private var strokeColor = 0

    private fun writeStroke() {
        target.setStroke(strokeWidth, strokeColor)
    }

    @get:Throws(NoGetterError::class)
    override var width: Int
        get() = throw NoGetterError()
        set(value) {
            strokeWidth = value
            writeStroke()
        }

    @get:Throws(NoGetterError::class)
    override var color: Int
        get() = throw NoGetterError()
        set(value) {
            strokeColor = value
            writeStroke()
        }

    fun build(): KStroke {
        return this
    }
}
