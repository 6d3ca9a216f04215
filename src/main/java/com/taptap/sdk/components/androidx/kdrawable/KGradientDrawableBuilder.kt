/*
 * Exposes a GradientDrawable's settings as properties and nested builder blocks. Every setter and
 * block writes straight into target, so the drawable is already configured as the block runs. The
 * corners, gradient, size and stroke blocks each get their own builder over that same target, and
 * build simply returns this builder.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.corners.KCorners
import com.taptap.sdk.components.androidx.kdrawable.corners.KCornersBuilder
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError
import com.taptap.sdk.components.androidx.kdrawable.gradient.KGradient
import com.taptap.sdk.components.androidx.kdrawable.gradient.KGradientBuilder
import com.taptap.sdk.components.androidx.kdrawable.shape.KShape
import com.taptap.sdk.components.androidx.kdrawable.size.KSize
import com.taptap.sdk.components.androidx.kdrawable.size.KSizeBuilder
import com.taptap.sdk.components.androidx.kdrawable.stroke.KStroke
import com.taptap.sdk.components.androidx.kdrawable.stroke.KStrokeBuilder
import com.taptap.sdk.components.androidx.kdrawable.utils.VersionUtil

class KGradientDrawableBuilder(
    override val target: GradientDrawable
) : KGradientDrawable {

    override fun corners(block: KCornersBuilder.() -> Unit): KCorners {
        return KCornersBuilder(target).apply(block).build()
    }

    /**
     * When VersionUtil.isAtLeastN is false, the getter returns NaN instead of reading target, so
     * callers must test with isNaN rather than comparing values.
     */
    override var cornerRadius: Float
        get() = if (VersionUtil.isAtLeastN()) {
            target.cornerRadius
        } else Float.NaN
        set(value) {
            target.cornerRadius = value
        }
    /**
     * Setting size makes the drawable a square, for example 48 becomes 48 by 48. The getter
     * reports only the intrinsic width.
     */
    override var size: Int
        get() = target.intrinsicWidth
        set(value) {
            target.setSize(value, value)
        }
    /**
     * Write-only: the setter fills target with a solid color, and any read throws NoGetterError.
     */
    @get:Throws(NoGetterError::class)
    override var solidColor: Int
        get() = throw NoGetterError()
        set(value) {
            target.setColor(value)
        }
    /**
     * The getter returns the last KShape assigned here, starting at Rectangle, not a value read
     * back from target. target is updated before the field is stored.
     */
    override var shape: KShape = KShape.Rectangle
        set(value) {
            target.shape = value.raw
            field = value
        }

    override fun gradient(block: KGradientBuilder.() -> Unit): KGradient {
        return KGradientBuilder(target).apply(block).build()
    }

    override fun size(block: KSizeBuilder.() -> Unit): KSize {
        return KSizeBuilder(target).apply(block).build()
    }

    override fun stroke(block: KStrokeBuilder.() -> Unit): KStroke {
        return KStrokeBuilder(target).apply(block).build()
    }

    fun build(): KGradientDrawable {
        return this
    }
}
