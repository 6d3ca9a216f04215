/*
 * Writes the start, success and failure of an action to the info log, tagged with the session id
 * and the achievement id, which prints as null when none is given.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.TapLogger

/** The module's event tracking: each event goes to the log. */
object AchievementTracker {
    private const val TAG = "AchievementTracker"

    fun trackStart(action: String, sessionId: String, achievementId: String? = null) =
        TapLogger.logi(TAG, "start $action session=$sessionId id=$achievementId")

    fun trackSuccess(action: String, sessionId: String, achievementId: String? = null) =
        TapLogger.logi(TAG, "success $action session=$sessionId id=$achievementId")

    /**
     * Failures go to the info log too, with their code and message.
     */
    fun trackFail(action: String, sessionId: String, achievementId: String?, code: Int, msg: String?) =
        TapLogger.logi(TAG, "fail $action session=$sessionId id=$achievementId code=$code msg=$msg")
}
