package com.taptap.sdk.components.androidx.kdrawable.size

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker

/**
 * Intrinsic size of the target GradientDrawable, in pixels; -1 means none.
 */
@DrawableDslMarker
interface KSize {
    var width: Int
    var height: Int
}
