/*
 * Holds one achievement's id, name, kind (normal or platinum) and current step count.
 */
package com.taptap.sdk.achievement

data class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType,
    val currentSteps: Int
)

enum class TapTapAchievementType { NORMAL, PLATINUM }
