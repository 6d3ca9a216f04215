/*
 * load hands a ModuleLoadCallback holding this instance to the runtime, and onModuleLoaded checks
 * Core's exports, initialises the publisher, creates a FeedInstance and calls ad_load_instance.
 * Core's answers arrive as events in onEvent: a load event either finishes the load or, when it
 * carries bid_request, starts a child AdInstance whose success makes it the winner given to
 * loadCallback. The destroyed and loadDelivered flags gate all late work, and finishLoad and
 * onEvent move to the main thread before touching listeners or views. show and present attach a
 * container registered with StubRegistry, which removeContainer and destroy take down again.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.FeedInstance;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.ViewWindowFlags;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;
import com.tapsdk.tapad.internal.runtime.plugin.stub.StubRegistry;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One Core-backed ad of type reward_video, interstitial or banner: loaded through
 * ad_load_instance, presented through ad_present_{type}_instance into a container, and its Core
 * events reported on the main thread to the listener its handle set. The load outcome reaches
 * loadCallback exactly once.
 */
public final class AdInstance implements PluginCallback {
    /**
     * The application context, so the instance does not keep the Activity it was created with.
     */
    public final Context appContext;
    public final AdRequest request;
    public final String adType;
    /**
     * Used to move finishLoad, onEvent, present errors and container removal onto the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Guarded by its own lock; never replaced. */
    public final Map mediaExtraInfo = new HashMap();
    /**
     * Set once by destroy; checked before any work so callbacks arriving later are dropped.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * Set once by finishLoad, so only the first outcome is delivered; isActiveBid also reads it.
     */
    public final AtomicBoolean loadDelivered = new AtomicBoolean(false);

    public AdLoadCallback loadCallback;
    public volatile TapRewardVideoAd.RewardAdInteractionListener rewardListener;
    /**
     * The handle passed as the source of every reward listener callback.
     */
    public volatile TapRewardVideoAd rewardAd;
    public volatile TapInterstitialAd.InterstitialAdInteractionListener interstitialListener;
    public volatile TapBannerAd.BannerInteractionListener bannerListener;
    public volatile long price;
    /**
     * Set only by a load event without bid_request; isValid requires it, so an instance that only
     * carried a bid never counts as loaded.
     */
    public volatile boolean loaded;
    /**
     * Set by present and not cleared anywhere in this class, so an ad is presented at most once
     * and is no longer valid afterwards.
     */
    public volatile boolean presenting;
    /**
     * Set on onAdShow; a negative present result arriving after that is ignored.
     */
    public volatile boolean shown;
    /**
     * Empty until onModuleLoaded and after releaseInstance; being weak, it may also empty if
     * nothing else holds the FeedInstance, and getActiveInstance then returns null.
     */
    public volatile WeakReference<FeedInstance> instanceRef = new WeakReference<>(null);
    /** The child instance loading the ad Core answered as a bid, and the instance that won. */
    public volatile AdInstance bid;
    public volatile AdInstance winner;
    /** The view the ad is presented into, and its StubRegistry id (-1 when none). */
    public FrameLayout container;
    public int containerId = -1;

    public AdInstance(Context context, AdRequest request, String adType) {
        this.appContext = context.getApplicationContext();
        this.request = request;
        this.adType = adType;
    }

    /**
     * For example, adType banner gives ad_present_banner_instance.
     */
    public String presentExport() {
        return "ad_present_" + adType + "_instance";
    }

    public void load(AdLoadCallback callback) {
        // Stored before the module request so that either load path finds the callback.
        this.loadCallback = callback;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.loadModule(new ModuleLoadRequest(new ModuleLoadCallback(this, runtime)));
    }

