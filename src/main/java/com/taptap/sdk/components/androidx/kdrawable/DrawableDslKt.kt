/*
 * Top-level entry points for building drawables. Each one wraps a fresh platform drawable in a
 * builder, runs the caller's block against it, and returns the builder's target.
 */
@file:JvmName("DrawableDslKt")

package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.StateListDrawable

import androidx.annotation.ColorInt

import androidx.core.graphics.drawable.DrawableCompat

/**
 * Copies through constantState and mutates the copy, so init cannot change other drawables that
 * share state with the receiver. It throws IllegalStateException when there is no constant state.
 */
fun Drawable._copy(init: Drawable.() -> Unit): Drawable =
    checkNotNull(constantState?.newDrawable()?.mutate()?.apply(init))

inline fun shapeDrawable(block: KGradientDrawableBuilder.() -> Unit): Drawable {
    return KGradientDrawableBuilder(GradientDrawable())
        .apply(block).build().target
}

inline fun stateListDrawable(block: KStateListDrawableBuilder.() -> Unit): Drawable {
    return KStateListDrawableBuilder(StateListDrawable())
        .apply(block).build().target
}

fun rippleDrawable(color: Int, content: Drawable, mask: Drawable? = null): Drawable {
    return KRippleDrawableBuilder(color, content, mask).build().target
}

fun layerDrawable(vararg layers: Drawable): Drawable {
    return LayerDrawable(layers)
}

/**
 * A null source returns null. Otherwise the tint goes on a mutated copy, so the source drawable
 * keeps its own look.
 */
fun tintDrawable(@ColorInt color: Int, source: Drawable?): Drawable? {
    return source?._copy {
        DrawableCompat.wrap(this)
    }?.also {
        DrawableCompat.setTint(it, color)
    }
}
