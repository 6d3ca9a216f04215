/*
 * Exercises the public ad API end to end under Robolectric, against a freshly initialized SDK.
 * Each test loads an ad through a TapAdNative, waits for its listener, and drives the drawn views
 * by finding visible TextViews by text prefix and clicking them. It then compares the ordered
 * callback log with an expected sequence. setUp resets the runtime singleton, the SDK config and
 * the initializer flag before init, so tests share no state. Callbacks may come from a worker
 * thread, so the helpers repeatedly idle the main looper and sleep until a condition holds or ten
 * seconds pass.
 */
package com.tapsdk.tapad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tapsdk.tapad.internal.AdSdkInitializer;
import com.tapsdk.tapad.internal.NativeFeedItem;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The ad API as the game calls it, over the runtime and the ad service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TapAdNativeTest {
    /**
     * Listeners append here from whichever thread delivers them, hence a thread-safe copy-on-write
     * list. Assertions compare its toString with an expected sequence, so the order of entries is
     * itself what is tested.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Activity activity;
    private TapAdNative adNative;

    /**
     * Order matters: the statics are cleared before TapAdSdk.init runs, and the activity gets a
     * FrameLayout content view before any ad is created from it.
     */
    @Before
    public void setUp() throws Exception {
        // One runtime and one SDK config per process: each test starts from neither.
        Field instance = DirichletRuntime.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // The field is static, so the receiver is null; writing null drops the runtime an earlier
        // test left behind.
        instance.set(null, null);
        TapAdSdk.config = null;
        // Cleared together with the config so that init in this test starts from the uninitialized
        // state rather than from the previous test's.
        AdSdkInitializer.INSTANCE.initialized = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Later steps cast android.R.id.content to FrameLayout to add the banner and the splash
        // slot, so the content view must be one.
        activity.setContentView(new FrameLayout(activity));
        TapAdSdk.init(activity.getApplicationContext(), new TapAdConfig.Builder().withMediaId(1000L)
            .withMediaName("test").withMediaKey("key").withTapClientId("client").build());
        assertTrue(TapAdSdk.isInitialized());
        adNative = TapAdManager.get().createAdNative(activity);
    }

    /**
     * Polls for up to 10 seconds. Each round first runs pending main-looper work, where callbacks
     * posted to the main thread land, then checks the condition, then sleeps 10 ms so worker
     * threads can progress. On timeout it throws an AssertionError naming the step that hung.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets the runtime worker and the main thread run for a while. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of idling plus a 10 ms sleep, roughly 300 ms. Used where a test expects
        // nothing to happen, so there is no condition to wait on.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search that returns the first matching TextView in child order. isShown requires
     * the view and every ancestor to be visible and attached, so an ad that has been removed no
     * longer matches. That is how the tests check an ad left the screen. A prefix with a trailing
     * space, such as "跳过 ", matches only text that continues past the space.
     */
    private static TextView findText(View view, String prefix) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private TextView text(String prefix) {
        // Starts from the decor view, so anything added anywhere in the activity's window is
        // searched.
        return findText(activity.getWindow().getDecorView(), prefix);
    }

    private AdRequest rewardRequest(long spaceId) {
        // This reward name and amount are what onRewardVerify must echo back, as in "verify true 3
        // 游戏奖励".
        return new AdRequest.Builder().withSpaceId(spaceId).withRewardName("游戏奖励").withRewardAmount(3).build();
    }

    /**
     * The one-element array lets the anonymous listener hand the cached ad back. The result is
     * null when the load fails instead.
     */
    private TapRewardVideoAd loadReward(long spaceId) throws InterruptedException {
        TapRewardVideoAd[] cached = new TapRewardVideoAd[1];
        adNative.loadRewardVideoAd(rewardRequest(spaceId), new TapAdNative.RewardVideoAdListener() {
            @Override public void onError(int code, String message) { log.add("error " + code); }
            @Override public void onRewardVideoAdLoad(TapRewardVideoAd ad) { log.add("load"); }
            @Override public void onRewardVideoCached(TapRewardVideoAd ad) { log.add("cached"); cached[0] = ad; }
        });
        // The wait ends either on the cached callback or when the first log entry is an error, so
        // a failed load returns null instead of timing out. Because only log.get(0) is read,
        // callers must clear the log before loading.
        await("reward load", () -> cached[0] != null || !log.isEmpty() && log.get(0).startsWith("error"));
        return cached[0];
    }

    /**
     * Each callback appends a fixed word. verify also appends validity, amount and name, so a
     * single string comparison checks all three.
     */
    private TapRewardVideoAd.RewardAdInteractionListener rewardListener() {
        return new TapRewardVideoAd.RewardAdInteractionListener() {
            @Override public void onAdShow(TapRewardVideoAd ad) { log.add("show"); }
            @Override public void onAdClick(TapRewardVideoAd ad) { log.add("click"); }
            @Override public void onAdValidShow(TapRewardVideoAd ad) { log.add("valid"); }
            @Override public void onAdClose(TapRewardVideoAd ad) { log.add("close"); }
            @Override public void onVideoComplete(TapRewardVideoAd ad) { log.add("complete"); }
            @Override public void onRewardVerify(TapRewardVideoAd ad, boolean valid, int amount, String name, int code, String message) {
                log.add("verify " + valid + " " + amount + " " + name);
            }
            @Override public void onSkippedVideo(TapRewardVideoAd ad) { log.add("skip"); }
            @Override public void onVideoError(TapRewardVideoAd ad) { log.add("video error"); }
        };
    }

    @Test
    public void rewardedLoadsShowsVerifiesTheRewardAndCloses() throws Exception {
        // Space 1074047 is the id whose title text "广告 1074047" is looked up below.
        TapRewardVideoAd ad = loadReward(1074047L);
        assertNotNull(log.toString(), ad);
        assertTrue(ad.isValid());
        assertTrue(ad.getPrice() > 0);
        assertNotNull(ad.getMediaExtraInfo().get("request_id"));
        ad.setRewardAdInteractionListener(rewardListener());
        ad.showRewardVideoAd(activity);
        // The close text appearing marks the ad as fully drawn.
        await("ad drawn", () -> text("关闭") != null);
        assertNotNull(text("广告 1074047"));
        ((View) text("广告 1074047").getParent()).performClick();
        await("click", () -> log.contains("click"));
        text("关闭").performClick();
        await("close", () -> log.contains("close"));
        // Pins down the order: verify arrives after the click and before close, and load precedes
        // cached.
        assertEquals("[load, cached, show, valid, click, verify true 3 游戏奖励, close]", log.toString());
        assertNull("the ad left the screen", text("广告 1074047"));
        // After dispose, isValid turns false.
        ad.dispose();
        assertFalse(ad.isValid());
    }

    @Test
    public void interstitialAndBannerShowAndClose() throws Exception {
        TapInterstitialAd[] interstitial = new TapInterstitialAd[1];
        TapBannerAd[] banner = new TapBannerAd[1];
        // Both loads are issued before either is awaited, so they are in flight together.
        adNative.loadInterstitialAd(new AdRequest.Builder().withSpaceId(1074049L).build(),
            new TapAdNative.InterstitialAdListener() {
                @Override public void onError(int code, String message) { log.add("error " + code); }
                @Override public void onInterstitialAdLoad(TapInterstitialAd ad) { interstitial[0] = ad; }
            });
        adNative.loadBannerAd(new AdRequest.Builder().withSpaceId(1074048L).build(), new TapAdNative.BannerAdListener() {
            @Override public void onError(int code, String message) { log.add("error " + code); }
            @Override public void onBannerAdLoad(TapBannerAd ad) { banner[0] = ad; }
        });
        await("both loaded", () -> interstitial[0] != null && banner[0] != null);

        interstitial[0].setInteractionListener(new TapInterstitialAd.InterstitialAdInteractionListener() {
            @Override public void onAdShow() { log.add("interstitial show"); }
            @Override public void onAdClick() {}
            @Override public void onAdValidShow() {}
            @Override public void onAdClose() { log.add("interstitial close"); }
            @Override public void onAdError() { log.add("interstitial error"); }
        });
        interstitial[0].show(activity);
        await("interstitial drawn", () -> text("广告 1074049") != null);
        // Only the interstitial is on screen at this point, so this close text is its own.
        text("关闭").performClick();
        await("interstitial close", () -> log.contains("interstitial close"));
        // After close, the interstitial's title is no longer shown.
        assertNull(text("广告 1074049"));

        banner[0].setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
            @Override public void onAdShow() { log.add("banner show"); }
            @Override public void onAdClick() {}
            @Override public void onAdValidShow() {}
            @Override public void onAdClose() { log.add("banner close"); }
        });
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(banner[0].getBannerView());
        await("banner drawn", () -> text("广告 1074048") != null);
        // The interstitial's close text has left the screen, so this match is the banner's.
        text("关闭").performClick();
        await("banner close", () -> log.contains("banner close"));
        assertEquals("[interstitial show, interstitial close, banner show, banner close]", log.toString());
    }

    /**
     * Loads space 1074050 and sets the logging listener before returning. Callers therefore get
     * "show" logged on the first show call.
     */
    private TapSplashAd loadSplash() throws InterruptedException {
        TapSplashAd[] loaded = new TapSplashAd[1];
        adNative.loadSplashAd(new AdRequest.Builder().withSpaceId(1074050L).build(), new TapAdNative.SplashAdListener() {
            @Override public void onError(int code, String message) { log.add("error " + code); }
            @Override public void onSplashAdLoad(TapSplashAd ad) { loaded[0] = ad; }
        });
        await("splash load", () -> loaded[0] != null);
        loaded[0].setSplashInteractionListener(new TapSplashAd.AdInteractionListener() {
            @Override public void onAdShow() { log.add("show"); }
            @Override public void onAdClick() { log.add("click"); }
            @Override public void onAdSkip() { log.add("skip"); }
            @Override public void onAdTimeOver() { log.add("time over"); }
            @Override public void onAdValidShow() { log.add("valid"); }
        });
        return loaded[0];
    }

    @Test
    public void splashShowsThroughCoreAndFallsBackToItsImage() throws Exception {
        TapSplashAd splash = loadSplash();
        assertTrue(splash.isValid());
        splash.show(activity);
        // The core-drawn splash is recognised by its title text.
        await("splash drawn", () -> text("广告 1074050") != null);
        text("跳过").performClick();
        await("skip", () -> log.contains("skip"));
        await("splash removed", () -> text("广告 1074050") == null);
        // Skip ends the sequence, and no "time over" follows.
        assertEquals("[show, valid, skip]", log.toString());

        // A finishing activity cannot hold the guest's surface: Core answers an error code before
        // show, and the splash shows its image with the countdown instead.
        log.clear();
        TapSplashAd fallback = loadSplash();
        activity.finish();
        fallback.show(activity);
        // The fallback is recognised by the countdown text with its trailing space, while the
        // core-drawn title must be absent.
        await("fallback", () -> text("跳过 ") != null);
        assertNull(text("广告 1074050"));
        // Relies on the fallback's layout: the image is the first child of the countdown label's
        // parent.
        View image = ((ViewGroup) text("跳过 ").getParent()).getChildAt(0);
        assertTrue(image instanceof ImageView);
        // The fallback reports show only; valid is not logged.
        assertEquals("[show]", log.toString());

        // Core may answer the present from its own thread; an error there brings the image too.
        DirichletRuntime.getInstance().getModule(DirichletRuntime.CORE).exports.put("ad_present_splash_instance_v2",
            (m, a) -> { new Thread(() -> ((WasmModule.CodeCallback) a[a.length - 1]).onCode(-1)).start(); return 0; });
        // The replaced export calls its last argument, a CodeCallback, with -1 on a fresh thread
        // and returns 0. The splash is then shown into its own FrameLayout slot, and the search
        // runs on that slot so only this splash's fallback counts.
        FrameLayout slot = new FrameLayout(activity);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(slot);
        loadSplash().show(slot);
        await("fallback after an answer from another thread", () -> findText(slot, "跳过 ") != null);
    }

    @Test
    public void feedAdsLoadItems() throws Exception {
        List<?>[] items = new List<?>[1];
        adNative.loadFeedAd(new AdRequest.Builder().withSpaceId(1074051L).build(), new TapAdNative.FeedAdListener() {
            @Override public void onFeedAdLoad(List ads) { items[0] = ads; }
            @Override public void onError(int code, String message) { log.add("error " + code); }
        });
        await("feed", () -> items[0] != null || !log.isEmpty());
        // Space 1074051 returns three items.
        assertEquals(log.toString(), 3, items[0].size());
        NativeFeedItem first = (NativeFeedItem) items[0].get(0);
        assertFalse(first.isFallback);
        // Titles carry the space id and a 1-based index.
        assertEquals("广告 1074051 #1", first.data.getString("title"));
    }

    @Test
    public void loadAndShowRules() throws Exception {
        // A zero space id is a load error with the server's code (40001: unknown ad space).
        assertNull(loadReward(0L));
        // onError alone fires; neither load nor cached is logged.
        assertEquals("[error 40001]", log.toString());

        // An ad shown once is no longer valid and does not show again.
        log.clear();
        TapRewardVideoAd shown = loadReward(1074047L);
        shown.setRewardAdInteractionListener(rewardListener());
        shown.showRewardVideoAd(activity);
        await("shown", () -> log.contains("show"));
        // Validity is lost as soon as the ad shows, not at close.
        assertFalse(shown.isValid());
        shown.showRewardVideoAd(activity);
        // After the second show, settle waits a fixed time, since the expected outcome is that
        // nothing new appears.
        settle();
        assertEquals("[load, cached, show, valid]", log.toString());

        // A disposed ad reports nothing more, even for a close already on its way.
        text("关闭").performClick();
        // dispose runs right after the close click, before the looper is idled, so a close
        // callback already queued is dropped.
        shown.dispose();
        settle();
        assertEquals("[load, cached, show, valid]", log.toString());
        // The disposed ad's close text is also gone from the window.
        assertNull(text("关闭"));
    }
}
