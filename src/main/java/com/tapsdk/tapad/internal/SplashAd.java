/*
 * Drives one splash ad from Core module checks through loading, presentation and teardown, with an
 * image fallback when Core cannot present. checkExports verifies the required exports and posts
 * createInstance to the runtime worker, which initializes the publisher, creates a FeedInstance
 * and calls ad_load_instance. Core answers through onEvent, which records price, ids and extra
 * info and then hands a SplashAdWrapper to the listener on the main thread through deliverLoaded.
 * When the splash view is attached to a window, present registers a stub container and asks Core
 * to present; error events and native error codes switch to startFallback instead. The destroyed
 * flag, the delivered flag and the LoadState stage together let the listener receive at most one
 * load or error result.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdNative.CommonListener;
import com.tapsdk.tapad.TapSplashAd;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.FeedInstance;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;
import com.tapsdk.tapad.internal.runtime.ViewWindowFlags;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.image.ImageLoader;
import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Lifecycle owner for one splash request and its optional image fallback. */
public final class SplashAd implements PluginCallback {
    /**
     * Taken from getApplicationContext in the constructor, so it does not hold on to a single
     * Activity.
     */
    public final Context appContext;
    /**
     * Moves listener delivery, fallback start and error handling onto the main thread when Core or
     * worker threads call in.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final AdRequest request;
    /**
     * Load progress: createInstance moves the stage from 0 to 1 just before ad_load_instance, and
     * deliverError reads the stage through finish.
     */
    public final LoadState state = new LoadState();
    /**
     * Raw map guarded by synchronizing on itself at each access here; updateExtraInfo replaces its
     * whole content.
     */
    public final HashMap extraInfo = new HashMap();
    /**
     * Set once by destroy; most entry points check it first, so Core callbacks that arrive after
     * destroy do nothing.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Weak handle to the Core instance; it is swapped for an empty reference whenever the instance
     * is released, so getActiveInstance returns null afterwards.
     */
    public volatile WeakReference<FeedInstance> instanceRef = new WeakReference<>(null);
    /**
     * Stub container id from StubRegistry while presenting; -1, or any value of 0 or less, means
     * no container is registered.
     */
    public int containerId = -1;
    /**
     * True once a load, real or fallback, completes, until present consumes it or destroy clears
     * it.
     */
    public volatile boolean ready;
    /**
     * One-shot guard: once set, neither deliverLoaded nor deliverErrorWith reports anything more.
     */
    public boolean delivered;
    public volatile boolean presenting;
    /**
     * Set by onAdShow or the fallback; once true, native error codes no longer start the fallback
     * or destroy the ad.
     */
    public boolean shown;
    /**
     * Keeps startFallback from running twice and keeps onAdClose from destroying the ad while the
     * fallback owns the view.
     */
    public boolean fallbackActive;
    /**
     * Set when an error arrives while a load is in progress; present then goes straight to the
     * fallback, and isValid reports ready instead of asking Core.
     */
    public boolean fallbackMode;
    public long price;
    /**
     * Taken from expire_time in the load payload, never below 0.
     */
    public volatile long expireTimestamp;
    public String adnTrackId = "";
    /**
     * Image shown by the fallback; empty until onSplashAdLoaded supplies image_url.
     */
    public String imageUrl = "";

    public TapAdNative.SplashAdListener splashListener;
    public TapSplashAd.AdInteractionListener interactionListener;
    public FrameLayout splashView;
    public com.tapsdk.tapad.internal.ionia.TouchTracker tracker;

    // Image fallback shown when Core presentation is not available.
    public SplashFallback fallback;

    public SplashAd(Context context, AdRequest request) {
        this.appContext = context.getApplicationContext();
        this.request = request;
    }