    /** Runs on the runtime queue: export check, publisher init, Core instance, then the load. */
    public void onModuleLoaded(DirichletRuntime runtime, WasmModule module) {
        // A destroy before the module is ready ends here without reporting, since destroy already
        // cleared the callback.
        if (destroyed.get()) return;
        // All five exports must exist; the first missing one fails the load with its name, before
        // any publisher init or instance creation.
        for (String export : new String[]{"ad_load_instance", "ad_is_ready_instance", presentExport(),
            "ad_send_win_notification_instance", "ad_send_loss_notification_instance"}) {
            if (!module.hasExport(export)) {
                onModuleLoadFailed(new IllegalStateException("Core export missing: " + export));
                return;
            }
        }
        try {
            if (!AdSdkInitializer.INSTANCE.initialize(appContext, runtime, module)) {
                onModuleLoadFailed(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<FeedInstance> ref = FeedInstance.create(module, this);
            FeedInstance inst = ref.get();
            // Stored before the check, so a destroy after it finds the instance and releases it.
            instanceRef = ref;
            if (destroyed.get()) {
                inst.release();
                return;
            }
            // The instance is registered with the runtime before the load call is made for its id.
            runtime.registerInstance(inst.id, module, this, this);
            module.callExport("ad_load_instance", inst.id, adType,
                RequestJsonBuilder.build(request).toString());
        } catch (Throwable e) {
            onModuleLoadFailed(new RuntimeException("Core " + adType + " preparation failed", e));
        }
    }

    public void onModuleLoadFailed(Exception error) {
        // Takes the AdException's code or falls back to -1; for example
        // IllegalStateException("Core export missing: x") gives code -1 and that text as message.
        finishLoad(false, errorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()), errorMessage(error));
    }

    public FeedInstance getActiveInstance() {
        FeedInstance inst = instanceRef.get();
        if (inst == null) return null;
        synchronized (inst) {
            // Read under the instance's lock, so a released instance is never returned.
            return inst.released ? null : inst;
        }
    }

    /** Hands the outcome to loadCallback once, on the main thread; a failure drops the instance. */
    public void finishLoad(boolean ok, int code, String message) {
        // Called off the main thread, it reposts itself with the same arguments, so the checks
        // below always run on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> finishLoad(ok, code, message));
            return;
        }
        if (destroyed.get() || !loadDelivered.compareAndSet(false, true)) return;
        AdLoadCallback callback = loadCallback;
        // Cleared before the call so the callback can never run a second time.
        loadCallback = null;
        // A failure releases the Core instance even when no callback is left to hear it.
        if (!ok) releaseInstance();
        if (callback == null) return;
        if (ok) {
            AdInstance won = winner;
            // After a won bid the app receives the child instance, otherwise this one.
            callback.onAdLoaded(won != null ? won : this);
        } else {
            callback.onError(new AdException(code, message));
        }
    }

    /** The bid Core answered loads as a child instance; its outcome comes back through AdChainCallback. */
    public void startBid(JSONObject bidRequest) {
        // The child uses the bid's space_id, falling back to this request's space, copies the
        // reward, and gets its own new requestId from build.
        AdRequest childRequest = new AdRequest.Builder()
            .withSpaceId(bidRequest.optLong("space_id", request.spaceId))
            .withRewardName(request.rewardName).withRewardAmount(request.rewardAmount).build();
        AdInstance child = new AdInstance(appContext, childRequest, adType);
        // Set before the child loads so isActiveBid recognises its outcome.
        bid = child;
        child.load(new AdChainCallback(this, child));
    }

    public boolean isActiveBid(AdInstance candidate) {
        return candidate != null && candidate == bid && !destroyed.get() && !loadDelivered.get();
    }

    public void onBidLoaded(AdInstance candidate, AdInstance loadedAd) {
        // A bid that is stale, or whose parent was destroyed or already delivered, has its loaded
        // ad destroyed here.
        if (!isActiveBid(candidate)) {
            loadedAd.destroy();
            return;
        }
        winner = loadedAd;
        // If finishLoad was called off the main thread it is posted, while the release on the next
        // line runs at once.
        finishLoad(true, 0, null);
        // The winner is handed out on its own; this instance only carried the bid.
        releaseInstance();
    }

