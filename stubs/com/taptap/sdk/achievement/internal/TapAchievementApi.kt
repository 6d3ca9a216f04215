// Stand-in for the achievement server and its HTTP calls (outside code): keeps each signed-in
// account's steps per achievement in memory. An unlock completes an achievement; increments add up
// towards the total each known id needs. Offline, no answer comes (code 0); without an account the
// request is denied (401); an unknown id is not found (404).
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.common.network.throwable.ApiError
import com.taptap.sdk.common.network.throwable.NetworkError
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.login.TapTapLogin

object TapAchievementApi {
    /** Steps each known achievement needs: the game's achievements unlock at once. */
    val totalSteps: MutableMap<String, Int> = listOf(
        "TowerBoss10", "TowerBoss20", "TowerBoss30", "TowerBoss40", "TowerBoss50", "TowerBoss60",
        "TowerRelics59", "TowerPrincessRescue", "TowerPickaxeShortcut", "TowerHardClear",
        "TowerTutorialComplete", "TowerDragon2", "TowerOctopus31", "TowerRevival58",
        "TowerHardClearHp", "TowerHardClearAtk"
    ).associateWith { 1 }.toMutableMap()

    private val steps = HashMap<String, Int>()

    fun unlockAchievement(achievementId: String, callback: TapTapCallback<AchievementResponse>) =
        answer(achievementId, null, callback)

    fun incrementSteps(achievementId: String, steps: Int, callback: TapTapCallback<AchievementResponse>) =
        answer(achievementId, steps, callback)

    /** [add] null unlocks. */
    private fun answer(achievementId: String, add: Int?, callback: TapTapCallback<AchievementResponse>) {
        val result = synchronized(this) {
            val account = TapTapLogin.getCurrentTapAccount()
            val total = totalSteps[achievementId]
            when {
                !NetworkUtil.isNetworkAvailable(TapTapKit.context) -> failure(0, "no response", "network_unavailable")
                account?.sdkToken == null -> failure(401, "unauthorized", "access_denied")
                total == null -> failure(404, "achievement $achievementId not found", "not_found")
                else -> {
                    val key = "${account.openId}/$achievementId"
                    val before = steps[key] ?: 0
                    val after = if (add == null) total else minOf(total, before + add)
                    steps[key] = after
                    AchievementResponse(AchievementInfo(achievementId, achievementId, after, before < total && after >= total))
                }
            }
        }
        if (result is AchievementResponse) callback.onSuccess(result) else callback.onFail(result as TapNetworkException)
    }

    private fun failure(code: Int, msg: String, apiErr: String) = TapNetworkException(NetworkError(code, msg, ApiError(apiErr)))
}
