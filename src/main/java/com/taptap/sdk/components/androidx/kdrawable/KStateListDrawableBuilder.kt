/*
 * Fills a StateListDrawable through named helpers. Each helper passes a preset state array from
 * KDrawableStates to addState. StateListDrawable uses the first entry that matches, in insertion
 * order, so the wildcard added by defaultState should come last or it will shadow every state
 * added after it.
 */
package com.taptap.sdk.components.androidx.kdrawable

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet

import com.taptap.sdk.components.androidx.kdrawable.error.NoGetterError

class KStateListDrawableBuilder(
    override val target: StateListDrawable
) : KStateListDrawable {

    /**
     * creator runs immediately, exactly once per call, and its drawable is appended as a new
     * entry.
     */
    override fun addState(stateSet: IntArray, creator: () -> Drawable) {
        target.addState(stateSet, creator())
    }

    /**
     * Write-only, like solidColor. The Long is narrowed with toInt, so values outside the Int
     * range wrap around.
     */
    @get:Throws(NoGetterError::class)
    override var exitFadeDuration: Long
        get() = throw NoGetterError()
        set(value) {
            target.setExitFadeDuration(value.toInt())
        }

    override fun checkedState(creator: () -> Drawable) =
        addState(KDrawableStates.Checked.value, creator)

    /**
     * WILD_CARD matches every state set.
     */
    override fun defaultState(creator: () -> Drawable) =
        addState(StateSet.WILD_CARD, creator)

    override fun disabledState(creator: () -> Drawable) =
        addState(KDrawableStates.Disabled.value, creator)

    override fun enableState(creator: () -> Drawable) =
        addState(KDrawableStates.Enabled.value, creator)

    override fun pressedState(creator: () -> Drawable) =
        addState(KDrawableStates.Pressed.value, creator)

    override fun selectedState(creator: () -> Drawable) =
        addState(KDrawableStates.Selected.value, creator)

    override fun uncheckedState(creator: () -> Drawable) =
        addState(KDrawableStates.UnChecked.value, creator)

    override fun unpressedState(creator: () -> Drawable) =
        addState(KDrawableStates.UnPressed.value, creator)

    override fun unselectedState(creator: () -> Drawable) =
        addState(KDrawableStates.UnSelected.value, creator)

    fun build(): KStateListDrawable {
        return this
    }
}