    /**
     * Returns early after destroy or a delivered result, fails the load on the first missing
     * export, and otherwise runs createInstance on the Core worker. For example, a module lacking
     * ad_render_splash reports "Core Splash export missing: ad_render_splash" and posts no work.
     */
    public final void checkExports(DirichletRuntime runtime, WasmModule module) {
        if (destroyed.get() || delivered) return;
        for (String export : new String[]{"ad_load_instance", "ad_is_ready_instance",
            "ad_present_splash_instance_v2", "ad_render_splash",
            "ad_send_win_notification_instance", "ad_send_loss_notification_instance"}) {
            if (!module.hasExport(export)) {
                deliverError(new IllegalStateException("Core Splash export missing: " + export));
                return;
            }
        }
        // postToWorker returning false means the worker did not take the task, so the load fails
        // here.
        if (!runtime.postToWorker(() -> createInstance(runtime, module))) {
            deliverError(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /**
     * Runs on the Core worker: makes sure the publisher is initialized, creates the instance with
     * onEvent as its event sink, registers it with the runtime and starts the load. Any throwable
     * along the way becomes a load error.
     */
    public final void createInstance(DirichletRuntime runtime, WasmModule module) {
        try {
            if (!AdSdkInitializer.INSTANCE.initialize(appContext, runtime, module)) {
                deliverError(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<FeedInstance> ref = FeedInstance.create(module, this::onEvent);
            FeedInstance inst = ref.get();
            // If the ad was destroyed while the instance was being created, the instance is
            // released instead of kept. It is stored first, so a destroy after the check finds it.
            instanceRef = ref;
            if (inst == null || destroyed.get()) {
                if (inst != null) inst.release();
                deliverError(new IllegalStateException("Core Splash instance creation failed"));
                return;
            }
            // Registered before ad_load_instance is called, with this object passed for both
            // callback roles.
            runtime.registerInstance(inst.id, module, this, this);
            JSONObject details = RequestJsonBuilder.build(request);
            // If the stage is no longer 0, the load is not started again, so a second
            // createInstance or one after the state was finished returns here.
            if (!state.stage.compareAndSet(0, 1)) return;
            module.callExport("ad_load_instance", inst.id, "splash", details.toString());
        } catch (Throwable e) {
            deliverError(new RuntimeException("Core Splash preparation failed", e));
        }
    }

    /**
     * Returns the instance only while it is still reachable and not released; the released flag is
     * read while holding the instance's own lock.
     */
    public final FeedInstance getActiveInstance() {
        FeedInstance inst = instanceRef.get();
        if (inst != null) {
            synchronized (inst) { if (!inst.released) return inst; }
        }
        return null;
    }

    /**
     * Tears down Core presentation and shows the image fallback in the splash view. A registered
     * stub container is detached and its host view becomes the splash view, the Core instance is
     * released, and then, if a view exists, fallback state is set and SplashFallback is created
     * with the loaded image URL. Nothing changes after destroy or when a fallback is already
     * running.
     */
    public final void startFallback() {
        if (destroyed.get() || fallbackActive) return;
        if (containerId > 0) {
            com.tapsdk.tapad.internal.runtime.plugin.stub.StubContainer stubContainer =
                com.tapsdk.tapad.internal.runtime.plugin.stub.StubRegistry.find(containerId);
            FrameLayout hostView;
            // Detaching touches views, so it happens only on the main thread; off it, the host
            // view stays unknown and the current splashView is kept.
            if (stubContainer != null && Looper.myLooper() == Looper.getMainLooper()) {
                stubContainer.detach(false, true);
                hostView = stubContainer.hostView;
            } else {
                hostView = null;
            }
            if (hostView != null) {
                splashView = hostView;
            }
            // Cleared whether or not the stub was found; destroy later skips StubRegistry.release
            // for this id.
            containerId = -1;
        }
        FeedInstance inst = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (inst != null) inst.release();
        FrameLayout view = splashView;
        // With no view yet, nothing is shown and fallbackActive stays false, so a later call can
        // still start the fallback.
        if (view == null) return;
        fallbackActive = true;
        // Marking shown stops onNativeErrorCode from starting another fallback or destroying the
        // ad.
        shown = true;
        String url = imageUrl;
        SplashOwnerHolder holder = new SplashOwnerHolder(this);
        // onEvent and onNativeErrorCode reach this through mainHandler, which keeps it on the main
        // thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Splash fallback must start on the main thread");
        }
        fallback = new SplashFallback(view, url, holder);
    }

    @Override
    public final void onEvent(String event, String json) {
        if (destroyed.get()) return;
        switch (event) {
            case "onSplashAdLoaded":
                try {
                    // A null payload is parsed as an empty object, so every field takes its
                    // default.
                    JSONObject detail = new JSONObject(json != null ? json : "{}");
                    this.price = detail.optLong("price", 0L);
                    String adnTrackId = detail.optString("adn_track_id", "");
                    String trackId = detail.optString("track_id", "");
                    // adn_track_id falls back to track_id; for example {"track_id":"t1"} gives
                    // adnTrackId "t1", and with both missing the id stays empty.
                    if (adnTrackId.isEmpty()) adnTrackId = trackId != null ? trackId : "";
                    this.adnTrackId = adnTrackId;
                    this.imageUrl = detail.optString("image_url", "");
                    // Negative expiry values are clamped, so expire_time -5 becomes 0.
                    this.expireTimestamp = Math.max(0L, detail.optLong("expire_time", 0L));
                    // price and adnTrackId are set first because updateExtraInfo copies them into
                    // the map.
                    updateExtraInfo(detail);
                    String reqUuid;
                    // req_uuid is read back from the map just rebuilt, so it is "" unless the
                    // payload carried a non-empty req_uuid.
                    synchronized (extraInfo) {
                        Object value = extraInfo.get("req_uuid");
                        reqUuid = value == null ? "" : String.valueOf(value);
                    }
                    this.tracker = new com.tapsdk.tapad.internal.ionia.TouchTracker(
                        0L, this.adnTrackId, reqUuid);
                    trackLoad();
                } catch (Throwable ignored) {}
                ready = true;
                deliverLoaded();
                break;
            // Starts touch tracking, then falls through so the listener also receives onAdShow.
            case "onAdShow":
                shown = true;
                com.tapsdk.tapad.internal.ionia.TouchTracker activeTracker =
                    this.tracker;
                if (activeTracker != null) activeTracker.start();
                // fallthrough
            case "onAdClick":
            case "onAdSkip":
            case "onAdTimeOver":
            case "onAdValidShow":
                {
                    // Read once into a local; destroy sets the field to null.
                    TapSplashAd.AdInteractionListener listener = interactionListener;
                    if (listener == null) break;
                    switch (event) {
                        case "onAdShow": listener.onAdShow(); break;
                        case "onAdClick": listener.onAdClick(); break;
                        case "onAdSkip": listener.onAdSkip(); break;
                        case "onAdTimeOver": listener.onAdTimeOver(); break;
                        case "onAdValidShow": listener.onAdValidShow(); break;
                        default: break;
                    }
                }
                break;
            // onAdClose destroys the ad unless the fallback is running, while onSplashAdError goes
            // through deliverError, which may turn it into a fallback load.
            case "onAdClose":
                // fallthrough
            case "onSplashAdError":
                if (event.equals("onSplashAdError")) {
                    deliverError(AdInstance.errorFromJson(json));
                } else if (!fallbackActive) {
                    destroy();
                }
                break;
            // For example, onError before onSplashAdLoaded fails the load through deliverError,
            // while the same event after it posts startFallback.
            case "onError":
            case "onCoreRuntimeFatal":
                // Once loaded or presenting, errors switch to the image fallback instead of failing the load.
                if (presenting || ready) mainHandler.post(this::startFallback);
                else deliverError(AdInstance.errorFromJson(json));
                break;
            // A video error always switches to the image fallback, posted because startFallback
            // must run on the main thread.
            case "onVideoError":
                mainHandler.post(this::startFallback);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first call passes the compareAndSet. It stops tracking, cancels the fallback's
     * timers and image request, releases the stub container and Core instance, removes the splash
     * view from its parent and clears both listeners, so nothing is delivered afterwards.
     */
    public final void destroy() {
        if (!destroyed.compareAndSet(false, true)) return;
        com.tapsdk.tapad.internal.ionia.TouchTracker activeTracker=tracker;
        if(activeTracker!=null)activeTracker.stop();
        tracker=null;
        SplashFallback activeFallback = fallback;
        fallback = null;
        // The fallback's released flag is claimed here, so its cleanup runs only once.
        if (activeFallback != null && activeFallback.released.compareAndSet(false, true)) {
            activeFallback.handler.removeCallbacks(activeFallback.tickTask);
            activeFallback.handler.removeCallbacks(activeFallback.closeTask);
            ImageLoader.cancel(activeFallback.imageRequest);
            activeFallback.container.removeAllViews();
        }
        if (containerId > 0) {
            com.tapsdk.tapad.internal.runtime.plugin.stub.StubRegistry.release(
                containerId);
            containerId = -1;
        }
        FeedInstance inst = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (inst != null) inst.release();
        if (splashView != null && splashView.getParent() instanceof ViewGroup) {
            ((ViewGroup) splashView.getParent()).removeView(splashView);
        }
        if (splashView != null) splashView.removeAllViews();
        splashView = null;
        ready = false;
        presenting = false;
        splashListener = null;
        interactionListener = null;
    }

    /**
     * Reports the load to the tracer with the stored req_uuid, or an empty string when
     * updateExtraInfo stored none.
     */
    public final void trackLoad() {
        Object reqUuid;
        synchronized (extraInfo) {
            reqUuid = extraInfo.get("req_uuid");
        }
        com.tapsdk.tapad.internal.ionia.AdTracerEmitter.INSTANCE.trackLoad(
            reqUuid == null ? "" : String.valueOf(reqUuid), "", false, 0L);
    }

    /**
     * Re-posts itself to the main thread when called elsewhere, then hands out one
     * SplashAdWrapper; the listener field is cleared before the call, so it is not called twice.
     */
    public final void deliverLoaded() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::deliverLoaded);
            return;
        }
        if (destroyed.get() || delivered) return;
        delivered = true;
        SplashAdWrapper wrapper = new SplashAdWrapper(this);
        TapAdNative.SplashAdListener l = splashListener;
        splashListener = null;
        if (l != null) l.onSplashAdLoad(wrapper);
    }

    /**
     * finish reports the stage held before finishing. Stage 3 ends here with nothing delivered;
     * stage 1, which createInstance sets just before ad_load_instance, turns the error into a
     * fallback load. Example: onSplashAdError while the load is in flight delivers onSplashAdLoad
     * with fallbackMode set, not onError.
     */
    public final void deliverError(Exception e) {
        int previousStage = state.finish();
        if (previousStage == 3) return;
        boolean useFallback = previousStage == 1;
        // The fallback choice is made on the calling thread before posting, so the stage is read
        // only once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> deliverErrorWith(e, useFallback));
            return;
        }
        deliverErrorWith(e, useFallback);
    }

    /**
     * Main-thread half of deliverError: releases the Core instance, then either reports a fallback
     * load or sends onError once.
     */
    public final void deliverErrorWith(Exception e, boolean useFallback) {
        if (destroyed.get() || delivered) return;
        FeedInstance inst = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (inst != null) inst.release();
        if (useFallback) {
            // A load already in progress is reported as loaded and shown through the fallback.
            fallbackMode = true;
            ready = true;
            deliverLoaded();
            return;
        }
        delivered = true;
        CommonListener l = splashListener;
        splashListener = null;
        if (l != null) {
            // AdInstance.errorCode gets the code from the exception, given INTERNAL_ERROR's code
            // as its default.
            l.onError(AdInstance.errorCode(e, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                AdInstance.errorMessage(e));
        }
    }

    /**
     * Creates the splash view lazily, once per ad; its attach listener calls present, so adding
     * the view to a window is what starts presentation. Returns null after destroy or without an
     * Activity.
     */
    public static FrameLayout getOrCreateSplashView(SplashAd owner, Activity activity) {
        if (owner.destroyed.get() || activity == null) return null;
        if (owner.splashView != null) return owner.splashView;
        SplashTouchLayout view = new SplashTouchLayout(owner, activity);
        view.setBackgroundColor(Color.BLACK);
        view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        view.addOnAttachStateChangeListener(new SplashAttachListener(owner, activity, view));
        owner.splashView = view;
        return view;
    }

    public final void present(Activity activity, SplashTouchLayout container) {
        // ready is consumed here, so a second attach returns early and only one presentation runs
        // per load.
        if (destroyed.get() || presenting || !ready) return;
        presenting = true;
        ready = false;
        if (fallbackMode) {
            startFallback();
            return;
        }
        FeedInstance inst = getActiveInstance();
        if (inst == null) {
            startFallback();
            return;
        }
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        HostAPIImpl hostApi = runtime.hostApi;
        // With no hostApi, presentation still goes ahead without the surface registration.
        if (hostApi != null) {
            hostApi.registerAdSurface(inst.id, inst.module, this, this, activity);
        }
        // An id of 0 or less from register means no container, so the fallback takes over.
        containerId = com.tapsdk.tapad.internal.runtime.plugin.stub.StubRegistry.register(container, 3);
        if (containerId <= 0) {
            startFallback();
            return;
        }
        // Core answers with an int code through onNativeErrorCode; the container's window flags
        // are passed along.
        inst.module.invokeWithCallback("ad_present_splash_instance_v2", this::onNativeErrorCode, new Object[]{
            inst.id, containerId,
            ViewWindowFlags.windowFlags(container)});
    }

    public final void onNativeErrorCode(int errorCode) {
        switch (errorCode) {
            // Codes -9360 through -9351 arriving before the ad is shown destroy it instead of
            // falling back.
            case -9360: case -9359: case -9358: case -9357: case -9356:
            case -9355: case -9354: case -9353: case -9352: case -9351:
                if (!shown && !destroyed.get()) {
                    destroy();
                    return;
                }
                break;
            default:
                break;
        }
        // Any code of 0 or less before show starts the fallback, on the main thread since Core may
        // answer from its own. For example, -1 before show falls back, -9355 before show
        // destroys, and -9355 after show does nothing.
        if (errorCode <= 0 && !shown && !destroyed.get()) mainHandler.post(this::startFallback);
    }

    /**
     * Forwards a win or loss notice to Core as JSON built from the caller's map, or an empty
     * object for null. It is skipped when no live instance exists, and any failure is ignored.
     */
    public static void sendNotification(SplashAd owner, boolean isWin, Map map) {
        FeedInstance inst = owner.getActiveInstance();
        if (inst == null) return;
        String method = isWin ? "ad_send_win_notification_instance"
            : "ad_send_loss_notification_instance";
        try {
            JSONObject json = map == null ? new JSONObject() : new JSONObject(map);
            inst.module.invokeDetached(method, inst.id, json.toString());
        } catch (Throwable ignored) {}
    }

    /**
     * Rebuilds the media extra info from the load payload plus local values. request_id falls back
     * to the request's id, and trace_id uses req_uuid, else the request id. Example: a payload
     * without req_uuid and requestId "r1" yields request_id "r1", trace_id "r1" and no req_uuid
     * key.
     */
    public final void updateExtraInfo(JSONObject details) {
        HashMap map = ExtraInfoMapper.fromJson(details);
        map.put("bid_price", price);
        String adnTrackId = this.adnTrackId;
        if (!TextUtils.isEmpty(adnTrackId)) map.put("adn_track_id", adnTrackId);
        String reqId = details.optString("request_id", request.requestId);
        if (!TextUtils.isEmpty(reqId)) map.put("request_id", reqId);
        String reqUuid = details.optString("req_uuid", "");
        if (!TextUtils.isEmpty(reqUuid)) map.put("req_uuid", reqUuid);
        String traceId = request.requestId;
        if (TextUtils.isEmpty(reqUuid)) reqUuid = traceId == null ? "" : traceId;
        if (!TextUtils.isEmpty(reqUuid)) {
            map.put("trace_id", reqUuid);
        }
        // Cleared and refilled under the lock, so getMediaExtraInfo never copies a half-built map.
        synchronized (extraInfo) {
            extraInfo.clear();
            extraInfo.putAll(map);
        }
    }
}
