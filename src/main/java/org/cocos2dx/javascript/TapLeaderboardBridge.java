/*
 * Carries leaderboard requests from the Cocos JavaScript layer to the TapTap SDK and sends JSON
 * replies back. `request` parses a JSON message on the UI thread, checks that play is allowed and
 * the account is admitted, then sends it to `submit`, `scores` or `authorizeFriends` by its op.
 * Every outcome ends in `send`, which posts `{id, ok, data}` to
 * `window.DungeonedTapLeaderboard.receive` on the GL thread. The static `activity` is the shared
 * state: `attach` must come before `request`, and each async callback and each reply checks that
 * the same activity is still attached, so results for a detached activity are dropped.
 */
package org.cocos2dx.javascript;

import android.widget.Toast;

import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.leaderboard.androidx.TapTapLeaderboard;
import com.taptap.sdk.leaderboard.callback.ITapTapLeaderboardResponseCallback;
import com.taptap.sdk.leaderboard.data.request.LeaderboardCollection;
import com.taptap.sdk.leaderboard.data.request.SubmitScoresRequest;
import com.taptap.sdk.leaderboard.data.response.LeaderboardScoresResponse;
import com.taptap.sdk.leaderboard.data.response.SubmitScoresResponse;
import com.taptap.sdk.leaderboard.data.response.common.Leaderboard;
import com.taptap.sdk.leaderboard.data.response.common.Score;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Typed native leaderboard transport; web code never receives a TapTap token. */
public final class TapLeaderboardBridge {
  /**
   * The only attached activity. `attach` replaces it, and `detach` clears it only when called with
   * that same instance, so a late detach from an old activity cannot clear a newer one.
   */
  private static AppActivity activity;
  private static final String TIME_LEADERBOARD = "cmuikb0lj0eadsvsg1";
  private static final String BOSS_HP_LEADERBOARD = "b84uwbcfo8fo7qrc4d";
  /**
   * This is 2^53 - 1, the largest integer a JavaScript number holds exactly. It bounds both
   * submitted values and returned scores.
   */
  private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

  public static void attach(AppActivity owner) {
    activity = owner;
  }

  public static void detach(AppActivity owner) {
    if (activity != owner) return;
    activity = null;
  }

  /**
   * Throws at once if no activity is attached. Otherwise all parsing, validation and errors are
   * handled on the UI thread and answered through `send`.
   */
  public static void request(String rawRequest) {
    AppActivity owner = activity;
    if (owner == null) {
      throw new IllegalStateException("Leaderboard activity not attached");
    }
    owner.runOnUiThread(
        () -> {
          // Stays empty until `id` parses, so a reply to malformed JSON carries an empty id.
          String requestId = "";
          try {
            JSONObject message = new JSONObject(rawRequest);
            requestId = message.getString("id");
            // Checked again on the UI thread because the activity may have been detached or
            // replaced after the task was posted.
            if (activity != owner || !TapTapBridge.canPlay()) {
              send(owner, requestId, false, null);
              return;
            }
            TapTapAccount account = TapTapLogin.getCurrentTapAccount();
            if (account == null || !TapTapBridge.isAdmittedAccount(account.getOpenId())) {
              fail(owner, requestId, "ACCOUNT_CHANGED");
              return;
            }
            if ("submit".equals(message.getString("op"))) {
              submit(owner, requestId, message);
            } else if ("scores".equals(message.getString("op"))) {
              scores(owner, requestId, message, account);
            } else if ("authorizeFriends".equals(message.getString("op"))) {
              authorizeFriends(owner, requestId, account);
            } else {
              send(owner, requestId, false, null);
            }
          } catch (Exception error) {
            Toast.makeText(owner, "排行榜暂不可用，请稍后重试", Toast.LENGTH_SHORT).show();
            send(owner, requestId, false, null);
          }
        });
  }

