/*
 * Robolectric tests of the achievement SDK's public calls: init, unlock, increment,
 * showAchievements and callback registration. They also cover the local store that keeps uploads
 * not yet sent, and which failures keep them. Each test logs in, turns toasts on and registers a
 * recorder that flattens each callback into one string, so assertions compare lists of strings.
 * Public calls return a Job; await joins it and then runs main-looper work, so callbacks and
 * toasts are visible before asserting. State held by TapAchievementInternal (callbacks,
 * isInitialized, regionType) outlives a test, so setUp and some tests set it explicitly.
 */
package com.taptap.sdk.achievement

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.internal.AchievementDataStore
import com.taptap.sdk.achievement.internal.TapAchievementApi
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.isRetryableAchievementUpload
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.common.network.throwable.ApiError
import com.taptap.sdk.common.network.throwable.NetworkError
import com.taptap.sdk.common.network.throwable.TapNetworkException
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.leaderboard.unity.UnityWrapper
import com.taptap.sdk.login.TapTapAccount
import com.taptap.sdk.login.TapTapLogin
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TapTapAchievementTest {
    private val events = mutableListOf<String>()
    /**
     * A success becomes "code id steps", for example "70001 TowerBoss10 1". A failure becomes
     * "errorCode id message".
     */
    private val recorder = object : TapAchievementCallback {
        override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
            events += "$code ${result?.achievementId} ${result?.currentSteps}"
        }

        override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) {
            events += "$errorCode $achievementId $errorMessage"
        }
    }
    private lateinit var controller: ActivityController<Activity>

    @Before
    fun setUp() {
        // The callback list lives in TapAchievementInternal rather than in the test instance, so
        // it is emptied before each test.
        TapAchievementInternal.achievementCallbacks.clear()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // Logs in before any test runs; checksReportNotInitialisedThenRegionThenLogin shows that
        // without an account an unlock fails with 80002.
        TapTapLogin.loginWithScopes(controller.get(), arrayOf("basic_info"), object : TapTapCallback<TapTapAccount> {
            override fun onSuccess(result: TapTapAccount) {}
            override fun onFail(exception: TapTapException) {}
        })
        idle()
        TapTapAchievement.setToastEnable(true)
        TapTapAchievement.registerCallback(recorder)
    }

    @After
    fun tearDown() = TapTapAchievement.unregisterCallback(recorder)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Joining alone is not enough: callbacks and toasts posted to the main looper only run on
     * idle.
     */
    private fun await(job: Job) {
        runBlocking { job.join() }
        idle()
    }

    /**
     * "client" is the client id that the URLs in showAchievementsOpensTheClientTheWebPageOrToasts
     * carry.
     */
    private fun init() = await(TapTapAchievement.init(controller.get(), "client", "token"))

    private val connectivity get() =
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun initUploadsWhatAnEarlierSessionStored() {
        // Resetting the flag makes init run its startup pass again. The context is set because
        // saveUnlockData runs here ahead of init.
        TapAchievementInternal.isInitialized = false
        com.taptap.sdk.kit.internal.TapTapKit.context = RuntimeEnvironment.getApplication()
        // An unlock stored as if by an earlier session; init uploads it, reports 70001 and empties
        // the store.
        AchievementDataStore.saveUnlockData("TowerBoss20", "TowerBoss20")
        init()
        assertEquals(listOf("70001 TowerBoss20 1"), events)
        assertNull(AchievementDataStore.getLocalUnlockData())
    }

    @Test
    fun unlockReachesCallbacksOnceWithToastUnlessDisabled() {
        init()
        await(TapTapAchievement.unlock("TowerBoss10"))
        assertEquals(listOf("70001 TowerBoss10 1"), events)
        assertEquals("成就达成：TowerBoss10", ShadowToast.getTextOfLatestToast())
        // Unlocking the same id again gives no second callback.
        await(TapTapAchievement.unlock("TowerBoss10"))
        assertEquals(1, events.size)
        TapTapAchievement.setToastEnable(false)
        // With toasts off the callback still arrives, but the toast count stays at 1.
        await(TapTapAchievement.unlock("TowerBoss30"))
        assertEquals("70001 TowerBoss30 1", events.last())
        assertEquals(1, ShadowToast.shownToastCount())
        // A reply that also newly unlocks the platinum achievement reports it under its own id.
        TapAchievementInternal.notifyAchievementSuccess(70001, 1, AchievementResponse(
            AchievementInfo("TowerBoss40", "TowerBoss40", 1, true), AchievementInfo("Platinum", "Platinum", 1, true)))
        assertEquals("70001 Platinum 1", events.last())
    }

    @Test
    fun incrementReportsProgressThenTheUnlock() {
        init()
        TapAchievementApi.totalSteps["Kills3"] = 3
        // With 3 total steps, adding 2 reports progress 70002 at 2. Adding 1 more reports 70002 at
        // 3 and then the unlock 70001 at 3.
        await(TapTapAchievement.increment("Kills3", 2))
        await(TapTapAchievement.increment("Kills3", 1))
        assertEquals(listOf("70002 Kills3 2", "70002 Kills3 3", "70001 Kills3 3"), events)
        assertNull(AchievementDataStore.getLocalIncrementData())
    }

    @Test
    fun overlappingIncrementsAddUpToTheirSumEachEntryUploadedOnce() {
        init()
        TapAchievementApi.totalSteps["Steps1000"] = 1000
        (1..40).map { TapTapAchievement.increment("Steps1000", 1) }.forEach(::await)
        assertEquals(40, events.size)
        assertEquals(40, events.maxOf { it.substringAfterLast(' ').toInt() })
        assertNull(AchievementDataStore.getLocalIncrementData())
    }

    @Test
    fun showAchievementsOpensTheClientTheWebPageOrToasts() {
        init()
        TapTapAchievement.showAchievements()
        idle()
        // Without the client app installed, the page opens in a WebView fragment tagged
        // "achv_page".
        val fragment = controller.get().fragmentManager.findFragmentByTag("achv_page") as AchievementWebFragment
        assertEquals("https://achievement.invalid/web?client_id=client", shadowOf(fragment.view as WebView).lastLoadedUrl)

        val app = RuntimeEnvironment.getApplication()
        // With the client package installed, an intent to that package with the same client_id is
        // started instead.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.taptap" })
        TapTapAchievement.showAchievements()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("com.taptap", intent.`package`)
        assertEquals("tapsdk://achievement?client_id=client", intent.dataString)

        shadowOf(app.packageManager).removePackage("com.taptap")
        // With neither the client nor a live activity, only a toast is shown.
        controller.pause().stop().destroy()
        TapTapAchievement.showAchievements()
        idle()
        assertEquals("未安装TapTap客户端", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aCallbackRegisteredTwiceIsNotifiedOnceAndNotAfterUnregistering() {
        init()
        // recorder is already registered in setUp; registering it again still gives one callback
        // per unlock.
        TapTapAchievement.registerCallback(recorder)
        await(TapTapAchievement.unlock("TowerBoss10"))
        assertEquals(1, events.size)
        TapTapAchievement.unregisterCallback(recorder)
        await(TapTapAchievement.unlock("TowerBoss20"))
        assertEquals(1, events.size)
    }

    @Test
    fun unityWrapperCarriesItsStatus() {
        assertEquals("""{"status":"success","data":"x"}""", TapJson.json.encodeToString(UnityWrapper.Success(data = "x")))
        assertEquals(
            """{"status":"failure","errCode":7,"errMessage":"m"}""",
            TapJson.json.encodeToString(UnityWrapper.Failure(errCode = 7, errMessage = "m"))
        )
    }

    @Test
    fun anOfflineUnlockStaysStoredUntilAPassUploadsItOnce() {
        init()
        val network = connectivity.activeNetworkInfo
        // Offline, the unlock reports 80030 and the retry pass reports 80020. The entry stays
        // stored.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        await(TapTapAchievement.unlock("TowerBoss10"))
        await(TapAchievementInternal.tryUploadLocalData())
        assertEquals(
            listOf("80030 TowerBoss10 The network is currently unavailable", "80020 TowerBoss10 network_unavailable"),
            events
        )
        assertTrue(AchievementDataStore.getLocalUnlockData()!!.has("TowerBoss10"))
        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Back online, the first pass uploads the entry once. The second pass finds nothing, so
        // the count stays at 3 and the store is empty.
        await(TapAchievementInternal.tryUploadLocalData())
        await(TapAchievementInternal.tryUploadLocalData())
        assertEquals("70001 TowerBoss10 1", events.last())
        assertEquals(3, events.size)
        assertNull(AchievementDataStore.getLocalUnlockData())
    }

    @Test
    fun aNonRetryableFailureDropsTheStoredEntry() {
        init()
        // A not_found reply is reported as 80020 and the stored entry is removed.
        await(TapTapAchievement.unlock("NoSuchAchievement"))
        assertEquals(listOf("80020 NoSuchAchievement not_found"), events)
        assertNull(AchievementDataStore.getLocalUnlockData())
        fun retryable(code: Int) = isRetryableAchievementUpload(TapNetworkException(NetworkError(code, null, ApiError("e"))))
        // Code 0, timeouts (408), rate limits (429) and 503 count as retryable; 400, 403 and 404
        // do not.
        assertTrue(retryable(0) && retryable(408) && retryable(429) && retryable(503))
        assertFalse(retryable(400) || retryable(403) || retryable(404))
    }

    @Test
    fun checksReportNotInitialisedThenRegionThenLogin() {
        TapAchievementInternal.isInitialized = false
        TapAchievementInternal.regionType = RegionType.GLOBAL
        // A login service with no account, replaced in finally so later tests see the real one
        // again.
        ServiceManager.register(LoginService::class.java, object : LoginService {
            override val currentTapAccount: TapTapAccount? = null
        })
        try {
            await(TapTapAchievement.unlock("TowerBoss10"))
            init()
            // Set again after init, so the second unlock runs under GLOBAL whatever init chose.
            TapAchievementInternal.regionType = RegionType.GLOBAL
            await(TapTapAchievement.unlock("TowerBoss10"))
            TapAchievementInternal.regionType = RegionType.CN
            await(TapTapAchievement.unlock("TowerBoss10"))
        } finally {
            ServiceManager.register(LoginService::class.java, LoginServiceImpl())
        }
        // Three unlocks give three failures: not initialised (80000), then region (80001), then no
        // login (80002).
        assertEquals(listOf(80000, 80001, 80002), events.map { it.substringBefore(' ').toInt() })
    }
}
