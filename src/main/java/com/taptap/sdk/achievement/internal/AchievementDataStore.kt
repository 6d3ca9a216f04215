package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/** A stored upload: an unlock (steps 0) or one increment call's steps. */
@Serializable
data class AchievementLocalData(val achievementId: String, val steps: Int = 0)

/**
 * Uploads waiting for the server, one SharedPreferences file per kind: storage key to the JSON of
 * an AchievementLocalData.
 */
object AchievementDataStore {
    private const val UNLOCK = "tap_achievement_unlock"
    private const val INCREMENT = "tap_achievement_increment"

    private fun prefs(name: String) = TapTapKit.context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun read(name: String): JSONObject? = prefs(name).all.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }

    private fun write(name: String, key: String, data: AchievementLocalData) =
        prefs(name).edit().putString(key, TapJson.json.encodeToString(data)).commit()

    @Synchronized
    fun getLocalUnlockData(): JSONObject? = read(UNLOCK)

    @Synchronized
    fun getLocalIncrementData(): JSONObject? = read(INCREMENT)

    @Synchronized
    fun saveUnlockData(achievementId: String, key: String) = write(UNLOCK, key, AchievementLocalData(achievementId))

    @Synchronized
    fun saveIncrementData(achievementId: String, step: Int, key: String) =
        write(INCREMENT, key, AchievementLocalData(achievementId, step))

    @Synchronized
    fun removeUnlockData(key: String) = prefs(UNLOCK).edit().remove(key).commit()

    @Synchronized
    fun removeIncrementData(key: String) = prefs(INCREMENT).edit().remove(key).commit()
}

/** No response (code 0 or less), a timeout, 429 and 5xx keep the stored entry; other 4xx drop it. */
internal fun isRetryableAchievementUpload(exception: TapNetworkException): Boolean {
    val code = exception.err.code
    return code <= 0 || code == 408 || code == 429 || code >= 500
}
