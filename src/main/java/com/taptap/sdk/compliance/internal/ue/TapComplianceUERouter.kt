/*
 * Dispatches a JSON-encoded call from the engine bridge to one of the TapComplianceUEBridge
 * operations and returns that operation's result string. route decodes the request into
 * RouteRequest, finds the RouteMethod by its method name, checks that constant's flags against the
 * supplied activity, params and callback, and then calls the matching bridge method. Every failure
 * on that path, including any thrown Exception, comes back as a JSON object with success false and
 * a message instead of propagating. nativeOnComplianceEvent is declared here as a native function
 * taking a code and a payload.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import android.support.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import org.json.JSONObject

/**
 * Unified router for Compliance SDK UE methods
 */
@Keep
internal object TapComplianceUERouter {
    private const val TAG = "TapComplianceUERouter"

    /**
     * Each constant pairs the name a caller sends with the preconditions route enforces before
     * dispatch. Constants marked isAsync are handed the callback, so route refuses them when no
     * callback is given.
     */
    enum class RouteMethod(
        val methodName: String,
        val requiresActivity: Boolean = false,
        val requiresParams: Boolean = false,
        val isAsync: Boolean = false
    ) {
        REGISTER_COMPLIANCE_CALLBACK("registerComplianceCallback"),
        UNREGISTER_COMPLIANCE_CALLBACK("unregisterComplianceCallback"),
        SET_SHOW_SWITCH_ACCOUNT("setShowSwitchAccount", requiresParams = true),
        SET_USE_AGE_RANGE("setUseAgeRange", requiresParams = true),
        STARTUP("startup", requiresActivity = true, requiresParams = true),
        EXIT("exit"),
        CHECK_PAYMENT_LIMIT("checkPaymentLimit", requiresActivity = true, requiresParams = true, isAsync = true),
        SUBMIT_PAYMENT("submitPayment", requiresParams = true, isAsync = true),
        GET_AGE_RANGE("getAgeRange"),
        GET_USER_REMAIN_TIME("getUserRemainTime"),
        GET_CURRENT_ACCESS_TOKEN("getCurrentAccessToken");

        companion object {
            /**
             * This is a linear, exact and case-sensitive match on methodName. An unknown or
             * differently cased name gives null, which route turns into an "Unknown method" error.
             */
            fun fromString(methodName: String): RouteMethod? =
                values().find { it.methodName == methodName }
        }
    }

    /**
     * 路由请求报文。
     */
    @Serializable
    data class RouteRequest(
        val method: String,
        val params: String? = null
    )

    /**
     * 路由入口，requestJson 为 JSON 字符串。
     */
    @JvmStatic
    fun route(activity: Activity?, requestJson: String, callback: EngineBridgeCallback?): String { return try {
        TapLogger.logi(TAG, "========================================")
        TapLogger.logi(TAG, "TapComplianceUERouter.route START")
        TapLogger.logi(TAG, "RequestJson: $requestJson")
        TapLogger.logi(TAG, "Callback: ${callback?.javaClass?.simpleName ?: "null"}")

        // An empty string and JSON that does not decode into RouteRequest both leave request null.
        // The method field is required, while params defaults to null when it is absent.
        val request: RouteRequest? = if (requestJson.isNotEmpty()) {
            try {
                val json = TapJson.json
                json.decodeFromString(json.serializersModule.serializer<RouteRequest>(), requestJson)
            } catch (e: Exception) {
                TapLogger.loge("TapJson", throwable = e)
                null
            }
        } else {
            null
        }
        if (request == null) {
            return createErrorResponse("Failed to parse route request")
        }

        val method = request.method
        val params = request.params
        TapLogger.logi(TAG, "Method: $method, Params: ${params?.take(200)}")

        // This return, like the other early returns, leaves route at once and skips the success
        // log.
        val routeMethod = RouteMethod.fromString(method)
            ?: return createErrorResponse("Unknown method: $method")

        // The checks run in this order, so the first one that fails decides the answer. For
        // example, startup with no activity and no params gives
        // {"success":false,"message":"Activity is required for startup"}.
        if (routeMethod.requiresActivity && activity == null) {
            return createErrorResponse("Activity is required for ${routeMethod.methodName}")
        }
        // isNullOrEmpty treats an empty params string the same as a missing params field.
        if (routeMethod.requiresParams && params.isNullOrEmpty()) {
            return createErrorResponse("Params is required for ${routeMethod.methodName}")
        }
        if (routeMethod.isAsync && callback == null) {
            return createErrorResponse("Callback is required for async method: ${routeMethod.methodName}")
        }

        // The when is exhaustive over RouteMethod, so adding a constant needs a branch here. The
        // !! operators depend on the flag checks above. A branch that uses a value its flags do
        // not require would throw, and that exception lands in the catch below.
        val result = when (routeMethod) {
            RouteMethod.REGISTER_COMPLIANCE_CALLBACK -> TapComplianceUEBridge.registerComplianceCallback()
            RouteMethod.UNREGISTER_COMPLIANCE_CALLBACK -> TapComplianceUEBridge.unregisterComplianceCallback()
            RouteMethod.SET_SHOW_SWITCH_ACCOUNT -> TapComplianceUEBridge.setShowSwitchAccount(params!!)
            RouteMethod.SET_USE_AGE_RANGE -> TapComplianceUEBridge.setUseAgeRange(params!!)
            RouteMethod.STARTUP -> TapComplianceUEBridge.startup(activity!!, params!!)
            RouteMethod.EXIT -> TapComplianceUEBridge.exit()
            RouteMethod.CHECK_PAYMENT_LIMIT -> TapComplianceUEBridge.checkPaymentLimit(activity!!, params!!, callback!!)
            RouteMethod.SUBMIT_PAYMENT -> TapComplianceUEBridge.submitPayment(params!!, callback!!)
            RouteMethod.GET_AGE_RANGE -> TapComplianceUEBridge.getAgeRange()
            RouteMethod.GET_USER_REMAIN_TIME -> TapComplianceUEBridge.getUserRemainTime()
            RouteMethod.GET_CURRENT_ACCESS_TOKEN -> TapComplianceUEBridge.getCurrentAccessToken()
        }

        // The access token result is kept out of the log
        val loggedResult = if (routeMethod == RouteMethod.GET_CURRENT_ACCESS_TOKEN) "***" else result
        TapLogger.logi(TAG, "Route success: ${routeMethod.methodName}, result: $loggedResult")
        TapLogger.logi(TAG, "========================================")
        result
    } catch (e: Exception) {
        // Any Exception thrown by a bridge call is turned into an error response here, so the
        // engine receives a string rather than an exception.
        TapLogger.loge(TAG, "Route error: ${e.message}", e)
        TapLogger.logi(TAG, "========================================")
        createErrorResponse("Route error: ${e.message}")
    } }

    @JvmStatic
    external fun nativeOnComplianceEvent(code: Int, payload: String)

    private fun createErrorResponse(message: String): String {
        // Quoted as a JSON string, so quotes, backslashes and line breaks stay inside it; a"b
        // becomes "a\"b".
        val escaped = JSONObject.quote(message)
        // The quoted message is inserted as it is, giving for example
        // {"success":false,"message":"Unknown method: foo"}.
        return "{\"success\":false,\"message\":$escaped}"
    }

    private fun createSuccessResponse(): String = "{\"success\":true}"
}