    public boolean isValid() {
        FeedInstance inst = getActiveInstance();
        if (inst == null || !loaded || presenting || destroyed.get()) return false;
        try {
            // Core must answer exactly 1; any other value or a throw counts as not ready.
            return inst.module.invokeInt("ad_is_ready_instance", new Object[]{inst.id}) == 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Presents the ad full screen over the activity. 0: presenting; 1: destroyed or no activity;
     * 2: not valid; 3: presentation could not start (the caller reports a video error).
     */
    public int show(Activity activity) {
        if (destroyed.get() || activity == null) return 1;
        if (!isValid()) return 2;
        // A black full-screen view is added over the activity's content before presenting; if
        // present fails it is removed again and 3 is returned.
        FrameLayout view = new FrameLayout(activity);
        view.setBackgroundColor(Color.BLACK);
        // Touches stop here instead of reaching the activity below.
        view.setClickable(true);
        ((ViewGroup) activity.findViewById(android.R.id.content))
            .addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (!present(activity, view)) {
            removeContainer();
            return 3;
        }
        return 0;
    }

    /** Registers view as the ad's container and asks Core to present into it; once per ad. */
    public boolean present(Activity activity, FrameLayout view) {
        FeedInstance inst = getActiveInstance();
        if (inst == null || presenting || destroyed.get()) return false;
        // Set before the steps that can fail, so a failed present still leaves the ad invalid and
        // no second present can start.
        presenting = true;
        container = view;
        HostAPIImpl hostApi = DirichletRuntime.getInstance().hostApi;
        // With no host API the surface is not registered, but presentation still goes ahead.
        if (hostApi != null) hostApi.registerAdSurface(inst.id, inst.module, this, this, activity);
        containerId = StubRegistry.register(view, 3);
        // A non-positive id means registration failed; the caller removes the container.
        if (containerId <= 0) return false;
        // Core receives the instance id, the container id and the view's window flags, and its
        // result code goes to onPresentResult.
        inst.module.invokeWithCallback(presentExport(), this::onPresentResult,
            new Object[]{inst.id, containerId, ViewWindowFlags.windowFlags(view)});
        return true;
    }

    /** Core's answer to the present call: a negative code before show is a presentation error. */
    public void onPresentResult(int code) {
        if (code >= 0) return;
        mainHandler.post(() -> {
            // Dropped once onAdShow arrived or after destroy; otherwise the container is removed
            // and a reward listener hears onVideoError, an interstitial listener onAdError.
            if (shown || destroyed.get()) return;
            removeContainer();
            report("onVideoError", null);
        });
    }

    @Override
    public void onEvent(String event, String json) {
        // The reposted call enters onEvent again, so destroyed is checked once more on the main
        // thread.
        if (destroyed.get()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onEvent(event, json));
            return;
        }
        JSONObject detail;
        try {
            // A null, empty or unparsable payload becomes an empty object, so every opt call below
            // returns its default.
            detail = new JSONObject(json != null && !json.isEmpty() ? json : "{}");
        } catch (Throwable e) {
            detail = new JSONObject();
        }
        switch (event) {
            case "onRewardVideoAdLoaded":
            case "onInterstitialAdLoaded":
            case "onBannerAdLoaded": {
                // The extra info is rebuilt from the event with bid_price set to the price (0 when
                // absent) and request_id falling back to this request's id, then swapped in under
                // the map's lock.
                price = detail.optLong("price", 0L);
                HashMap extra = ExtraInfoMapper.fromJson(detail);
                extra.put("bid_price", price);
                extra.put("request_id", detail.optString("request_id", request.requestId));
                synchronized (mediaExtraInfo) {
                    mediaExtraInfo.clear();
                    mediaExtraInfo.putAll(extra);
                }
                JSONObject bidRequest = detail.optJSONObject("bid_request");
                // The load now waits for the child's outcome; this instance does not become
                // loaded.
                if (bidRequest != null) {
                    startBid(bidRequest);
                    return;
                }
                // Set before finishLoad so isValid already holds when the callback runs.
                loaded = true;
                finishLoad(true, 0, null);
                return;
            }
            case "onRewardVideoAdError":
            case "onInterstitialAdError":
            case "onBannerAdError":
            case "onError":
            case "onCoreRuntimeFatal":
                // Before delivery an error fails the load with Core's code and message, for
                // example {"code":7,"message":"m"} gives onError(7, "m"); afterwards it matters
                // only while presenting, and otherwise it is ignored.
                if (!loadDelivered.get()) {
                    Exception error = errorFromJson(json);
                    finishLoad(false, errorCode(error, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                        errorMessage(error));
                } else if (presenting) {
                    removeContainer();
                    report("onVideoError", detail);
                }
                return;
            case "onAdShow":
                // Set before reporting, so a later negative present result no longer removes the
                // container.
                shown = true;
                report(event, detail);
                return;
            case "onAdClose":
                // The container is removed before the listener hears onAdClose.
                removeContainer();
                report(event, detail);
                return;
            default:
                // Forwarded as is; report ignores event names it does not handle.
                report(event, detail);
        }
    }

    /** Reports an interaction to the listener of whichever handle this instance backs. */
    public void report(String event, JSONObject detail) {
        // Each listener is read once into a local, so a destroy clearing the fields mid-switch
        // cannot cause a null call.
        TapRewardVideoAd.RewardAdInteractionListener reward = rewardListener;
        TapInterstitialAd.InterstitialAdInteractionListener interstitial = interstitialListener;
        TapBannerAd.BannerInteractionListener banner = bannerListener;
        TapRewardVideoAd source = rewardAd;
        switch (event) {
            case "onAdShow":
                if (reward != null) reward.onAdShow(source);
                if (interstitial != null) interstitial.onAdShow();
                if (banner != null) banner.onAdShow();
                break;
            case "onAdValidShow":
                if (reward != null) reward.onAdValidShow(source);
                if (interstitial != null) interstitial.onAdValidShow();
                if (banner != null) banner.onAdValidShow();
                break;
            case "onAdClick":
                if (reward != null) reward.onAdClick(source);
                if (interstitial != null) interstitial.onAdClick();
                if (banner != null) banner.onAdClick();
                break;
            case "onAdClose":
                if (reward != null) reward.onAdClose(source);
                if (interstitial != null) interstitial.onAdClose();
                if (banner != null) banner.onAdClose();
                break;
            case "onRewardVerify":
                if (reward != null) {
                    // Missing fields fall back to false, 0, empty name, code 0 and empty message.
                    reward.onRewardVerify(source, detail.optBoolean("reward_valid", false),
                        detail.optInt("reward_amount", 0), detail.optString("reward_name", ""),
                        detail.optInt("code", 0), detail.optString("message", ""));
                }
                break;
            case "onVideoComplete":
                if (reward != null) reward.onVideoComplete(source);
                break;
            case "onSkippedVideo":
                if (reward != null) reward.onSkippedVideo(source);
                break;
            case "onVideoError":
                // A banner listener has no error callback, so only reward and interstitial
                // listeners hear it.
                if (reward != null) reward.onVideoError(source);
                if (interstitial != null) interstitial.onAdError();
                break;
            default:
                break;
        }
    }

    /**
     * Sends a win or loss notice with the extras as JSON, {} when extra is null; with no active
     * instance nothing is sent, and failures are swallowed.
     */
    public void sendBidNotification(Map extra, boolean win) {
        FeedInstance inst = getActiveInstance();
        if (inst == null) return;
        try {
            JSONObject json = extra == null ? new JSONObject() : new JSONObject(extra);
            inst.module.invokeDetached(win ? "ad_send_win_notification_instance"
                : "ad_send_loss_notification_instance", inst.id, json.toString());
        } catch (Throwable ignored) {
        }
    }

    /** Takes the presented ad off the screen and frees its container id. Main thread. */
    public void removeContainer() {
        // Only positive ids were registered, so -1 or a failed id is not released.
        if (containerId > 0) {
            StubRegistry.release(containerId);
            containerId = -1;
        }
        FrameLayout view = container;
        container = null;
        // The view is detached from whatever parent holds it, not only the activity content view.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void releaseInstance() {
        FeedInstance inst = instanceRef.get();
        // Cleared before release so a second call finds nothing to release.
        instanceRef = new WeakReference<>(null);
        if (inst != null) inst.release();
    }

    /** Runs once; nothing is reported afterwards. */
    public void destroy() {
        // The compare-and-set lets only the first call proceed.
        if (!destroyed.compareAndSet(false, true)) return;
        rewardListener = null;
        interstitialListener = null;
        bannerListener = null;
        loadCallback = null;
        AdInstance child = bid;
        bid = null;
        // A pending child bid is destroyed, but not the winner, which belongs to the app once
        // handed out.
        if (child != null && child != winner) child.destroy();
        releaseInstance();
        // Removing views must happen on the main thread, so other threads post it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            removeContainer();
        } else {
            mainHandler.post(this::removeContainer);
        }
    }

    public static int errorCode(Exception error, int fallback) {
        return error instanceof AdException ? ((AdException) error).code : fallback;
    }

    public static String errorMessage(Exception error) {
        if (error == null) return "";
        String message = error.getMessage();
        // A null error gives an empty string and a null message the class name, so new
        // NullPointerException() gives NullPointerException.
        return message != null ? message : error.getClass().getSimpleName();
    }

    /** Core's error payload {"code": int, "message": string} as an exception with that code. */
    public static Exception errorFromJson(String json) {
        // A null, empty or unparsable payload yields code -1 with message Core error.
        try {
            JSONObject error = new JSONObject(json != null && !json.isEmpty() ? json : "{}");
            return new AdException(error.optInt("code", ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                error.optString("message", "Core error"));
        } catch (Throwable e) {
            return new AdException(ErrorCodeEnum.INTERNAL_ERROR.getCode(), "Core error");
        }
    }
}
