package com.taptap.sdk.components.androidx.kdrawable.stroke

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

/**
 * Solid stroke of the target GradientDrawable, width in pixels. Write-only: reading throws
 * NoGetterError.
 */
@DrawableDslMarker
interface KStroke {
    @get:Throws(NoGetterError::class)
    var width: Int
    @get:Throws(NoGetterError::class)
    var color: Int
}
