/*
 * Drives one Native Feed load against the Dirichlet Core module and owns the items it returns.
 * loadAds stores the listener and asks the runtime for the module; verifyExports, given that
 * module, checks the required exports and queues instantiateFeed on the runtime worker, which
 * creates and registers a Core instance and issues ad_load_instance. Core events reach onEvent,
 * move to the main thread, and become NativeFeedItem objects keyed by item_id before deliverAds
 * hands the batch to the listener once. Failures go through fail, which gives either an error or a
 * local fallback item; release closes items and instance, then runs any task queued by
 * whenReleased.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.constants.ErrorCodeEnum;
import com.tapsdk.tapad.internal.ionia.AdTracerEmitter;
import com.tapsdk.tapad.internal.runtime.FeedInstance;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;
import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;
import com.tapsdk.tapad.internal.runtime.plugin.stub.WebViewLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Feed controller. Collects the batch returned by Core and maps each item_id to a native
 * item; release closes the whole batch once.
 */
public final class FeedAdLoader implements PluginCallback {

    /**
     * Used whenever the weakly held context has been cleared, for the webview launcher and the
     * fallback item.
     */
    public final Context appContext;
    public final WeakReference<Context> contextRef;
    public final AdRequest request;
    /**
     * Listener callbacks and all itemsById work are re-posted through this handler when called off
     * the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Its state moves from 0 to 1 only in instantiateFeed, just before ad_load_instance; fail
     * reads it to choose between error and fallback and does nothing in state 3.
     */
    public final RequestLifecycle lifecycle = new RequestLifecycle();
    /**
     * Keyed by positive item_id in insertion order. It is touched on the main thread through
     * onEvent, deliverAds and doRelease.
     */
    public final LinkedHashMap<Integer, NativeFeedItem> itemsById = new LinkedHashMap<>();
    /**
     * Set once by release and checked at every entry point, so late events, deliveries and
     * failures are dropped after release.
     */
    public final AtomicBoolean destroyed = new AtomicBoolean(false);

    /**
     * Volatile because instantiateFeed writes it on the runtime worker while failWithFallback and
     * doRelease read and clear it on the main thread.
     */
    public volatile WeakReference<FeedInstance> instanceRef = new WeakReference<>(null);
    public TapAdNative.FeedAdListener feedAdListener;
    /**
     * Main-thread flag set by deliverAds or failWithFallback; once true neither reports again, so
     * the listener sees at most one result through them.
     */
    public boolean loadDelivered;
    /**
     * Single slot: a second whenReleased before release replaces the first task.
     */
    public Runnable pendingTask;

    public FeedAdLoader(Context context, AdRequest request) {
        // A null context fails here with a NullPointerException.
        this.appContext = context.getApplicationContext();
        this.contextRef = new WeakReference<>(context);
        this.request = request;
    }

    /**
     * Creates the local fallback item delivered when a Native Feed load fails after Core loading
     * has started.
     */
    public static List createFallbackAds(Context context) {
        // The fallback gets its own loader with space id 0, so the item has an owner whose release
        // closes it, separate from the failed loader.
        AdRequest fallbackRequest = new AdRequest.Builder().withSpaceId(0L).build();
        FeedAdLoader loader = new FeedAdLoader(context, fallbackRequest);
        JSONObject data = new JSONObject();
        // Each put has its own try, so one failing field does not keep the later fields from being
        // set.
        try {
            data.put("item_id", 1);
        } catch (Throwable ignored) {
        }
        try {
            data.put("title", "精彩内容");
        } catch (Throwable ignored) {
        }
        try {
            data.put("description", "更多内容即将呈现");
        } catch (Throwable ignored) {
        }
        try {
            data.put("image_mode", 1);
        } catch (Throwable ignored) {
        }
        try {
            data.put("interaction_type", 0);
        } catch (Throwable ignored) {
        }

        JSONObject imageInfo = new JSONObject();
        String fallbackImage = "android.resource://" + context.getPackageName() + "/"
                + R.drawable.tapad_feed_extreme_fallback;
        try {
            imageInfo.put("image_url", fallbackImage);
        } catch (Throwable ignored) {
        }
        try {
            imageInfo.put("width", 360);
        } catch (Throwable ignored) {
        }
        try {
            imageInfo.put("height", 240);
        } catch (Throwable ignored) {
        }
        JSONArray images = new JSONArray();
        images.put(imageInfo);
        try {
            data.put("images", images);
        } catch (Throwable ignored) {
        }

        JSONObject extra = new JSONObject();
        try {
            extra.put("extreme_fallback", true);
        } catch (Throwable ignored) {
        }
        try {
            data.put("media_extra_info", extra);
        } catch (Throwable ignored) {
        }
        // Item id 1 matches the item_id written into the data above.
        NativeFeedItem item = new NativeFeedItem(loader, 1, data);
        item.isFallback = true;
        // Registered in the fallback loader's map, so releasing that loader also releases this
        // item.
        loader.itemsById.put(item.itemId, item);
        // The returned list is immutable and always holds exactly this one item.
        return Collections.singletonList(item);
    }

