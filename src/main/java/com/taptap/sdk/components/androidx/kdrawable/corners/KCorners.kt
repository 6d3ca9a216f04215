package com.taptap.sdk.components.androidx.kdrawable.corners

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

/**
 * Per-corner radii of the target GradientDrawable, in pixels. Write-only: reading throws
 * NoGetterError.
 */
@DrawableDslMarker
interface KCorners {
    @get:Throws(NoGetterError::class)
    var topLeft: Float
    @get:Throws(NoGetterError::class)
    var topRight: Float
    @get:Throws(NoGetterError::class)
    var bottomRight: Float
    @get:Throws(NoGetterError::class)
    var bottomLeft: Float
}
