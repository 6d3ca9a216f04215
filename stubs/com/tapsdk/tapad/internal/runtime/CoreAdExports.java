// Stand-in for the ad service (outside code): its ad server and the ad exports of its "core" guest.
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/*
 * Stand-in for the ad service: its ad server and the ad part of its "core" guest module. WasmModule
 * installs these exports; they answer from the request and from this stand-in's state only, and
 * draw through the host API as the guest does. Ad images point at the app's bundled placeholder,
 * as no outside host may be reached.
 *
 * Ad types (ad_load_instance): reward_video, interstitial, banner, splash, native_feed.
 * Exports: adn_publisher_init_v1(json) -> 0 or an error code; ad_load_instance(id, type, json);
 *   ad_is_ready_instance(id), ad_native_feed_is_valid_instance(id) -> 1 / 0;
 *   ad_present_reward_video_instance, ad_present_interstitial_instance, ad_present_banner_instance,
 *   ad_present_splash_instance_v2, ad_render_splash, ad_present_native_feed_media_instance,
 *   ad_render_native_feed_media (id, containerId, windowFlags, callback(code));
 *   ad_send_win_notification_instance, ad_send_loss_notification_instance,
 *   ad_native_feed_bidding_instance, ad_native_feed_event_instance (id, json) -> recorded;
 *   host_event(type, int[] args, extra): type 1 is a click on a view this guest listens to.
 * Events to an instance (HostAPIImpl.callbackNative): onRewardVideoAdLoaded, onInterstitialAdLoaded,
 *   onBannerAdLoaded, onSplashAdLoaded, onNativeFeedAdLoaded and the matching ...AdError
 *   {code, message}; onAdShow, onAdValidShow, onAdClick, onRewardVerify {reward_valid,
 *   reward_amount, reward_name, code, message}, onAdSkip, onAdClose.
 */
final class CoreAdExports {
    static final int ERROR_BAD_PUBLISHER = 40101;
    static final int ERROR_NO_PUBLISHER = 40100;
    static final int ERROR_NO_SPACE = 40001;
    static final int ERROR_UNKNOWN_TYPE = 40002;
    /** Present answer for an ad that is unknown, expired or already presented. */
    static final int ERROR_NO_AD = -9351;
    static final long EXPIRE_MS = 30 * 60 * 1000L;
    static final int FEED_BATCH = 3;
    /** The ad spaces this server knows, each with the one ad type it serves. */
    static final Map<Long, String> SPACES = Map.of(1074047L, "reward_video", 1074048L, "banner",
        1074049L, "interstitial", 1074050L, "splash", 1074051L, "native_feed");

    static final class Ad {
        final int instanceId;
        final String type;
        final JSONObject detail;
        final long expireAt;
        final List<JSONObject> notices = new ArrayList<>();
        final List<Integer> callbacks = new ArrayList<>();
        volatile boolean presented;
        int surfaceId = -1;

        Ad(int instanceId, String type, JSONObject detail, long expireAt) {
            this.instanceId = instanceId;
            this.type = type;
            this.detail = detail;
            this.expireAt = expireAt;
        }
    }

    final WasmModule module;
    volatile JSONObject publisher;
    final Map<Integer, Ad> ads = new ConcurrentHashMap<>();
    final Map<Integer, Runnable> clicks = new ConcurrentHashMap<>();
    final AtomicInteger nextCallback = new AtomicInteger(1);

    CoreAdExports(WasmModule module) {
        this.module = module;
    }

