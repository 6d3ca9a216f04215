/*
 * Builds the RippleDrawable once, in the constructor, using a single-color ColorStateList and the
 * given content and optional mask. build returns the builder, which exposes the ripple as target.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable

import androidx.annotation.ColorInt

class KRippleDrawableBuilder(
    @ColorInt color: Int, content: Drawable, mask: Drawable?
): KRippleDrawable {
    override val target: Drawable
    init {
        target = RippleDrawable(ColorStateList.valueOf(color), content, mask)
    }

    fun build(): KRippleDrawable {
        return this
    }
}
