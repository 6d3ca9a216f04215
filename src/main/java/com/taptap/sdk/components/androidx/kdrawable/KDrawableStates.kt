package com.taptap.sdk.components.androidx.kdrawable

/**
 * State sets for StateListDrawable.addState. A negative attribute matches when the state is off.
 */
enum class KDrawableStates(val value: IntArray) {
    Checked(intArrayOf(android.R.attr.state_checked)),
    UnChecked(intArrayOf(-android.R.attr.state_checked)),
    Enabled(intArrayOf(android.R.attr.state_enabled)),
    Disabled(intArrayOf(-android.R.attr.state_enabled)),
    Pressed(intArrayOf(android.R.attr.state_pressed)),
    UnPressed(intArrayOf(-android.R.attr.state_pressed)),
    Selected(intArrayOf(android.R.attr.state_selected)),
    UnSelected(intArrayOf(-android.R.attr.state_selected))
}