    static void install(WasmModule module) {
        CoreAdExports core = new CoreAdExports(module);
        module.exports.put("adn_publisher_init_v1", (m, a) -> core.initPublisher((String) a[0]));
        module.exports.put("ad_load_instance", (m, a) -> core.load((Integer) a[0], (String) a[1], (String) a[2]));
        WasmModule.Export ready = (m, a) -> core.isReady((Integer) a[0]) ? 1 : 0;
        module.exports.put("ad_is_ready_instance", ready);
        module.exports.put("ad_native_feed_is_valid_instance", ready);
        WasmModule.Export present = (m, a) ->
            core.present((Integer) a[0], (Integer) a[1], (WasmModule.CodeCallback) a[a.length - 1]);
        for (String name : new String[]{"ad_present_reward_video_instance", "ad_present_interstitial_instance",
            "ad_present_banner_instance", "ad_present_splash_instance_v2", "ad_render_splash",
            "ad_present_native_feed_media_instance", "ad_render_native_feed_media"}) {
            module.exports.put(name, present);
        }
        for (String[] notice : new String[][]{{"ad_send_win_notification_instance", "win"},
            {"ad_send_loss_notification_instance", "loss"}, {"ad_native_feed_bidding_instance", "bidding"},
            {"ad_native_feed_event_instance", "event"}}) {
            module.exports.put(notice[0], (m, a) -> core.notice((Integer) a[0], notice[1], (String) a[1]));
        }
        module.exports.put("host_event", (m, a) -> core.hostEvent((Integer) a[0], (int[]) a[1]));
    }

    int initPublisher(String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        if (config.optLong("media_id", 0L) <= 0 || config.optString("media_key", "").isEmpty()) {
            return ERROR_BAD_PUBLISHER;
        }
        publisher = config;
        return 0;
    }

    static String eventType(String type) {
        switch (type) {
            case "reward_video": return "RewardVideoAd";
            case "interstitial": return "InterstitialAd";
            case "banner": return "BannerAd";
            case "splash": return "SplashAd";
            case "native_feed": return "NativeFeedAd";
            default: return null;
        }
    }

    /** Answers like an ad server: an ad built from the request, or a load error with its code. */
    int load(int instanceId, String type, String requestJson) throws JSONException {
        JSONObject request = new JSONObject(requestJson);
        long spaceId = request.optLong("space_id", 0L);
        String kind = eventType(type);
        int code = kind == null ? ERROR_UNKNOWN_TYPE : publisher == null ? ERROR_NO_PUBLISHER
            : !type.equals(SPACES.get(spaceId)) ? ERROR_NO_SPACE : 0;
        if (code != 0) {
            emit(instanceId, kind == null ? "onError" : "on" + kind + "Error", new JSONObject()
                .put("code", code).put("message", code == ERROR_NO_SPACE ? "unknown ad space " + spaceId
                    : code == ERROR_NO_PUBLISHER ? "publisher not initialized" : "unknown ad type " + type));
            return code;
        }
        long expireAt = System.currentTimeMillis() + EXPIRE_MS;
        String image = "android.resource://" + publisher.optString("package_name")
            + "/drawable/tapad_feed_extreme_fallback";
        JSONObject ad = new JSONObject()
            .put("title", "广告 " + spaceId)
            .put("price", 100 + spaceId % 900)
            .put("expire_time", expireAt)
            .put("space_id", spaceId)
            .put("request_id", request.optString("request_id"))
            .put("req_uuid", UUID.randomUUID().toString())
            .put("adn_track_id", UUID.randomUUID().toString())
            .put("reward_name", request.optString("reward_name"))
            .put("reward_amount", request.optInt("reward_amount"));
        if ("splash".equals(type)) ad.put("image_url", image);
        if ("native_feed".equals(type)) {
            JSONArray items = new JSONArray();
            for (int i = 1; i <= FEED_BATCH; i++) {
                items.put(new JSONObject().put("item_id", i).put("title", "广告 " + spaceId + " #" + i)
                    .put("description", "space " + spaceId).put("image_mode", 1).put("interaction_type", 0)
                    .put("images", new JSONArray().put(new JSONObject()
                        .put("image_url", image).put("width", 360).put("height", 240))));
            }
            ad.put("items", items);
        }
        ads.put(instanceId, new Ad(instanceId, type, ad, expireAt));
        emit(instanceId, "on" + kind + "Loaded", ad);
        return 0;
    }

    boolean isReady(int instanceId) {
        Ad ad = ads.get(instanceId);
        return ad != null && !ad.presented && System.currentTimeMillis() < ad.expireAt;
    }

