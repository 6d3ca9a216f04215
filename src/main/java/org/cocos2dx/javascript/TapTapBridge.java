package org.cocos2dx.javascript;

import android.view.View;
import android.view.ViewGroup;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in and play-time gate. The login screen stays over the game until the sign-in and the
 * compliance check admit a player; the bridges ask canPlay() from any thread. Screen and state
 * changes run on the main thread.
 */
public final class TapTapBridge {
  private static volatile AppActivity activity;
  private static TapLoginScreen screen;
  /** Open id of the admitted account, null while nobody may play. */
  private static volatile String admitted;
  /** Open id whose play-time check is running. */
  private static String checking;
  private static final TapTapCompliance.ComplianceCallback compliance = TapTapBridge::onCompliance;

  private TapTapBridge() {}

  /** Covers the activity's game view with the login screen, unless a player is already admitted. */
  static void cover(AppActivity current) {
    activity = current;
    screen = new TapLoginScreen(current, () -> login(current), current::finish);
    if (canPlay()) screen.setVisibility(View.GONE);
    current.addContentView(screen, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    TapTapCompliance.registerComplianceCallback(compliance);
  }

  public static boolean canPlay() {
    return admitted != null;
  }

  /** The admitted account's key, stable per account; "" when nobody is admitted. */
  public static String getAnalyticsUserKey() {
    final String key = admitted;
    return key == null ? "" : key;
  }

  public static boolean isAdmittedAccount(String openId) {
    return openId != null && openId.equals(admitted);
  }

  private static void login(AppActivity current) {
    if (activity != current) return;
    screen.login.setEnabled(false);
    screen.status.setText("正在登录…");
    TapTapLogin.loginWithScopes(current, new String[] {"basic_info"},
        new TapTapCallback<TapTapAccount>() {
          @Override
          public void onSuccess(TapTapAccount account) {
            current.runOnUiThread(() -> {
              if (activity != current) return;
              checking = account.getOpenId();
              screen.status.setText("正在确认实名信息与游戏时长…");
              TapTapCompliance.startup(current, checking);
            });
          }

          @Override
          public void onFail(TapTapException error) {
            refuse(current, error.getMessage() == null
                ? "登录失败，请重试" : "登录失败：" + error.getMessage());
          }

          @Override
          public void onCancel() {
            refuse(current, "已取消登录");
          }
        });
  }

  private static void refuse(AppActivity current, String reason) {
    current.runOnUiThread(() -> {
      if (activity != current) return;
      checking = null;
      screen.status.setText(reason);
      screen.login.setEnabled(true);
    });
  }

  /** Compliance events name their user; events for anyone but the checked or admitted one are ignored. */
  private static void onCompliance(int code, String payload) {
    final AppActivity current = activity;
    if (current == null) return;
    current.runOnUiThread(() -> {
      final String userId;
      try {
        userId = new JSONObject(payload).optString("userId");
      } catch (JSONException ignored) {
        return;
      }
      if (activity != current) return;
      if (userId.equals(admitted)) {
        if (code == TapTapCompliance.TIME_EXHAUSTED || code == TapTapCompliance.EXITED) end(code);
      } else if (userId.equals(checking)) {
        if (code == TapTapCompliance.PLAY_ALLOWED) admit(userId);
        else refuse(current, reason(code));
      }
    });
  }

  private static void admit(String userId) {
    checking = null;
    admitted = userId;
    screen.setVisibility(View.GONE);
    TapAchievementBridge.resume();
    TapAdBridge.updateBannerVisibility();
  }

  /** The session is over for good: ads stop, the gift-code dialog closes, the screen returns. */
  private static void end(int code) {
    admitted = null;
    TapAdBridge.block();
    GiftCodeRedeemer.dismissActiveDialog();
    screen.setVisibility(View.VISIBLE);
    screen.stopSession();
    screen.status.setText(code == TapTapCompliance.TIME_EXHAUSTED
        ? "今日游戏时间已用完，请合理安排休息" : "本次游戏已结束");
  }

  private static String reason(int code) {
    switch (code) {
      case TapTapCompliance.REAL_NAME_REQUIRED: return "请先完成实名认证";
      case TapTapCompliance.TIME_EXHAUSTED: return "今日游戏时间已用完，请明天再来";
      case TapTapCompliance.NOT_SIGNED_IN: return "登录已失效，请重新登录";
      default: return "暂时无法进入游戏（" + code + "）";
    }
  }

  /** Tells JS the ad-free status after a gift code granted it. */
  static void giftAdFreeGranted(AppActivity current, String recordKey) {
    final String status = adFreeStatus(current, recordKey);
    current.runOnGLThread(() -> {
      // Dropped if another activity took over before the GL thread ran it.
      if (activity != current) return;
      Cocos2dxJavascriptJavaBridge.evalString(
          "window.DungeonedGiftCode && window.DungeonedGiftCode.receive(" + status + ");");
    });
  }

  /** Opens the gift-code dialog for the admitted account; false when nobody may play. */
  @SuppressWarnings("unused")
  public static boolean showGiftCode() {
    final AppActivity current = activity;
    if (current == null || !canPlay() || current.isFinishing()) return false;
    current.runOnUiThread(() -> {
      final String key = getAnalyticsUserKey();
      if (activity != current || key.isEmpty()) return;
      GiftCodeRedeemer.showRedeemDialog(current, key, key, current.getString(R.string.tap_client_id));
    });
    return true;
  }

  /** The stored ad-free status of the admitted account, as {"activated":…,"activationDay":"Y-M-D"}. */
  @SuppressWarnings("unused")
  public static String getAdFreeStatus() {
    final AppActivity current = activity;
    return adFreeStatus(current, current == null ? "" : getAnalyticsUserKey());
  }

  private static String adFreeStatus(AppActivity current, String recordKey) {
    return "{\"activated\":" + GiftCodeRedeemer.isActivated(current, recordKey)
        + ",\"activationDay\":" + JSONObject.quote(GiftCodeRedeemer.getActivationDay(current, recordKey))
        + "}";
  }
}
