package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * 校验是否允许执行操作的条件，包含初始化、登录、区域
 */
internal fun checkActionValid(achievementId: String = ""): Boolean {
    // Checks run in order init, region, login. The first failure reports its code (80000, 80001 or
    // 80002) and returns, so one call sends at most one error.
    if (!checkInit()) {
        logInfo("checkActionValid fail, need initialize first")
        TapAchievementInternal.notifyAchievementError(
            achievementId,
            80000,
            "Currently not initialized, please initialize first."
        )
        return false
    }
    if (!checkRegion()) {
        logInfo("checkActionValid fail, region not supported")
        TapAchievementInternal.notifyAchievementError(
            achievementId,
            80001,
            "Current RegionType not supported, only support TapTapRegionType.CN"
        )
        return false
    }
    if (!checkLogin()) {
        logInfo("checkActionValid fail, need login first")
        TapAchievementInternal.notifyAchievementError(
            achievementId,
            80002,
            "Currently not logged in, please login first."
        )
        return false
    }
    return true
}

/**
 * 检查是否已初始化
 */
internal fun checkInit(): Boolean {
    return TapAchievementInternal.isInitialized()
}

/**
 * 检查是否已登录
 */
internal fun checkLogin(): Boolean {
    val loginService = ServiceManager.getService(LoginService::class.java)
    // A missing login service, no current account or a null token all count as not logged in.
    val sdkToken = loginService?.currentTapAccount?.sdkToken
    return sdkToken != null
}

/**
 * 检查region是否国内
 */
internal fun checkRegion(): Boolean {
    // Only RegionType.CN passes. Any other region fails with 80001.
    return TapAchievementInternal.getRegionType() == RegionType.CN
}

/**
 * 检查网络是否可用
 */
internal fun isNetworkAvailable(): Boolean {
    return NetworkUtil.isNetworkAvailable(TapTapKit.getContext())
}

internal fun testToast(achievementInfo: AchievementInfo) {
    AchievementToastManager.showToast(achievementInfo)
}