    /**
     * Runs on the runtime queue: binds this host to a new Core instance and calls ad_load_instance.
     */
    public void instantiateFeed(DirichletRuntime runtime, WasmModule module) {
        // Order matters: publisher init, then instance creation and storing, then the destroyed
        // check, then host registration, and only then the load call.
        try {
            // Failing here leaves the lifecycle at 0, so fail reports an error rather than the
            // fallback item.
            if (!AdSdkInitializer.INSTANCE.initialize(appContext, runtime, module)) {
                fail(new IllegalStateException("ADN publisher is not initialized"));
                return;
            }
            WeakReference<FeedInstance> created = FeedInstance.create(module, this::onEvent);
            FeedInstance instance = created.get();
            // Stored before the check, so a release after it finds the instance and closes it. A
            // loader released during creation closes the fresh instance so it is not left open.
            this.instanceRef = created;
            // If the loader is already destroyed, failWithFallback will drop the posted failure,
            // so only the instance release matters.
            if (instance == null || destroyed.get()) {
                if (instance != null) instance.release();
                fail(new IllegalStateException("Core Native Feed instance creation failed"));
                return;
            }
            // This loader is registered for both host roles of the instance.
            runtime.registerInstance(instance.id, module, this, this);
            JSONObject requestJson = RequestJsonBuilder.build(request);
            // Only one transition from 0 to 1 succeeds; if the state has moved, the load call is
            // skipped without reporting anything here.
            if (!lifecycle.state.compareAndSet(0, 1)) return;
            module.callExport("ad_load_instance", instance.id, "native_feed", requestJson.toString());
        } catch (Throwable throwable) {
            // Catches anything from the steps above, including callExport; after the state became
            // 1, fail delivers the fallback item instead of an error.
            fail(new RuntimeException("Core Native Feed preparation failed", throwable));
        }
    }

