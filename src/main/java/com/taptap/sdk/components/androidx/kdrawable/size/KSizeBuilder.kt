/*
 * Sets the intrinsic size of a GradientDrawable one dimension at a time; build returns the builder
 * itself.
 */
package com.taptap.sdk.components.androidx.kdrawable.size

import android.graphics.drawable.GradientDrawable

class KSizeBuilder(
    private val target: GradientDrawable
) : KSize {

    /**
     * Each setter keeps the other dimension the target already has.
     */
    override var width: Int
        get() = target.intrinsicWidth
        set(value) {
            // For example, width = 100 on a drawable sized -1 by 50 gives 100 by 50.
            target.setSize(value, target.intrinsicHeight)
        }

    override var height: Int
        get() = target.intrinsicHeight
        set(value) {
            target.setSize(target.intrinsicWidth, value)
        }

    fun build(): KSize {
        return this
    }
}
