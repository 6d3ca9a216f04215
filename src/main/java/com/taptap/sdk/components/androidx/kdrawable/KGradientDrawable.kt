package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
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

/**
 * Write-through view of a GradientDrawable. Setters change [target] directly; there is no separate
 * build step.
 */
@DrawableDslMarker
interface KGradientDrawable {

    /**
     * Each constant maps one-to-one to the GradientDrawable.Orientation of the same name, exposed
     * through [value].
     */
    enum class Orientation {
        /**
         * draw the gradient from the top to the bottom
         */
        TOP_BOTTOM {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.TOP_BOTTOM
                }
        },
        /**
         * draw the gradient from the top right to the bottom left
         */
        TR_BL {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.TR_BL
                }
        },
        /**
         * draw the gradient from the right to the left
         */
        RIGHT_LEFT {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.RIGHT_LEFT
                }
        },
        /**
         * draw the gradient from the bottom right to the top left
         */
        BR_TL {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.BR_TL
                }
        },
        /**
         * draw the gradient from the bottom to the top
         */
        BOTTOM_TOP {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.BOTTOM_TOP
                }
        },
        /**
         * draw the gradient from the bottom left to the top right
         */
        BL_TR {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.BL_TR
                }
        },
        /**
         * draw the gradient from the left to the right
         */
        LEFT_RIGHT {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.LEFT_RIGHT
                }
        },
        /**
         * draw the gradient from the top left to the bottom right
         */
        TL_BR {
            override val value: GradientDrawable.Orientation
                get() {
                    return GradientDrawable.Orientation.TL_BR
                }
        };

        abstract val value: GradientDrawable.Orientation
    }

    /**
     * The platform getter exists only from API 24. Below that, implementations may return NaN.
     */
    var cornerRadius: Float

    /**
     * A single value sets width and height alike, so the drawable is always square through this
     * property.
     */
    var size: Int

    fun size(block: KSizeBuilder.() -> Unit): KSize

    /**
     * Write-only. Reading it throws NoGetterError.
     */
    @get:Throws(NoGetterError::class)
    var solidColor: Int

    /**
     * the shape of the GradientDrawable, default to [KShape.Rectangle]
     */
    var shape: KShape
    /**
     * Each sub-builder works on the same [target], so calls made inside the block change this
     * drawable at once.
     */
    fun corners(block: KCornersBuilder.() -> Unit): KCorners
    fun gradient(block: KGradientBuilder.() -> Unit): KGradient
    fun stroke(block: KStrokeBuilder.() -> Unit): KStroke

    /**
     * The drawable every setter writes to. Returned to callers as the finished result.
     */
    val target: GradientDrawable

    /**
     * Maps to the GradientDrawable int constants. For example, LINEAR_GRADIENT.value equals
     * GradientDrawable.LINEAR_GRADIENT.
     */
    enum class Type {
        /**
         * a linear gradient that change a color per row or a column
         */
        LINEAR_GRADIENT {
            override val value: Int
                get() {
                    return GradientDrawable.LINEAR_GRADIENT
                }
        },
        /**
         * a radial gradient that change a color per radius
         */
        RADIAL_GRADIENT {
            override val value: Int
                get() {
                    return GradientDrawable.RADIAL_GRADIENT
                }
        },
        /**
         * a sweep gradient that change a color per degree
         */
        SWEEP_GRADIENT {
            override val value: Int
                get() {
                    return GradientDrawable.SWEEP_GRADIENT
                }
        };

        abstract val value: Int
    }
}