    /** Draws the ad into the registered container, then reports show and valid show. */
    int present(int instanceId, int containerId, WasmModule.CodeCallback callback) throws JSONException {
        Ad ad = ads.get(instanceId);
        HostAPIImpl host = module.host;
        int code = ad == null || host == null || !isReady(instanceId) ? ERROR_NO_AD : 0;
        int sid = -1;
        if (code == 0) {
            sid = host.surfaceCreate(instanceId, ad.type);
            code = sid < 0 ? sid : host.surfaceAttach(sid, containerId, ad.type);
        }
        if (code != 0) {
            if (sid > 0) host.surfaceDestroy(sid);
            callback.onCode(code);
            return code;
        }
        ad.presented = true;
        ad.surfaceId = sid;
        draw(host, sid, ad);
        emit(instanceId, "onAdShow", new JSONObject());
        emit(instanceId, "onAdValidShow", new JSONObject());
        callback.onCode(0);
        return 0;
    }

    void draw(HostAPIImpl host, int sid, Ad ad) throws JSONException {
        boolean banner = "banner".equals(ad.type);
        int body = host.viewCreate(sid, 0, new JSONObject().put("name", "ad_body")
            .put("style", new JSONObject().put("backgroundColor", "#1E1E1E")).toString());
        host.viewSetLayout(sid, body, 0, 0, 0, banner ? 60 : 0);
        host.viewAddChild(sid, 0, body);
        String image = ad.detail.optString("image_url", "");
        if (!image.isEmpty()) {
            int picture = host.viewCreate(sid, 2, new JSONObject().put("name", "ad_image").put("src", image).toString());
            host.viewSetLayout(sid, picture, 0, 0, 0, 0);
            host.viewAddChild(sid, body, picture);
        }
        int title = host.viewCreate(sid, 1, new JSONObject().put("name", "ad_title")
            .put("text", ad.detail.optString("title"))
            .put("style", new JSONObject().put("color", "#FFFFFF").put("fontSize", "18")).toString());
        host.viewSetLayout(sid, title, 16, 16, 200, 28);
        host.viewAddChild(sid, body, title);
        int close = host.viewCreate(sid, 1, new JSONObject().put("name", "ad_close")
            .put("text", "splash".equals(ad.type) ? "跳过" : "关闭")
            .put("style", new JSONObject().put("color", "#FFFFFF").put("backgroundColor", "#80000000")
                .put("textAlign", "center")).toString());
        host.viewSetLayout(sid, close, banner ? 224 : 16, banner ? 14 : 56, 64, 32);
        host.viewAddChild(sid, body, close);
        host.viewOnClick(sid, close, listen(ad, () -> close(ad)));
        host.viewOnClick(sid, body, listen(ad, () -> emit(ad.instanceId, "onAdClick", new JSONObject())));
        host.viewShow(sid, body);
    }

    int listen(Ad ad, Runnable action) {
        int id = nextCallback.getAndIncrement();
        clicks.put(id, action);
        ad.callbacks.add(id);
        return id;
    }

    /** The close / skip button: a rewarded ad verifies its reward first; the surface goes away. */
    void close(Ad ad) {
        try {
            if ("reward_video".equals(ad.type)) {
                emit(ad.instanceId, "onRewardVerify", new JSONObject().put("reward_valid", ad.presented)
                    .put("reward_amount", ad.detail.optInt("reward_amount"))
                    .put("reward_name", ad.detail.optString("reward_name")).put("code", 0).put("message", ""));
            }
            if ("splash".equals(ad.type)) emit(ad.instanceId, "onAdSkip", new JSONObject());
            emit(ad.instanceId, "onAdClose", new JSONObject());
        } catch (JSONException ignored) {
        }
        clicks.keySet().removeAll(ad.callbacks);
        HostAPIImpl host = module.host;
        if (host != null) host.surfaceDestroy(ad.surfaceId);
    }

    int notice(int instanceId, String kind, String json) throws JSONException {
        Ad ad = ads.get(instanceId);
        if (ad == null) return -1;
        synchronized (ad.notices) {
            ad.notices.add(new JSONObject().put("kind", kind).put("payload", new JSONObject(json)));
        }
        return 0;
    }

    int hostEvent(int type, int[] args) {
        Runnable action = type == 1 && args != null && args.length > 0 ? clicks.get(args[0]) : null;
        if (action != null) action.run();
        return 0;
    }

    void emit(int instanceId, String event, JSONObject payload) {
        HostAPIImpl host = module.host;
        if (host != null) host.callbackNative(-1, instanceId, event, payload.toString());
    }
}
