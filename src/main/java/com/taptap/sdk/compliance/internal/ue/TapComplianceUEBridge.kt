/*
 * Turns the engine's compliance calls into TapTapCompliance calls. For each call the JSON
 * parameter text is parsed, the call is made, and the reply is built from success() plus any value
 * that was queried.
 */
package com.taptap.sdk.compliance.internal.ue

import android.app.Activity
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import org.json.JSONObject

/**
 * The compliance calls of TapComplianceUERouter. Each answers {"success":true,...}; compliance
 * events go to the engine through nativeOnComplianceEvent, payment answers through the callback the
 * engine handed in as {"code":...,"payload":{...}}.
 */
internal object TapComplianceUEBridge {
    private const val TAG = "TapComplianceUEBridge"

    /**
     * Kept as one instance so that unregisterComplianceCallback removes the very object that
     * registerComplianceCallback added.
     */
    private val complianceCallback = TapTapCompliance.ComplianceCallback { code, payload ->
        TapLogger.logi(TAG, "onComplianceResult: code=$code")
        TapComplianceUERouter.nativeOnComplianceEvent(code, payload)
    }

    fun registerComplianceCallback(): String {
        TapTapCompliance.registerComplianceCallback(complianceCallback)
        return success().toString()
    }

    fun unregisterComplianceCallback(): String {
        TapTapCompliance.unregisterComplianceCallback(complianceCallback)
        return success().toString()
    }

    fun setShowSwitchAccount(params: String): String {
        // getBoolean throws JSONException when the key is missing or not a boolean, so a malformed
        // call throws instead of answering.
        TapTapCompliance.setShowSwitchAccount(JSONObject(params).getBoolean("showSwitchAccount"))
        return success().toString()
    }

    fun setUseAgeRange(params: String): String {
        TapTapCompliance.setUseAgeRange(JSONObject(params).getBoolean("useAgeRange"))
        return success().toString()
    }

    fun startup(activity: Activity, params: String): String {
        TapTapCompliance.startup(activity, JSONObject(params).getString("userId"))
        return success().toString()
    }

    fun exit(): String {
        TapTapCompliance.exit()
        return success().toString()
    }

    fun checkPaymentLimit(activity: Activity, params: String, callback: EngineBridgeCallback): String {
        // The success reply only means the check was started; its outcome reaches the engine later
        // through the callback.
        TapTapCompliance.checkPaymentLimit(activity, JSONObject(params).getLong("amount"), toEngine(callback))
        return success().toString()
    }

    fun submitPayment(params: String, callback: EngineBridgeCallback): String {
        TapTapCompliance.submitPayment(JSONObject(params).getLong("amount"), toEngine(callback))
        return success().toString()
    }

    /**
     * Queries answer synchronously, adding the value under its own key next to "success".
     */
    fun getAgeRange(): String = success().put("ageRange", TapTapCompliance.getAgeRange()).toString()

    fun getUserRemainTime(): String = success().put("remainTime", TapTapCompliance.getUserRemainTime()).toString()

    fun getCurrentAccessToken(): String =
        success().put("accessToken", TapTapCompliance.getCurrentAccessToken()).toString()

    /**
     * Wraps the engine callback anew for each call. The payload must be JSON object text, or the
     * JSONObject constructor throws inside the compliance callback.
     */
    private fun toEngine(callback: EngineBridgeCallback) = TapTapCompliance.ComplianceCallback { code, payload ->
        callback.onResult(JSONObject().put("code", code).put("payload", JSONObject(payload)).toString())
    }

    /**
     * Each reply starts from a fresh object, so keys added by put never carry over between
     * replies.
     */
    private fun success() = JSONObject().put("success", true)
}
