package com.taptap.sdk.achievement.bean

import kotlinx.serialization.Serializable

/** Server reply to an unlock or an increment. */
@Serializable
data class AchievementResponse(
    val achievement: AchievementInfo,
    val platinumAchievement: AchievementInfo? = null
)

@Serializable
data class AchievementInfo(
    val id: String,
    val name: String,
    val currentSteps: Int,
    val newlyUnlocked: Boolean
)
