/*
 * Queues TapTap achievement unlocks per account in SharedPreferences and sends them to the SDK one
 * at a time until a callback confirms them. unlock adds an id to the account's pending set and
 * calls flush, which picks one pending id, marks it in flight, arms a 20 second timeout and calls
 * TapTapAchievement.unlock. The callback registered by initialize routes results to complete on
 * the UI thread, which moves the id to the confirmed set on success, or defers it and schedules
 * retry with growing backoff. getUnlocked reports confirmed and pending ids as a JSON array. All
 * state is static and tied to the attached activity, and an empty account() stops the queue from
 * sending.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/** Serializes TapTap unlock requests behind durable confirmation. */
public final class TapAchievementBridge {
  /**
   * Only these ids are accepted by unlock and reported by flush and getUnlocked.
   */
  private static final Set<String> IDS =
      new HashSet<>(
          Arrays.asList(
              "TowerBoss10",
              "TowerBoss20",
              "TowerBoss30",
              "TowerBoss40",
              "TowerBoss50",
              "TowerBoss60",
              "TowerRelics59",
              "TowerPrincessRescue",
              "TowerPickaxeShortcut",
              "TowerHardClear",
              "TowerTutorialComplete",
              "TowerDragon2",
              "TowerOctopus31",
              "TowerRevival58",
              "TowerHardClearHp",
              "TowerHardClearAtk"));

  private static AppActivity activity;
  private static SharedPreferences prefs;
  private static final Handler handler = new Handler(Looper.getMainLooper());
  private static TapAchievementCallback callback;
  /**
   * The one scheduled runnable, either the in-flight timeout or the retry backoff; cancelWake
   * removes it.
   */
  private static Runnable wake;
  /**
   * Id sent to the SDK and still awaiting a result; null when idle, and flush sends nothing while
   * it is set.
   */
  private static String inFlight;
  /**
   * Account the in-flight id was sent for, checked again when its result arrives.
   */
  private static String flightAccount;
  // IDs that failed or timed out are skipped until every pending ID has been
  // tried. Durable pending and confirmed sets live in the account-scoped
  // preferences file.
  private static final Set<String> deferred = new HashSet<>();
  /**
   * Attempts without confirmation since the last success or attach; sets the retry delay.
   */
  private static int failures;

  /**
   * Returns the TapTap analytics key, or an empty string when no activity is attached, it is
   * finishing, or TapTapBridge.canPlay() is false.
   */
  private static String account() {
    final AppActivity current = activity;
    return current != null
            && !current.isFinishing()
            && TapTapBridge.canPlay()
        ? TapTapBridge.getAnalyticsUserKey()
        : "";
  }

  /**
   * Resets the in-memory retry state but keeps the durable sets, which live in the preferences
   * file opened here.
   */
  public static void attach(AppActivity current) {
    if (activity != null) detach(activity);
    activity = current;
    prefs = current.getSharedPreferences("taptap_achievements_v1", Activity.MODE_PRIVATE);
    failures = 0;
    deferred.clear();
  }

  private static void cancelWake() {
    if (wake != null) handler.removeCallbacks(wake);
    wake = null;
  }

  /**
   * Ignores results for another activity or for an id not in flight, such as a result that arrives
   * after its timeout already fired.
   */
  private static void complete(
      AppActivity current,
      String achievementId,
      boolean confirmed) {
    if (activity != current
        || inFlight == null
        || !inFlight.equals(achievementId)) {
      return;
    }
    final String account = flightAccount;
    cancelWake();
    flightAccount = null;
    inFlight = null;
    // If the active account changed since sending, the result is dropped and the id stays pending
    // for the original account.
    if (!account.equals(account())) return;
    if (!confirmed) {
      deferred.add(achievementId);
      retry();
      return;
    }
    final Set<String> pending = read(account, "pending");
    final Set<String> done = read(account, "confirmed");
    pending.remove(achievementId);
    done.add(achievementId);
    deferred.remove(achievementId);
    // commit writes synchronously, so the confirmed state is stored before the next id is sent.
    store()
        .edit()
        .putStringSet(account + ":pending", pending)
        .putStringSet(account + ":confirmed", done)
        .commit();
    failures = 0;
    flush();
  }

  /**
   * Unregisters the callback, which captured this activity, so initialize registers a fresh one
   * after the next attach.
   */
  public static void detach(AppActivity current) {
    if (activity != current) return;
    cancelWake();
    if (callback != null) TapTapAchievement.unregisterCallback(callback);
    callback = null;
    flightAccount = null;
    inFlight = null;
    activity = null;
  }

