/*
 * Robolectric tests of the JSON routers that let a game engine call the achievement and compliance
 * SDKs. route takes an activity, a request {"method", "params"} whose params is itself a JSON
 * string, and an optional EngineBridgeCallback. It answers JSON with a success flag. Later results
 * reach EngineEvents as strings that begin with a channel name and end with JSON. setUp
 * initialises achievements and logs in before any routing. tearDown exits compliance and
 * unregisters its callback so each test starts without a compliance session.
 */
package com.taptap.sdk.achievement.internal.ue

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.compliance.TapTapCompliance
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import engine.EngineEvents
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineRoutersTest {
    private lateinit var activity: Activity
    /**
     * The answer route gives when a request is accepted.
     */
    private val ok = """{"success":true}"""

    @Before
    fun setUp() {
        EngineEvents.load()
        // Callbacks held by TapAchievementInternal outlive a test, so they are emptied in setUp
        // and again in tearDown.
        TapAchievementInternal.achievementCallbacks.clear()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { TapTapAchievement.init(activity, "client", "token").join() }
        TapTapLogin.loginWithScopes(activity, arrayOf("basic_info"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
            override fun onFail(exception: TapTapException) {}
        })
        idle()
    }

    @After
    fun tearDown() {
        TapAchievementInternal.achievementCallbacks.clear()
        TapComplianceUERouter.route(activity, """{"method":"exit"}""", null)
        TapComplianceUERouter.route(activity, """{"method":"unregisterComplianceCallback"}""", null)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until the engine has received [count] more events than [before]. */
    private fun awaitEvents(before: Int, count: Int): List<String> {
        // At most 500 rounds with 10 ms sleeps, about five seconds, before failing.
        repeat(500) {
            idle()
            val events = EngineEvents.received()
            if (events.size >= before + count) return events.drop(before)
            Thread.sleep(10)
        }
        throw AssertionError("no engine event")
    }

    @Test
    fun achievementRouterDeliversTheUnlockToTheEngine() {
        // received() keeps events from earlier tests, so the size before routing marks where this
        // test's events start.
        val before = EngineEvents.received().size
        assertEquals(ok, TapAchievementUERouter.route(activity, """{"method":"registerCallback"}""", null))
        // params is a JSON string nested inside the request, hence the escaped quotes.
        val unlock = """{"method":"unlock","params":"{\"achievementId\":\"TowerBoss10\"}"}"""
        assertEquals(ok, TapAchievementUERouter.route(activity, unlock, null))
        val event = awaitEvents(before, 1).single()
        assertEquals("achievement", event.substringBefore(' '))
        val json = JSONObject(event.substringAfter(' '))
        assertEquals(70001, json.getInt("code"))
        assertEquals("TowerBoss10", json.getJSONObject("result").getString("achievementId"))
    }

    @Test
    fun complianceRouterStartsAnAdultAndAnswersThePaymentCheck() {
        val user = TapTapLogin.getCurrentTapAccount()!!.openId
        // An adult profile of age 18 for the logged-in user, so startup reports PLAY_ALLOWED and
        // ageRange 18.
        TapTapCompliance.setUserProfile(user, 18, -1)
        val before = EngineEvents.received().size
        assertEquals(ok, TapComplianceUERouter.route(activity, """{"method":"registerComplianceCallback"}""", null))
        val startup = JSONObject().put("method", "startup").put("params", JSONObject().put("userId", user).toString())
        assertEquals(ok, TapComplianceUERouter.route(activity, startup.toString(), null))
        // Splitting into at most three parts keeps the JSON whole even if it contains spaces.
        val event = awaitEvents(before, 1).single().split(' ', limit = 3)
        assertEquals(listOf("compliance", "${TapTapCompliance.PLAY_ALLOWED}"), event.take(2))
        assertEquals(18, JSONObject(event[2]).getInt("ageRange"))

        val answers = mutableListOf<String>()
        val check = """{"method":"checkPaymentLimit","params":"{\"amount\":60000}"}"""
        val engine = object : EngineBridgeCallback {
            override fun onResult(result: String) {
                answers += result
            }
        }
        // The payment answer goes to the callback passed in, not to EngineEvents. idle lets it
        // arrive.
        assertEquals(ok, TapComplianceUERouter.route(activity, check, engine))
        idle()
        assertEquals(TapTapCompliance.PAYMENT_ALLOWED, JSONObject(answers.single()).getInt("code"))
    }

    @Test
    fun routersRejectBadRequestsInOrder() {
        // Asserts that the answer is a failure and returns its message.
        fun message(answer: String) = JSONObject(answer).also { assertEquals(false, it.getBoolean("success")) }.getString("message")
        assertEquals("Unknown method: nope", message(TapAchievementUERouter.route(activity, """{"method":"nope"}""", null)))
        // Bad JSON ending in a backslash still answers valid JSON, from the router and from a handler.
        message(TapAchievementUERouter.route(activity, """{"method":"a\""", null))
        // Here the outer request parses, and the params string handed to the unlock handler is the
        // bad JSON.
        message(TapAchievementUERouter.route(activity, """{"method":"unlock","params":"{\"achievementId\":\"a\\"}""", null))
        val engine = object : EngineBridgeCallback {
            override fun onResult(result: String) {}
        }
        fun compliance(activity: Activity?, request: String, callback: EngineBridgeCallback?) =
            message(TapComplianceUERouter.route(activity, request, callback))
        assertEquals("Unknown method: nope", compliance(activity, """{"method":"nope"}""", engine))
        assertEquals("Failed to parse route request", compliance(activity, "{bad", engine))
        val noParams = """{"method":"checkPaymentLimit"}"""
        // The checks run in order: activity first, then params, then the callback. Each request
        // passes the earlier checks and fails the next one.
        assertEquals("Activity is required for checkPaymentLimit", compliance(null, noParams, null))
        assertEquals("Params is required for checkPaymentLimit", compliance(activity, noParams, null))
        assertEquals(
            "Callback is required for async method: checkPaymentLimit",
            compliance(activity, """{"method":"checkPaymentLimit","params":"{\"amount\":1}"}""", null)
        )
    }
}
