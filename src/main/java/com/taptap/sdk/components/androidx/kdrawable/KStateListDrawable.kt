/*
 * Declares the state-list part of the drawable DSL, where each state method adds one entry for a
 * fixed state set. The order of calls matters, because StateListDrawable picks the first entry
 * whose set matches.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

import com.taptap.sdk.components.androidx.kdrawable.annotation.DrawableDslMarker
import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

/**
 * Write-through view of a StateListDrawable: each state call adds one entry to [target].
 */
@DrawableDslMarker
interface KStateListDrawable {
    val target: StateListDrawable

    /**
     * Adds an entry for any state set, such as a KDrawableStates value; a negative attribute
     * matches when that state is off.
     */
    fun addState(stateSet: IntArray, creator: () -> Drawable)

    /**
     * Write-only. Reading it throws NoGetterError.
     */
    @get:Throws(NoGetterError::class)
    var exitFadeDuration: Long

    fun checkedState(creator: () -> Drawable)
    fun defaultState(creator: () -> Drawable)
    fun disabledState(creator: () -> Drawable)
    fun enableState(creator: () -> Drawable)
    fun pressedState(creator: () -> Drawable)
    fun selectedState(creator: () -> Drawable)
    fun uncheckedState(creator: () -> Drawable)
    fun unpressedState(creator: () -> Drawable)
    fun unselectedState(creator: () -> Drawable)
}
