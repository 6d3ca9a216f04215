/*
 * Static bridge between the JS game layer and the ad SDK; callbacks and JS entry points post to
 * the main thread through ui(). Each request becomes an AdSlot held in full (one rewarded or
 * interstitial at a time) or in banner, and active() checks that a callback's slot is still
 * current before it acts. A request passes the consent dialog if consent is not yet saved. Then
 * load initialises the SDK once and dispatches by type to listeners that call shown and finish.
 * finish is the single exit: it reports closed or error to JS, clears the slot, disposes the ad
 * and lets the banner return after a full-screen ad. Banners refresh on a 30 s timer that freezes
 * while they are hidden.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapInterstitialAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.HostAPIImpl;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public final class TapAdBridge {
  private static final String PRIVACY_KEY = "tapad_privacy_v2_oaid_1113902";
  private static final long REWARDED = 1074047L;
  private static final long BANNER   = 1074048L;
  private static final long INTERSTITIAL = 1074049L;
  private static final long BANNER_REFRESH_MS = 30000L; // 横幅刷新周期

  /** 一次广告展示请求的全部状态、SDK 对象与加载超时任务。 */
  static final class AdSlot {
    /**
     * Echoed back to JS as id; banner slots use an empty id and never send events.
     */
    final String requestId;
    final String adType;
    final AppActivity activity;
    /**
     * The loaded SDK ad, kept as Object so finish can dispose it whatever its type.
     */
    Object ad;
    boolean shown;
    boolean rewardStarted;
    /**
     * Set only by a valid reward verification; JS sees rewarded true only if the slot was also
     * shown.
     */
    boolean rewardGranted;
    Runnable timeoutTask;
    AdSlot(String requestId, String adType) {
      this.requestId = requestId;
      this.adType = adType;
      // Captured at creation so active() rejects callbacks after the activity is replaced, and
      // send targets the requesting activity.
      this.activity = TapAdBridge.activity;
    }
  }

  static final Handler handler = new Handler(Looper.getMainLooper());
  static AppActivity activity;
  static FrameLayout bannerContainer;
  private static TapAdNative loader;
  private static boolean consent;
  /**
   * Set by block and cleared only by attach; while it is set, active and playable both fail.
   */
  private static boolean blocked;
  static boolean bannerWanted;
  private static boolean foreground;
  /**
   * Uptime at which the scheduled refresh fires, 0 when none is pending; bannerRefreshRemaining
   * holds the time left while the timer is frozen.
   */
  private static long bannerRefreshAt;
  private static long bannerRefreshRemaining;
  /**
   * consentRequest is the slot waiting on the open consent dialog.
   */
  private static AdSlot full, banner, consentRequest;
  private static StyledMessageDialog consentDialog;
  private static final Runnable bannerRefresh = TapAdBridge::refreshBanner;

  /**
   * An activity still attached is detached first, so its pending ads, dialog and loader end with
   * it. Clears any earlier block. Consent comes from saved preferences and defaults to false, so a
   * fresh install asks first.
   */
  public static void attach(AppActivity current) {
    if (activity != null && activity != current) detach(activity);
    activity = current;
    blocked = false;
    // Starts in the background, so the banner stays hidden until setForeground(true).
    foreground = false;
    consent = current.getSharedPreferences("tapad_consent", Context.MODE_PRIVATE)
        .getBoolean(PRIVACY_KEY, false);
  }

  /** Ad videos pause in the background and play again in the foreground, once the runtime runs. */
  public static void setForeground(final boolean next) {
    foreground = next;
    updateBannerVisibility();
    HostAPIImpl hostApi = DirichletRuntime.getInstance().hostApi;
    if (hostApi == null) return;
    if (next) hostApi.resumeAllVideos();
    else hostApi.pauseAllVideos();
  }

  public static void block() {
    blocked = true;
    bannerWanted = false;
    updateBannerVisibility();
    // Zeroed after updateBannerVisibility, which may just have frozen the timer, so no stale
    // refresh resumes later.
    bannerRefreshRemaining = 0L;
    if (consentDialog != null) {
      consentDialog.dismiss();
      consentDialog = null;
    }
    if (full != null) finish(full, "当前不可继续展示广告");
    discardBanner();
  }

  public static void detach(AppActivity closing) {
    if (activity != closing) return;
    block();
    // The native loader is tied to this activity; the next load creates a new one.
    if (loader != null) loader.dispose();
    loader = null;
    activity = null;
  }

  public static void showInterstitial(final String id) {
    ui(() -> start(id, "interstitial"));
  }

  public static void showBanner() {
    ui(() -> {
      // Only records the wish; updateBannerVisibility loads a banner or resumes the refresh timer
      // when canShowBanner allows.
      bannerWanted = true;
      updateBannerVisibility();
    });
  }

  public static void hideBanner() {
    ui(() -> {
      bannerWanted = false;
      updateBannerVisibility();
      if (banner != null && consentRequest == banner)
        discardBanner();
    });
  }

  public static void showRewarded(final String id) {
    ui(() -> start(id, "rewarded"));
  }

  public static void cancel(final String id) {
    ui(() -> {
      // Only the current full-screen request with a matching id is cancelled; a stale id does
      // nothing.
      if (full != null && full.requestId.equals(id))
        finish(full, "广告加载已取消");
    });
  }

  private static void start(String id, String adType) {
    if (activity == null) return;
    // Built even when the request is refused, so the error is reported against its id.
    AdSlot slot = new AdSlot(id, adType);
    if (!playable()) {
      send(slot, "error", "当前不可展示广告");
      return;
    }
    if ("banner".equals(adType)) {
      // A new banner slot replaces the old one; full-screen ads are limited to one at a time.
      banner = slot;
    } else if (full != null) {
      send(slot, "error", "已有广告正在加载或播放");
      return;
    } else {
      full = slot;
      // Hides the banner and freezes its refresh while the full-screen ad runs, because
      // canShowBanner requires full to be null.
      updateBannerVisibility();
      if (banner != null && consentRequest == banner)
        discardBanner();
    }
    // Fails only a slot that has not reported shown; load posts it with a 25 s delay, and shown or
    // a mounted banner cancels it.
    slot.timeoutTask = () -> {
      if (active(slot) && !slot.shown) finish(slot, "广告加载超时");
    };
    if (consent) {
      load(slot);
      return;
    }
    // Only one consent dialog at a time; a second request while it is open fails at once.
    if (consentDialog != null) {
      finish(slot, "请先完成广告隐私授权");
      return;
    }
    Spanned message = Html.fromHtml("广告服务由 TapADN 提供。请阅读 <a href=\""
        + "https://ssp.dirichlet.cn/docs/agreement/"
        + "\">TapADN 隐私政策</a>。同意后加载广告，并允许获取和使用 "
        + "OAID（开放匿名设备标识），用于广告投放与效果统计。其他可选设备信息采集仍关闭。");
    consentRequest = slot;
    // JS learns that consent is pending before the dialog appears.
    send(slot, "consent", null);
    (consentDialog = new StyledMessageDialog(activity, "广告 · 隐私说明", message)
        .addButton("同意并继续", true, () -> {
      consentDialog = null; consentRequest = null;
      // If the slot ended while the dialog was open, nothing is saved or loaded.
      if (!active(slot)) return;
      slot.activity.getSharedPreferences("tapad_consent", Context.MODE_PRIVATE)
          .edit().putBoolean(PRIVACY_KEY, true).apply();
      // Also read live by isCanUseOaid in the SDK controller below.
      consent = true;
      load(slot);
    }).addButton("暂不使用", false, () -> {
      consentDialog = null; consentRequest = null;
      finish(slot, "已取消广告授权");
    })).setOnCancelListener(d -> {
      consentDialog = null; consentRequest = null;
      finish(slot, "已取消广告授权");
    });
    consentDialog.show();
  }

  static boolean canShowBanner() {
    return bannerWanted && foreground && full == null && playable();
  }

  private static void refreshBanner() {
    // Timer state is cleared first, so if the banner cannot show now, the next visible update
    // refreshes at once.
    bannerRefreshAt = 0L;
    bannerRefreshRemaining = 0L;
    if (!canShowBanner()) return;
    // 替换既有横幅：丢弃旧实例，重新请求一支新广告
    discardBanner();
    // The load path reaches loadBanner, which rearms the 30 s interval.
    start("", "banner");
  }

  static void updateBannerVisibility() {
    boolean visible = canShowBanner();
    if (bannerContainer != null)
      bannerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (!visible) {
      // 冻结剩余刷新时间，待重新可见后在原定时点继续
      if (bannerRefreshAt != 0L) {
        // Example: refresh due at uptime 100000, hidden at 88000 → 12000 left; shown again at
        // 200000 → the refresh fires at 212000.
        bannerRefreshRemaining = Math.max(0L,
            bannerRefreshAt - SystemClock.uptimeMillis());
        bannerRefreshAt = 0L;
        handler.removeCallbacks(bannerRefresh);
      }
      return;
    }
    if (bannerRefreshAt != 0L) return;  // 倒计时已在运行
    if (bannerRefreshRemaining <= 0L && bannerContainer == null) {
      // 尚无横幅且无待刷新时间 → 立即加载一支广告
      if (banner == null) start("", "banner");
      return;
    }
    // 按剩余时间安排刷新
    bannerRefreshAt = SystemClock.uptimeMillis() + bannerRefreshRemaining;
    // With a mounted banner and 0 remaining, the zero delay refreshes on the next loop pass.
    handler.postDelayed(bannerRefresh, bannerRefreshRemaining);
  }

  private static void load(AdSlot slot) {
    // Checked again because consent can arrive long after the request.
    if (!active(slot) || !playable()) {
      finish(slot, "当前不可展示广告");
      return;
    }
    // The timeout starts only here, after consent, so time spent in the dialog does not count.
    handler.postDelayed(slot.timeoutTask, 25000L);
    try {
      // The SDK is initialised lazily on the first load; every optional device-data permission is
      // off except OAID, which follows consent.
      if (!TapAdSdk.isInitialized()) {
        TapAdSdk.init(activity.getApplicationContext(), new TapAdConfig.Builder()
            .withMediaId(Long.parseLong(activity.getString(R.string.tapad_media_id)))
            .withMediaName("魔塔新篇章")
            .withMediaKey(activity.getString(R.string.tapad_media_key))
            .withTapClientId(activity.getString(R.string.tap_client_id)).enableDebug(false)
            .shakeEnabled(false).withCustomController(new TapAdCustomController() {
              @Override public boolean isCanUseLocation() { return false; }
              @Override public boolean isCanUsePhoneState() { return false; }
              @Override public boolean isCanUseWifiState() { return false; }
              @Override public boolean alist() { return false; }
              @Override public boolean isCanUseWriteExternal() { return false; }
              @Override public boolean isCanUseAndroidId() { return false; }
              @Override public boolean isCanUseOaid() { return consent; }
              @Override public boolean isCanUsePhoneMacAddress() { return false; }
              @Override public boolean isCanUseSensor() { return false; }
              @Override public boolean isCanUseBssid() { return false; }
              @Override public boolean isCanUseSsid() { return false; }
            }).build());
        TapAdSdk.putMediaGlobalSettings("personal_ads_type", "0");
      }
      // Checked again after init so an initialisation that did not take effect ends the slot with
      // its own message.
      if (!TapAdSdk.isInitialized()) {
        finish(slot, "广告服务初始化失败");
        return;
      }
      // Created once per activity and reused by later loads; detach disposes it.
      if (loader == null) loader = TapAdManager.get().createAdNative(activity);
      if ("rewarded".equals(slot.adType)) loadReward(slot);
      else if ("banner".equals(slot.adType)) loadBanner(slot);
      else loadInterstitial(slot);
    } catch (Exception e) {
      finish(slot, "广告加载失败，请检查配置或网络");
    }
  }

  /** 加载横幅广告。 */
  private static void loadBanner(AdSlot slot) {
    // 锁定下一次刷新的间隔：刷新周期不随单次展示时长变化
    bannerRefreshRemaining = BANNER_REFRESH_MS;
    // Arms the countdown now, at load time, if the banner is visible; otherwise it stays frozen at
    // 30 s.
    updateBannerVisibility();
    loader.loadBannerAd(new AdRequest.Builder().withSpaceId(BANNER).build(), new BannerLoader(slot));
  }

  /** 加载插屏广告。 */
  private static void loadInterstitial(AdSlot slot) {
    loader.loadInterstitialAd(new AdRequest.Builder().withSpaceId(INTERSTITIAL).build(), new InterstitialLoader(slot));
  }

  private static void loadReward(AdSlot slot) {
    loader.loadRewardVideoAd(new AdRequest.Builder().withSpaceId(REWARDED)
        .withRewardName("游戏奖励").withRewardAmount(1).build(), new TapAdNative.RewardVideoAdListener() {
          @Override public void onError(final int code, String message) {
            ui(() -> finish(slot, "激励广告加载失败（" + code + "）"));
          }
          @Override public void onRewardVideoAdLoad(final TapRewardVideoAd ad) {
            ui(() -> {
              if (!active(slot)) { ad.dispose(); return; }
              // Stored so finish can dispose the ad if caching never completes; showing waits for
              // onRewardVideoCached.
              if (!slot.rewardStarted) slot.ad = ad;
            });
          }
          @Override public void onRewardVideoCached(final TapRewardVideoAd ad) {
            ui(() -> showReward(slot, ad));
          }
        });
  }

  private static void showReward(AdSlot slot, TapRewardVideoAd ad) {
    if (!active(slot) || !playable()) { ad.dispose(); return; }
    // A second cached callback for the same slot does nothing.
    if (slot.rewardStarted) return;
    slot.rewardStarted = true;
    slot.ad = ad;
    try {
      if (!ad.isValid()) {
        finish(slot, "激励广告已过期");
        return;
      }
      ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
        @Override public void onAdShow(TapRewardVideoAd source) { ui(() -> shown(slot)); }
        @Override public void onAdClick(TapRewardVideoAd source) {}
        @Override public void onAdValidShow(TapRewardVideoAd source) {}
        @Override public void onAdClose(TapRewardVideoAd source) { ui(() -> finish(slot, null)); }
        @Override public void onVideoComplete(TapRewardVideoAd source) {}
        @Override public void onRewardVerify(TapRewardVideoAd source, boolean valid, int amount, String name, int code, String message) {
          ui(() -> {
            // Only a verification for a slot that is still active counts; send additionally
            // requires shown.
            if (active(slot) && valid) slot.rewardGranted = true;
          });
        }
        @Override public void onSkippedVideo(TapRewardVideoAd source) {}
        @Override public void onVideoError(TapRewardVideoAd source) {
          ui(() -> finish(slot, "激励视频播放失败"));
        }
      });
      ad.showRewardVideoAd(activity);
    } catch (Exception e) {
      finish(slot, "激励广告展示失败");
    }
  }

  static boolean active(AdSlot slot) {
    // The slot must belong to the current activity and still be the current full or banner slot.
    return slot != null && slot.activity == activity && !blocked && (full == slot || banner == slot);
  }
  static boolean playable() {
    return activity != null && !blocked && TapTapBridge.canPlay();
  }

  /** 广告展示确认——由展示回调触发。 */
  static void shown(AdSlot slot) {
    // Sends shown once per slot and cancels its load timeout.
    if (active(slot) && !slot.shown) {
      slot.shown = true;
      handler.removeCallbacks(slot.timeoutTask);
      send(slot, "shown", null);
    }
  }

  static void finish(AdSlot slot, String error) {
    // Slots that are already finished or replaced return here, so late SDK callbacks can call
    // finish freely.
    if (slot == null || full != slot && banner != slot) return;
    if (consentRequest == slot) {
      if (consentDialog != null) consentDialog.dismiss();
      consentDialog = null;
      consentRequest = null;
    }
    handler.removeCallbacks(slot.timeoutTask);
    // The toast appears only for rewarded failures, not when block caused them.
    if (error != null && "rewarded".equals(slot.adType) && !blocked)
      Toast.makeText(slot.activity, "广告暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
    send(slot, error == null ? "closed" : "error", error);
    boolean wasFull = full == slot;
    if (wasFull) full = null;
    if (banner == slot) {
      banner = null;
      if (bannerContainer != null) {
        if (bannerContainer.getParent() != null)
          ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
        bannerContainer = null;
      }
    }
    // Each SDK ad type has its own dispose, so the stored Object is checked against all three.
    if (slot.ad instanceof TapRewardVideoAd) ((TapRewardVideoAd) slot.ad).dispose();
    if (slot.ad instanceof TapInterstitialAd) ((TapInterstitialAd) slot.ad).dispose();
    if (slot.ad instanceof TapBannerAd) ((TapBannerAd) slot.ad).dispose();
    slot.ad = null;
    // Lets the banner return or resume its timer once the full-screen ad is gone.
    if (wasFull) updateBannerVisibility();
  }

  /** 放弃当前横幅槽位中的广告（容器移除 + SDK 资源释放），不发 JS 事件。 */
  static void discardBanner() {
    // The null error makes this a close, but send drops banner events, so JS hears nothing.
    if (banner != null) finish(banner, null);
  }

  private static void send(AdSlot slot, String state, String message) {
    if (slot.adType.equals("banner")) return;
    // A JS object literal with unquoted keys, evaluated directly; JSONObject.quote escapes the
    // values. Example: id "a", closed after a verified and shown reward while play is allowed →
    // {id:"a",state:"closed",rewarded:true,message:""}.
    final String json = "{id:" + JSONObject.quote(slot.requestId) + ",state:" + JSONObject.quote(state)
        + ",rewarded:" + (slot.rewardGranted && slot.shown && playable())
        + ",message:" + JSONObject.quote(message == null ? "" : message) + "}";
    slot.activity.runOnGLThread(() -> {
      // Skipped if the activity changed before the GL thread ran it.
      if (activity == slot.activity)
        Cocos2dxJavascriptJavaBridge.evalString("window.DungeonedTapAds && window.DungeonedTapAds.receive(" + json + ");");
    });
  }

  /**
   * Always queues, even from the main thread, so the action runs after the current callback
   * returns.
   */
  static void ui(Runnable action) { handler.post(action); }
}
