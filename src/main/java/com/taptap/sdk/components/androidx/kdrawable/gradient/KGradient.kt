package com.taptap.sdk.components.androidx.kdrawable.gradient

import com.taptap.sdk.components.androidx.kdrawable.KGradientDrawable
import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

/**
 * Gradient of the target GradientDrawable. Write-only: reading throws NoGetterError.
 */
@DrawableDslMarker
interface KGradient {
    @get:Throws(NoGetterError::class)
    var colors: IntArray
    @get:Throws(NoGetterError::class)
    var orientation: KGradientDrawable.Orientation
    @get:Throws(NoGetterError::class)
    var type: KGradientDrawable.Type

    /**
     * Radius of a radial gradient, in pixels.
     */
    @get:Throws(NoGetterError::class)
    var radius: Float
}
