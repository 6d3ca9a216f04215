/*
 * Receives achievement outcomes: a code and optional result, or an error.
 */
package com.taptap.sdk.achievement

interface TapAchievementCallback {
    fun onAchievementSuccess(code: Int, result: TapTapAchievementResult? = null)

    fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String)
}
