/*
 * Drives the achievement and compliance routers the way an engine would, under Robolectric. It
 * initialises achievements, signs in with the basic_info scope, reads the signed-in openId, then
 * sends JSON requests through both routers and prints each synchronous reply. Only the compliance
 * router gets an engine callback, and that callback prints any results it receives.
 */
package com.taptap.sdk

import android.app.Activity
import android.os.Looper
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.internal.ue.TapAchievementUERouter
import com.taptap.sdk.compliance.internal.ue.TapComplianceUERouter
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import engine.EngineEvents
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the engine: calls both routers as the engine plugin does and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class EngineRoutersExample {
    @Test
    fun run() {
        EngineEvents.load()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        TapTapAchievement.init(activity, "example-client", "example-token")
        TapTapLogin.loginWithScopes(activity, arrayOf("basic_info"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) = println("signed in as ${result.openId}")
            override fun onFail(exception: TapTapException) {}
        })
        // Runs the tasks queued on the main looper before the current account is read; if no
        // account is signed in by then, the !! on the next line throws.
        shadowOf(Looper.getMainLooper()).idle()
        val user = TapTapLogin.getCurrentTapAccount()!!.openId
        val engine = object : EngineBridgeCallback {
            override fun onResult(result: String) = println("engine callback: $result")
        }
        fun achievement(request: String) = println("$request -> ${TapAchievementUERouter.route(activity, request, null)}")
        fun compliance(request: String) = println("$request -> ${TapComplianceUERouter.route(activity, request, engine)}")

        achievement("""{"method":"registerCallback"}""")
        // params is itself a JSON string inside the outer request, so its quotes are escaped.
        achievement("""{"method":"unlock","params":"{\"achievementId\":\"TowerBoss10\"}"}""")
        compliance("""{"method":"registerComplianceCallback"}""")
        compliance("""{"method":"startup","params":"{\"userId\":\"$user\"}"}""")
        compliance("""{"method":"checkPaymentLimit","params":"{\"amount\":600}"}""")
        // Waits for at least two received engine events: each pass idles the main looper and
        // sleeps 10 ms, so the wait gives up after 300 passes, about 3 s of sleep; return leaves
        // run early.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (EngineEvents.received().size >= 2) return
            Thread.sleep(10)
        }
    }
}
