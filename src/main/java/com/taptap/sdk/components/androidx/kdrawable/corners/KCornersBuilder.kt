package com.taptap.sdk.components.androidx.kdrawable.corners

import android.graphics.drawable.GradientDrawable

import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError
import com.taptap.sdk.components.androidx.kdrawable.utils.VersionUtil

class KCornersBuilder(
    private val target: GradientDrawable
) : KCorners {

    /**
     * Starts from the radii the target already has where the platform can read them (API 24),
     * so setting one corner keeps the others. Below that every corner starts at 0.
     */
    private val radii: FloatArray = if (VersionUtil.isAtLeastN()) {
        target.cornerRadii ?: FloatArray(8) { target.cornerRadius }
    } else FloatArray(8)

    // setCornerRadii keeps the array it is given, so each write hands over a copy.
    private fun setCorner(index: Int, value: Float) {
        radii[index * 2] = value
        radii[index * 2 + 1] = value
        target.cornerRadii = radii.copyOf()
    }

    @get:Throws(NoGetterError::class)
    override var topLeft: Float
        get() = throw NoGetterError()
        set(value) = setCorner(0, value)

    @get:Throws(NoGetterError::class)
    override var topRight: Float
        get() = throw NoGetterError()
        set(value) = setCorner(1, value)

    @get:Throws(NoGetterError::class)
    override var bottomRight: Float
        get() = throw NoGetterError()
        set(value) = setCorner(2, value)

    @get:Throws(NoGetterError::class)
    override var bottomLeft: Float
        get() = throw NoGetterError()
        set(value) = setCorner(3, value)

    fun build(): KCorners {
        return this
    }
}
