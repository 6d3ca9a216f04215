/*
 * Exposes the achievement SDK to the native engine layer as static methods that take and return
 * JSON strings. Each entry point runs inside safeExecute, so an exception becomes a
 * {"success":false,...} response instead of crossing the bridge. registerCallback builds a
 * listener that turns SDK success and failure events into JSON and passes them to
 * TapAchievementUERouter.nativeOnAchievementEvent. The listener is kept in registeredCallback so
 * that it can be removed on re-registration and registered again before each increment or unlock.
 */
package com.taptap.sdk.achievement.internal.ue

import android.support.annotation.Keep
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject

@Keep
object TapAchievementUEBridge {
    
    private const val TAG = "TapAchievementUEBridge"
    /**
     * Holds the listener this bridge registered. It is null until registerCallback runs, and
     * increment and unlock read it.
     */
    private var registeredCallback: TapAchievementCallback? = null

    /**
     * 注册成就事件回调
     * 必须在 increment、unlock 前调用，否则收不到回调
     */
    @JvmStatic
    fun registerCallback(): String {
        return safeExecute("registerCallback") {
            // Removing the previous listener first means repeated registerCallback calls replace
            // the bridge's listener rather than adding another one.
            registeredCallback?.let { oldCallback ->
                TapTapAchievement.unregisterCallback(oldCallback)
            }

            val callback = object : TapAchievementCallback {
                override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
                    TapLogger.logi(TAG, "onAchievementSuccess: code=$code, result=$result")
                    // A null result still yields an empty object, so the "result" key is present
                    // in every success event.
                    val resultJson = if (result != null) {
                        JSONObject().apply {
                            put("achievementId", result.achievementId)
                            put("achievementName", result.achievementName)
                            put("achievementType", 
                                when (result.achievementType) {
                                    TapTapAchievementType.PLATINUM -> "PLATINUM"
                                    else -> "NORMAL"
                                }
                            )
                            put("currentSteps", result.currentSteps)
                        }
                    } else {
                        JSONObject()
                    }
                    val event = JSONObject().apply {
                        put("state", "success")
                        put("code", code)
                        put("result", resultJson)
                    }
                    // Success events carry state, code and result, while failure events carry
                    // state, achievementId, errorCode and errorMsg, so native code must branch on
                    // "state".
                    TapAchievementUERouter.nativeOnAchievementEvent(event.toString())
                }

                override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) {
                    TapLogger.logi(
                        TAG,
                        "onAchievementFailure: id=$achievementId, code=$errorCode, msg=$errorMessage"
                    )
                    val event = JSONObject().apply {
                        put("state", "failure")
                        put("achievementId", achievementId)
                        put("errorCode", errorCode)
                        put("errorMsg", errorMessage)
                    }
                    TapAchievementUERouter.nativeOnAchievementEvent(event.toString())
                }
            }
            registeredCallback = callback
            TapTapAchievement.registerCallback(callback)
            TapLogger.logi(TAG, "registerCallback: achievement callback registered")
            createSuccessResponse()
        }
    }

    /**
     * 自增解锁进度
     */
    @JvmStatic
    fun increment(paramsJson: String): String {
        return safeExecute("increment") {
            // Registers the stored listener again before the call; this does nothing when
            // registerCallback has not run.
            registeredCallback?.let { TapTapAchievement.registerCallback(it) }
            // An empty params string is parsed as {}, so the call uses achievementId "" and steps
            // 1. For example, {"achievementId":"a1"} gives id "a1" with steps 1.
            val json = JSONObject(paramsJson.ifEmpty { "{}" })
            val achievementId = json.optString("achievementId", "")
            val steps = json.optInt("steps", 1)
            TapLogger.logi(TAG, "increment: id=$achievementId, steps=$steps")
            TapTapAchievement.increment(achievementId, steps)
            createSuccessResponse()
        }
    }

    /**
     * 直接解锁成就
     */
    @JvmStatic
    fun unlock(paramsJson: String): String {
        return safeExecute("unlock") {
            registeredCallback?.let { TapTapAchievement.registerCallback(it) }
            // As in increment, empty params become {}, and a missing key unlocks achievementId "".
            val json = JSONObject(paramsJson.ifEmpty { "{}" })
            val achievementId = json.optString("achievementId", "")
            TapLogger.logi(TAG, "unlock: $achievementId")
            TapTapAchievement.unlock(achievementId)
            createSuccessResponse()
        }
    }

    /**
     * 显示内置成就列表
     */
    @JvmStatic
    fun showAchievements(): String {
        return safeExecute("showAchievements") {
            TapLogger.logi(TAG, "showAchievements")
            // The list is shown through runOnMain, and success is returned without waiting for it,
            // so the response does not confirm that the list opened.
            runOnMain { TapTapAchievement.showAchievements() }
            createSuccessResponse()
        }
    }

    /**
     * 设置是否显示成就达成 Toast
     */
    @JvmStatic
    fun setToastEnable(paramsJson: String): String {
        return safeExecute("setToastEnable") {
            // Unlike increment and unlock, empty params are not mapped to {}, so JSONObject throws
            // and the error response is returned. A missing enableToast key defaults to true.
            val json = JSONObject(paramsJson)
            val enable = json.optBoolean("enableToast", true)
            TapLogger.logi(TAG, "setToastEnable: $enable")
            TapTapAchievement.setToastEnable(enable)
            createSuccessResponse()
        }
    }

    /**
     * Catches Exception only, so Errors still propagate. The message is logged with its stack
     * trace and also returned in the error response.
     */
    private inline fun safeExecute(methodName: String, block: () -> String): String {
        return try {
            block()
        } catch (e: Exception) {
            TapLogger.loge(TAG, "$methodName error: ${e.message}", e)
            createErrorResponse("Error: ${e.message}")
        }
    }

    private fun createSuccessResponse(): String {
        return """{"success":true}"""
    }

    private fun createErrorResponse(message: String): String {
        // Quoted as a JSON string, so quotes, backslashes and line breaks cannot end it early. For
        // example, say "x" becomes "say \"x\"".
        val safeMessage = JSONObject.quote(message)
        return """{"success":false,"message":$safeMessage}"""
    }
}
