package com.taptap.sdk.components.androidx.kdrawable.shape

import android.graphics.drawable.GradientDrawable

/**
 * Each constant carries the GradientDrawable shape constant of the same name in [raw].
 */
enum class KShape(val raw: Int) {
    Rectangle(GradientDrawable.RECTANGLE),
    Oval(GradientDrawable.OVAL),
    Line(GradientDrawable.LINE),
    Ring(GradientDrawable.RING)
}