    /** Receives a Native Feed host event; always handled on the main thread. */
    @Override
    public void onEvent(String eventName, String eventJson) {
        // Checked again after the hop, because the re-posted call re-enters this method.
        if (destroyed.get()) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onEvent(eventName, eventJson));
            return;
        }
        switch (eventName) {
            case "onNativeFeedAdLoaded": {
                ArrayList<NativeFeedItem> loaded = new ArrayList<>();
                try {
                    // A null payload is parsed as an empty object, which yields no items and ends
                    // in the empty-batch failure below.
                    JSONObject payload = new JSONObject(eventJson != null ? eventJson : "{}");
                    JSONArray items = payload.optJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject itemData = items.optJSONObject(i);
                            if (itemData == null) continue;
                            // Missing or non-positive ids and ids already in the map are skipped;
                            // for ids [3, 3, 0] only one item, id 3, is created.
                            int itemId = itemData.optInt("item_id", 0);
                            if (itemId <= 0 || itemsById.containsKey(itemId)) continue;
                            NativeFeedItem item = new NativeFeedItem(this, itemId, itemData);
                            itemsById.put(itemId, item);
                            loaded.add(item);
                        }
                    }
                    // The request id defaults to an empty string when absent.
                    AdTracerEmitter.INSTANCE.trackLoad(payload.optString("req_uuid", ""), "", false, 0L);
                } catch (Throwable throwable) {
                    // Items added to the map before a parse error remain there until release.
                    fail(new IllegalArgumentException("Invalid Native Feed callback", throwable));
                    return;
                }
                if (loaded.isEmpty()) {
                    fail(new IllegalStateException("Core Native Feed returned an empty batch"));
                    return;
                }
                // The listener gets a copy rather than the local list.
                deliverAds(new ArrayList(loaded));
                return;
            }
            case "onError":
            case "onCoreRuntimeFatal":
                // After delivery these are ignored; onNativeFeedAdError still calls fail, which
                // failWithFallback then drops once loadDelivered is set.
                if (!loadDelivered) {
                    fail(AdInstance.errorFromJson(eventJson));
                }
                return;
            case "onNativeFeedAdError":
                fail(AdInstance.errorFromJson(eventJson));
                return;
            case "open_internal_webview": {
                int surfaceId = -1;
                try {
                    surfaceId = new JSONObject(eventJson != null ? eventJson : "{}")
                            .optInt("surfaceId", -1);
                } catch (Throwable ignored) {
                }
                // Only events without a positive surfaceId open a webview from here.
                if (surfaceId > 0) return;
                Context context = contextRef.get();
                WebViewLauncher.open(context != null ? context : appContext, eventJson, 4, -1, -1);
                return;
            }
            // Any other event is routed by item_id to its item; unknown ids and unparseable
            // payloads are dropped.
            default:
                try {
                    JSONObject payload = new JSONObject(eventJson != null ? eventJson : "{}");
                    NativeFeedItem item = itemsById.get(payload.optInt("item_id", 0));
                    if (item != null) NativeFeedItem.handleEvent(item, eventName, payload);
                } catch (Throwable ignored) {
                }
        }
    }

    /** Notifies the listener of the batch once. */
    public void deliverAds(List ads) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> deliverAds(ads));
            return;
        }
        // Destruction or an earlier delivery or failure makes this a no-op.
        if (destroyed.get() || loadDelivered) return;
        loadDelivered = true;
        TapAdNative.FeedAdListener listener = feedAdListener;
        feedAdListener = null;
        if (listener != null) listener.onFeedAdLoad(ads);
    }

    /** Starts loading through the Dirichlet runtime module. */
    public void loadAds(TapAdNative.FeedAdListener listener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> loadAds(listener));
            return;
        }
        // Stored before the module load starts, so any later delivery or failure finds it.
        this.feedAdListener = listener;
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        runtime.loadModule(new ModuleLoadRequest(new FeedModuleCallback(this, runtime)));
    }

    public void fail(Exception exception) {
        // The state is read on the calling thread, before the hop to the main thread.
        int state = lifecycle.current();
        if (state == 3) return;
        // State 1 means ad_load_instance was already issued; only then is the local fallback
        // item delivered instead of an error.
        boolean allowShellFallback = state == 1;
        mainHandler.post(() -> failWithFallback(exception, allowShellFallback));
    }

    public void failWithFallback(Exception exception, boolean allowShellFallback) {
        if (destroyed.get() || loadDelivered) return;
        FeedInstance instance = instanceRef.get();
        // Cleared before release so doRelease will not close the same instance again.
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.release();
        // Set even without a listener, so later deliveries and failures are dropped.
        loadDelivered = true;
        TapAdNative.FeedAdListener listener = feedAdListener;
        feedAdListener = null;
        if (listener != null) {
            if (allowShellFallback) {
                Context context = contextRef.get();
                listener.onFeedAdLoad(createFallbackAds(context != null ? context : appContext));
            } else {
                listener.onError(AdInstance.errorCode(
                        exception, ErrorCodeEnum.INTERNAL_ERROR.getCode()),
                        AdInstance.errorMessage(exception));
            }
        }
    }

    public void verifyExports(DirichletRuntime runtime, WasmModule module) {
        if (destroyed.get() || loadDelivered) return;
        // The first missing export fails the load and its name is put into the message.
        String[] required = {
                "ad_load_instance",
                "ad_native_feed_event_instance",
                "ad_native_feed_bidding_instance",
                "ad_native_feed_is_valid_instance",
                "ad_present_native_feed_media_instance",
                "ad_render_native_feed_media",
        };
        for (String name : required) {
            if (!module.hasExport(name)) {
                fail(new IllegalStateException("Core Native Feed export missing: " + name));
                return;
            }
        }
        // If the worker queue refuses the task, the load fails at state 0 and reports an error.
        if (!runtime.postToWorker(() -> instantiateFeed(runtime, module))) {
            fail(new IllegalStateException("Core runtime queue unavailable"));
        }
    }

    /** Runs the task once the loader is released; immediately if it already is. */
    public void whenReleased(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> whenReleased(task));
            return;
        }
        // Already released: the task runs at once on the main thread and is not stored.
        if (destroyed.get()) {
            if (task != null) task.run();
            return;
        }
        this.pendingTask = task;
    }

    /** Idempotently closes the whole batch and instance at the end of the Native Feed lifecycle. */
    public void release() {
        // destroyed is set at once even when doRelease is posted, so events arriving before it
        // runs are already dropped.
        if (!destroyed.compareAndSet(false, true)) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(this::doRelease);
            return;
        }
        doRelease();
    }

    public void doRelease() {
        // Iterates a snapshot so item.release can touch itemsById without a
        // ConcurrentModificationException.
        for (NativeFeedItem item : new ArrayList<>(itemsById.values())) item.release(false);
        itemsById.clear();
        feedAdListener = null;
        FeedInstance instance = instanceRef.get();
        instanceRef = new WeakReference<>(null);
        if (instance != null) instance.release();
        // The pending task runs last, after items and instance are closed.
        Runnable task = pendingTask;
        pendingTask = null;
        if (task != null) task.run();
    }

    /**
     * Returns null when no instance is held or when it has been released.
     */
    public static FeedInstance getActiveInstance(FeedAdLoader loader) {
        FeedInstance instance = loader.instanceRef.get();
        if (instance == null) return null;
        // released is read under the instance lock; a released instance is reported as null.
        synchronized (instance) {
            return instance.released ? null : instance;
        }
    }

    /**
     * Builds a one-field object; with a null type, JSONObject.put removes the key and an empty
     * object is returned.
     */
    public static JSONObject createEventJson(String type) {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
        } catch (Throwable ignored) {
        }
        return json;
    }

    public static boolean isWifiConnected(Context context) {
        // Any exception, a missing service or no active network all give false.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // A non-positive density is treated as 1, so dp is returned unchanged; at density 2.75, 16
        // dp gives 44 px.
        if (density <= 0) density = 1.0f;
        return Math.round(dp * density);
    }

}
