/*
 * Receives engine requests as a JSON envelope with "method" and "params" and dispatches each one
 * to the matching TapAchievementUEBridge call, returning that call's JSON response as is.
 * RouteMethod maps the wire names to cases, and an unknown name yields an error response. Failures
 * to parse the envelope are caught here and reported in the same {"success":false,...} shape.
 * nativeOnAchievementEvent is the outbound path through which the bridge's events reach native
 * code.
 */
package com.taptap.sdk.achievement.internal.ue

import android.app.Activity
import android.support.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import org.json.JSONObject

/**
 * 成就组件 UE 路由器
 */
@Keep
object TapAchievementUERouter {
    
    private const val TAG = "TapAchievementUERouter"
    
    /**
     * 路由方法枚举
     */
    enum class RouteMethod(val methodName: String) {
        REGISTER_CALLBACK("registerCallback"),
        UNLOCK("unlock"),
        INCREMENT("increment"),
        SHOW_ACHIEVEMENTS("showAchievements"),
        SET_TOAST_ENABLE("setToastEnable");
        
        companion object {
            fun fromString(name: String): RouteMethod? {
                // Matching is exact and case-sensitive; any other string, including "", gives
                // null.
                return values().find { it.methodName == name }
            }
        }
    }
    
    /**
     * 路由请求到具体的方法
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String {
        return try {
            TapLogger.logi(TAG, "========================================")
            TapLogger.logi(TAG, "Routing request: $requestJson")
            
            // Malformed requestJson throws here and is handled by the catch below.
            val json = JSONObject(requestJson)
            // A missing key gives "", which matches no RouteMethod and falls to the unknown-method
            // branch.
            val methodName = json.optString("method")
            // Params is passed on as text. A missing key gives "", which increment and unlock
            // treat as {} but setToastEnable rejects.
            val paramsJson = json.optString("params", "")
            
            TapLogger.logi(TAG, "Method: $methodName, Params: $paramsJson")
            
            val result = when (RouteMethod.fromString(methodName)) {
                RouteMethod.REGISTER_CALLBACK -> 
                    TapAchievementUEBridge.registerCallback()
                
                RouteMethod.UNLOCK -> 
                    TapAchievementUEBridge.unlock(paramsJson)
                
                RouteMethod.INCREMENT -> 
                    TapAchievementUEBridge.increment(paramsJson)
                
                RouteMethod.SHOW_ACHIEVEMENTS -> 
                    TapAchievementUEBridge.showAchievements()
                
                RouteMethod.SET_TOAST_ENABLE -> 
                    TapAchievementUEBridge.setToastEnable(paramsJson)
                
                // The unknown name is quoted with JSONObject.quote so that the response stays
                // valid JSON.
                null -> {
                    TapLogger.loge(TAG, "Unknown method: $methodName")
                    """{"success":false,"message":${JSONObject.quote("Unknown method: $methodName")}}"""
                }
            }
            
            // This is logged even when the bridge returned success:false, because bridge errors
            // come back as strings, not exceptions.
            TapLogger.logi(TAG, "Route success: $methodName, result: $result")
            TapLogger.logi(TAG, "========================================")
            result
            
        } catch (e: Exception) {
            TapLogger.loge(TAG, "Route error: ${e.message}", e)
            TapLogger.logi(TAG, "========================================")
            // A null exception message is reported as "unknown". It is quoted as a JSON string, so
            // the response stays valid JSON.
            val safeMsg = JSONObject.quote(e.message ?: "unknown")
            """{"success":false,"message":$safeMsg}"""
        }
    }
    
    /**
     * 成就事件回调到 native 层
     */
    @JvmStatic
    external fun nativeOnAchievementEvent(resultJson: String)
}
