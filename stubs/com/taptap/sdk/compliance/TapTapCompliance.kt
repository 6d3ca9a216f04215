// Stand-in for the compliance service (outside code): real-name age ranges, daily play time and
// payment limits for minors. It keeps an age range (the lower bound in years: 0, 8, 16 or 18; -1
// when unverified) and a daily play allowance per user, settable with setUserProfile (an unknown
// user is an adult with no limit), counts today's play and this month's payments, applies the
// payment limits for minors to the amounts asked about (in fen), and hands out only the access
// token of the sign-in stand-in's current account.
package com.taptap.sdk.compliance

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.taptap.sdk.login.TapTapLogin
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object TapTapCompliance {
    /** Events: play may start; today's time is used up; the age is unverified; no sign-in; exited. */
    const val PLAY_ALLOWED = 0
    const val TIME_EXHAUSTED = 1
    const val REAL_NAME_REQUIRED = 2
    const val NOT_SIGNED_IN = 3
    const val EXITED = 4

    /** Payment answers. */
    const val PAYMENT_ALLOWED = 0
    const val PAYMENT_REFUSED = 1

    fun interface ComplianceCallback {
        fun onResult(code: Int, payload: String)
    }

    private class Profile(val ageRange: Int, val dailyAllowanceSeconds: Long)

    private val profiles = HashMap<String, Profile>()
    private val usedSeconds = HashMap<String, Long>()
    private val spentFen = HashMap<String, Long>()
    private val callbacks = CopyOnWriteArrayList<ComplianceCallback>()
    private val handler = Handler(Looper.getMainLooper())
    private val timeUp = Runnable { onTimeUp() }
    private var user: String? = null
    private var sessionStart = 0L
    private var useAgeRange = true
    private var showSwitchAccount = false

    /** [dailyAllowanceSeconds] below 0 means no limit. */
    @JvmStatic
    @Synchronized
    fun setUserProfile(userId: String, ageRange: Int, dailyAllowanceSeconds: Long) {
        profiles[userId] = Profile(ageRange, dailyAllowanceSeconds)
    }

    @JvmStatic
    fun registerComplianceCallback(callback: ComplianceCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    @JvmStatic
    fun unregisterComplianceCallback(callback: ComplianceCallback) {
        callbacks.remove(callback)
    }

    @JvmStatic
    @Synchronized
    fun setShowSwitchAccount(show: Boolean) {
        showSwitchAccount = show
    }

    @JvmStatic
    @Synchronized
    fun setUseAgeRange(use: Boolean) {
        useAgeRange = use
    }

    /** Decides whether [userId] may play now; the answer comes to the callbacks on the main thread. */
    @JvmStatic
    @Synchronized
    fun startup(activity: Activity, userId: String) {
        stopSession()
        val profile = profile(userId)
        val (code, payload) = when {
            TapTapLogin.getCurrentTapAccount() == null -> NOT_SIGNED_IN to JSONObject()
            profile.ageRange < 0 -> REAL_NAME_REQUIRED to JSONObject()
            remainSeconds(userId) == 0L -> TIME_EXHAUSTED to JSONObject().put("remainTime", 0)
            else -> {
                user = userId
                sessionStart = SystemClock.elapsedRealtime()
                val remain = remainSeconds(userId)
                if (remain > 0) handler.postDelayed(timeUp, remain * 1000)
                PLAY_ALLOWED to JSONObject().put("ageRange", getAgeRange()).put("remainTime", remain)
            }
        }
        send(code, payload.put("userId", userId).put("showSwitchAccount", showSwitchAccount))
    }

    @JvmStatic
    @Synchronized
    fun exit() {
        val userId = user ?: return
        stopSession()
        send(EXITED, JSONObject().put("userId", userId))
    }

    /** The current user's age range, or -1 without a session or while age ranges are not used. */
    @JvmStatic
    @Synchronized
    fun getAgeRange(): Int = user?.takeIf { useAgeRange }?.let { profile(it).ageRange } ?: -1

    /** Seconds left today for the current user; -1 for no limit or no session. */
    @JvmStatic
    @Synchronized
    fun getUserRemainTime(): Long = user?.let { remainSeconds(it) } ?: -1

    /** The sign-in access token, while a session runs. */
    @JvmStatic
    @Synchronized
    fun getCurrentAccessToken(): String =
        user?.let { TapTapLogin.getCurrentTapAccount()?.accessToken?.token } ?: ""

    @JvmStatic
    fun checkPaymentLimit(activity: Activity, amountFen: Long, callback: ComplianceCallback) {
        val refusal = synchronized(this) { refusal(amountFen) }
        val payload = JSONObject().put("amount", amountFen).put("reason", refusal ?: "")
        handler.post { callback.onResult(if (refusal == null) PAYMENT_ALLOWED else PAYMENT_REFUSED, payload.toString()) }
    }

    /** Records a payment made, towards this month's total. */
    @JvmStatic
    fun submitPayment(amountFen: Long, callback: ComplianceCallback) {
        val payload = synchronized(this) {
            val key = monthKey(user ?: "")
            spentFen[key] = (spentFen[key] ?: 0) + amountFen
            JSONObject().put("amount", amountFen).put("monthTotal", spentFen[key])
        }
        handler.post { callback.onResult(PAYMENT_ALLOWED, payload.toString()) }
    }

    private fun profile(userId: String) = profiles[userId] ?: Profile(18, -1)

    /** Limits for minors: none under 8; 50/200 yuan single/monthly from 8; 100/400 from 16. */
    private fun refusal(amountFen: Long): String? {
        val userId = user ?: return "no session"
        val age = profile(userId).ageRange
        if (age >= 18) return null
        if (age < 8) return "no payments under 8"
        val (single, monthly) = if (age < 16) 5_000L to 20_000L else 10_000L to 40_000L
        return when {
            amountFen > single -> "over the single payment limit"
            (spentFen[monthKey(userId)] ?: 0) + amountFen > monthly -> "over the monthly limit"
            else -> null
        }
    }

    private fun remainSeconds(userId: String): Long {
        val allowance = profile(userId).dailyAllowanceSeconds
        if (allowance < 0) return -1
        val running = if (user == userId) (SystemClock.elapsedRealtime() - sessionStart) / 1000 else 0
        return maxOf(0, allowance - (usedSeconds[dayKey(userId)] ?: 0) - running)
    }

    @Synchronized
    private fun onTimeUp() {
        val userId = user ?: return
        stopSession()
        send(TIME_EXHAUSTED, JSONObject().put("userId", userId).put("remainTime", 0))
    }

    private fun stopSession() {
        val userId = user ?: return
        val key = dayKey(userId)
        usedSeconds[key] = (usedSeconds[key] ?: 0) + (SystemClock.elapsedRealtime() - sessionStart) / 1000
        handler.removeCallbacks(timeUp)
        user = null
    }

    private fun send(code: Int, payload: JSONObject) {
        val text = payload.toString()
        handler.post { callbacks.forEach { it.onResult(code, text) } }
    }

    private fun dayKey(userId: String) = Calendar.getInstance().let { "$userId/${it.get(Calendar.YEAR)}-${it.get(Calendar.DAY_OF_YEAR)}" }

    private fun monthKey(userId: String) = Calendar.getInstance().let { "$userId/${it.get(Calendar.YEAR)}-${it.get(Calendar.MONTH)}" }
}