  /**
   * Both values go through `positiveInteger` and are submitted in one SDK call. The reply is ok
   * only on SDK success, and the SDK failure code is not passed back.
   */
  private static void submit(AppActivity owner, String requestId, JSONObject message)
      throws JSONException {
    if (!"hard".equals(message.optString("difficulty"))) {
      throw new IllegalArgumentException("Hard mode required");
    }
    long timeMilliseconds = positiveInteger(message, "milliseconds");
    long bossHealth = positiveInteger(message, "hp");
    List<SubmitScoresRequest.ScoreItem> scores =
        Arrays.asList(
            new SubmitScoresRequest.ScoreItem(TIME_LEADERBOARD, timeMilliseconds),
            new SubmitScoresRequest.ScoreItem(BOSS_HP_LEADERBOARD, bossHealth));
    TapTapLeaderboard.submitScores(
        scores,
        new ITapTapLeaderboardResponseCallback<SubmitScoresResponse>() {
          @Override
          public void onSuccess(SubmitScoresResponse response) {
            send(owner, requestId, true, null);
          }

          @Override
          public void onFailure(int code, String message) {
            send(owner, requestId, false, null);
          }
        });
  }

  /**
   * `key` must be "time" or "bosshp" and `scope` must be "all" or "friend". `cursor` and `period`
   * become null when absent or JSON null.
   */
  private static void scores(
      AppActivity owner, String requestId, JSONObject message, TapTapAccount account)
      throws JSONException {
    String key = message.getString("key");
    String id =
        "time".equals(key) ? TIME_LEADERBOARD : "bosshp".equals(key) ? BOSS_HP_LEADERBOARD : null;
    String scope = message.getString("scope");
    if (id == null || (!"all".equals(scope) && !"friend".equals(scope))) {
      throw new IllegalArgumentException("Unknown leaderboard");
    }
    LeaderboardCollection collection =
        "friend".equals(scope) ? LeaderboardCollection.FRIENDS : LeaderboardCollection.PUBLIC;
    if (collection == LeaderboardCollection.FRIENDS && !hasFriendsScope(account)) {
      fail(owner, requestId, "FRIENDS_SCOPE_REQUIRED");
      return;
    }
    // Captured before the async load so the success callback can recheck admission and mark self
    // entries against the account that made the request.
    String openId = account.getOpenId();
    String cursor = message.isNull("cursor") ? null : message.getString("cursor");
    String period = message.isNull("period") ? null : message.getString("period");
    TapTapLeaderboard.loadLeaderboardScores(
        id,
        collection,
        cursor,
        period,
        new ITapTapLeaderboardResponseCallback<LeaderboardScoresResponse>() {
          @Override
          public void onSuccess(LeaderboardScoresResponse response) {
            if (!TapTapBridge.isAdmittedAccount(openId)) {
              fail(owner, requestId, "ACCOUNT_CHANGED");
              return;
            }
            try {
              JSONArray entries = new JSONArray();
              // `JSONObject.put` with a null value removes the key, so `nextCursor` is absent on
              // the last page.
              JSONObject data = new JSONObject().put("entries", entries).put("nextCursor", response.getNextPage());
              if (response.getScores() != null) {
                for (Score score : response.getScores()) {
                  JSONObject entry = encodeScore(score);
                  // Scores rejected by `encodeScore` are left out of entries entirely.
                  if (entry == null) continue;
                  Score.User scoreUser = score.getUser();
                  boolean self =
                      openId != null && scoreUser != null && openId.equals(scoreUser.getOpenid());
                  entries.put(entry.put("isSelf", self));
                  // A fresh encoding is used here, so `self` does not carry the `isSelf` flag
                  // added to the entry.
                  if (self) data.put("self", encodeScore(score));
                }
              }
              Leaderboard leaderboard = response.getLeaderboard();
              if (leaderboard != null) {
                if (leaderboard.getPeriod() != null) {
                  data.put("period", leaderboard.getPeriod().getPeriodToken());
                }
                // Falls back to the leaderboard's own score when the player is not on this page.
                // If that score fails `encodeScore`, `self` stays absent.
                if (!data.has("self")) data.put("self", encodeScore(leaderboard.getScore()));
              }
              send(owner, requestId, true, data);
            } catch (Exception error) {
              send(owner, requestId, false, null);
            }
          }

          @Override
          public void onFailure(int code, String message) {
            // The SDK code is appended, so a failure with code 500 replies "SCORES_500".
            fail(owner, requestId, "SCORES_" + code);
          }
        });
  }