  /**
   * Sends nothing unless a callback is registered, an account is active and no id is in flight.
   */
  private static void flush() {
    final String account = account();
    if (callback == null || account.isEmpty() || inFlight != null) return;
    final Set<String> pending = read(account, "pending");
    pending.retainAll(IDS);
    if (pending.isEmpty()) return;
    // Prefer IDs not yet deferred; once all are deferred, start over.
    final Set<String> order = new TreeSet<>(pending);
    order.removeAll(deferred);
    if (order.isEmpty()) {
      deferred.clear();
      order.addAll(pending);
    }
    cancelWake();
    final AppActivity unlocking = activity;
    // TreeSet order picks the alphabetically first id: with pending {TowerBoss10, TowerBoss20} and
    // deferred {TowerBoss10}, it sends TowerBoss20; if both were deferred, deferred is cleared and
    // TowerBoss10 is sent.
    final String achievementId = order.iterator().next();
    inFlight = achievementId;
    flightAccount = account;
    // Timeout: after 20000 ms with the same id and account still in flight, it clears the flight,
    // defers the id and schedules a retry.
    wake =
        () -> {
          wake = null;
          if (activity != unlocking
              || !achievementId.equals(inFlight)
              || !account.equals(flightAccount)) return;
          flightAccount = null;
          inFlight = null;
          deferred.add(achievementId);
          retry();
        };
    handler.postDelayed(wake, 20000);
    // A synchronous throw counts as an unconfirmed result; complete also cancels the timeout just
    // armed.
    try {
      TapTapAchievement.unlock(achievementId);
    } catch (Exception ignored) {
      complete(unlocking, achievementId, false);
    }
  }

  @SuppressWarnings("unused")
  public static String getUnlocked() {
    final String account = account();
    if (account.isEmpty()) return "[]";
    final Set<String> both = read(account, "confirmed");
    both.addAll(read(account, "pending"));
    both.retainAll(IDS);
    final StringBuilder json = new StringBuilder("[");
    for (final String id : both) {
      if (json.length() > 1) json.append(',');
      json.append('"').append(id).append('"');
    }
    return json.append(']').toString();
  }

  public static void initialize() {
    // Registers the callback at most once per attach; it captures this activity so complete can
    // drop results meant for a replaced one.
    final AppActivity current = activity;
    if (current == null || callback != null) return;
    callback =
        new TapAchievementCallback() {
          @Override
          public void onAchievementSuccess(
              int code, TapTapAchievementResult result) {
            // Only code 70001 with a result confirms; other success codes are ignored, so the
            // timeout ends that attempt.
            if (code == 70001 && result != null) {
              current.runOnUiThread(
                  () ->
                      TapAchievementBridge.complete(
                          current, result.getAchievementId(), true));
            }
          }

          @Override
          public void onAchievementFailure(
              String achievementId, int errorCode, String message) {
            current.runOnUiThread(
                () ->
                    TapAchievementBridge.complete(
                        current, achievementId, false));
          }
        };
    TapTapAchievement.registerCallback(callback);
  }

  /**
   * Returns a sorted copy, so callers can change it without touching the set held by
   * SharedPreferences.
   */
  private static Set<String> read(String account, String kind) {
    return new TreeSet<>(
        store().getStringSet(
                account + ":" + kind,
                new HashSet<String>()));
  }

  /**
   * Posts to the UI thread, registers the callback if needed and sends the next pending id.
   */
  public static void resume() {
    final AppActivity current = activity;
    if (current == null) return;
    current.runOnUiThread(
        () -> {
          if (activity != current) return;
          initialize();
          flush();
        });
  }

  private static void retry() {
    cancelWake();
    if (account().isEmpty()) return;
    final AppActivity retrying = activity;
    // failures is read and then incremented: from 0 the delays are 2000, 4000, 8000, 16000 and
    // 32000 ms, then 2000 << 5 is 64000, capped at 60000, and later shifts stay capped at 5.
    final long delay = Math.min(60000L, 2000L << Math.min(failures++, 5));
    wake =
        () -> {
          wake = null;
          if (activity == retrying) flush();
        };
    handler.postDelayed(wake, delay);
  }

  /** Returns whether the achievement page was requested. */
  @SuppressWarnings("unused")
  public static boolean showAchievements() {
    // Returns true once the request is posted; a throw from the SDK is reported later through
    // DungeonedAchievementPage.failed on the GL thread.
    final AppActivity current = activity;
    if (current == null || !TapTapBridge.canPlay() || current.isFinishing()) {
      return false;
    }
    current.runOnUiThread(
        () -> {
          if (activity != current || !TapTapBridge.canPlay()) return;
          try {
            TapTapAchievement.showAchievements();
          } catch (final Exception ignored) {
            current.runOnGLThread(
                () -> {
                  if (activity != current || !TapTapBridge.canPlay()) return;
                  Cocos2dxJavascriptJavaBridge.evalString(
                      "window.DungeonedAchievementPage && window.DungeonedAchievementPage.failed();");
                });
          }
        });
    return true;
  }

  private static SharedPreferences store() {
    // Set on attach and kept after a detach, so the game thread's read cannot lose it between
    // its activity check and the read. Keys are prefixed with the account key.
    return prefs;
  }

  @SuppressWarnings("unused")
  public static void unlock(final String achievementId) {
    // Unknown ids are dropped before posting; a confirmed id is skipped, and the pending set is
    // written only when the id is new, though flush runs either way.
    final AppActivity current = activity;
    if (current == null || !IDS.contains(achievementId)) return;
    current.runOnUiThread(
        () -> {
          if (activity != current) return;
          final String account = account();
          if (account.isEmpty()
              || read(account, "confirmed").contains(achievementId)) {
            return;
          }
          final Set<String> pending = read(account, "pending");
          if (pending.add(achievementId)) {
            store().edit().putStringSet(account + ":pending", pending).commit();
          }
          flush();
        });
  }
}
