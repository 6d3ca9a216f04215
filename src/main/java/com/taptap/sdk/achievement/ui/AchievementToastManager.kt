package com.taptap.sdk.achievement.ui

import android.widget.Toast
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.kit.internal.TapTapKit

object AchievementToastManager {
    /** Called on the main thread; shows nothing while toasts are switched off. */
    fun showToast(achievementInfo: AchievementInfo) {
        if (!TapAchievementInternal.isToastEnable) return
        Toast.makeText(TapTapKit.context, "成就达成：${achievementInfo.name}", Toast.LENGTH_SHORT).show()
    }
}