  /**
   * Returns ok at once if `user_friends` is already granted. Otherwise it logs in again asking for
   * basic_info, the current token scopes and `user_friends`. The `LinkedHashSet` removes
   * duplicates and keeps that order.
   */
  private static void authorizeFriends(AppActivity owner, String requestId, TapTapAccount account) {
    if (hasFriendsScope(account)) {
      send(owner, requestId, true, null);
      return;
    }
    Set<String> scopes = new LinkedHashSet<>();
    scopes.add("basic_info");
    if (account.getAccessToken() != null && account.getAccessToken().getScopes() != null) {
      scopes.addAll(account.getAccessToken().getScopes());
    }
    scopes.add("user_friends");
    TapTapLogin.loginWithScopes(
        owner,
        scopes.toArray(new String[0]),
        new TapTapCallback<TapTapAccount>() {
          @Override
          public void onSuccess(TapTapAccount authorized) {
            // The login must return the same open id as the requesting account, still be admitted,
            // and the activity must still be attached.
            if (activity != owner || authorized == null || !account.getOpenId().equals(authorized.getOpenId())
                || !TapTapBridge.isAdmittedAccount(authorized.getOpenId())) {
              fail(owner, requestId, "ACCOUNT_CHANGED");
            } else if (!hasFriendsScope(authorized)) {
              fail(owner, requestId, "FRIENDS_SCOPE_REQUIRED");
            } else {
              send(owner, requestId, true, null);
            }
          }

          @Override
          public void onFail(TapTapException error) {
            fail(owner, requestId, "FRIENDS_AUTH_FAILED");
          }

          @Override
          public void onCancel() {
            fail(owner, requestId, "FRIENDS_AUTH_CANCELLED");
          }
        });
  }

  /**
   * Throws `JSONException` if the field is missing or not numeric. For example, 1500.0 gives 1500,
   * while 1500.5, 0 and NaN are rejected.
   */
  private static long positiveInteger(JSONObject source, String name) throws JSONException {
    double value = source.getDouble(name);
    if (Double.isNaN(value)
        || Double.isInfinite(value)
        || value < 1
        || value > MAX_SAFE_INTEGER
        || value != Math.floor(value)) {
      throw new IllegalArgumentException("Invalid leaderboard value");
    }
    return (long) value;
  }

  /**
   * Returns null when rank is missing or not positive, or when score is outside
   * 0..MAX_SAFE_INTEGER. A missing or empty name and a missing avatar get defaults.
   */
  private static JSONObject encodeScore(Score score) throws JSONException {
    if (score == null
        || score.getRank() == null
        || score.getRank() <= 0
        || score.getScore() == null
        || score.getScore() < 0
        || score.getScore() > MAX_SAFE_INTEGER) return null;
    Score.User user = score.getUser();
    String name = user == null ? null : user.getName();
    return new JSONObject()
        .put("rank", score.getRank())
        .put("score", score.getScore())
        .put("player", name == null || name.isEmpty() ? "勇者" : name)
        .put("avatarUrl", user == null || user.getAvatar() == null ? "" : user.getAvatar());
  }

  private static boolean hasFriendsScope(TapTapAccount account) {
    return account.getAccessToken() != null
        && account.getAccessToken().getScopes() != null
        && account.getAccessToken().getScopes().contains("user_friends");
  }

  /**
   * Wraps the error code as `data.code` on an ok=false reply.
   */
  private static void fail(AppActivity owner, String requestId, String code) {
    JSONObject data = new JSONObject();
    try {
      data.put("code", code);
    } catch (Exception ignored) {
    }
    send(owner, requestId, false, data);
  }

  /**
   * The reply is serialized on the calling thread and spliced into the script as a JSON object
   * literal. Any exception here is swallowed, so the caller then gets no reply at all.
   */
  private static void send(
      AppActivity owner, String requestId, boolean ok, JSONObject data) {
    try {
      String response =
          new JSONObject()
              .put("id", requestId)
              .put("ok", ok)
              .put("data", data == null ? new JSONObject() : data)
              .toString();
      owner.runOnGLThread(
          () -> {
            if (activity != owner) return;
            Cocos2dxJavascriptJavaBridge.evalString(
                "window.DungeonedTapLeaderboard && window.DungeonedTapLeaderboard.receive("
                    + response
                    + ");");
          });
    } catch (Exception ignored) {
    }
  }
}
