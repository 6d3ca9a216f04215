package com.taptap.sdk.components.androidx.kdrawable.stroke

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

/**
 * Stroke of the target GradientDrawable: width and dashes in pixels, a dash width of 0 draws a
 * solid line. Write-only: reading throws NoGetterError.
 */
@DrawableDslMarker
interface KStroke {
    @get:Throws(NoGetterError::class)
    var width: Int
    @get:Throws(NoGetterError::class)
    var color: Int
    @get:Throws(NoGetterError::class)
    var dashWidth: Float
    @get:Throws(NoGetterError::class)
    var dashGap: Float
}
