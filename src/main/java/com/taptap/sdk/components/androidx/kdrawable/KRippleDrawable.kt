package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.Drawable

interface KRippleDrawable {
    /**
     * The RippleDrawable the builder made.
     */
    val target: Drawable
}
