/*
 * Runs each player-facing job of the launcher end to end, as JS would call it. The jobs are:
 * sign-in under the compliance check and the end of the session, achievements, leaderboards,
 * gift-code redemption against a local HTTPS GiftCodeServer, and saving a run report through the
 * system create-document picker. Results are read from the scripts the bridges send to JS, from
 * shared preferences, and from dialogs, toasts and started intents. Background answers are awaited
 * with until, which keeps pumping the main looper, while idle alone is used where one pass of the
 * looper suffices.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.taptap.sdk.compliance.TapTapCompliance;

import giftcode.GiftCodeServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One test per job of the game, each from the started launcher as the JS would call it. */
@RunWith(RobolectricTestRunner.class)
public class GameJobsTest extends GameTest {
  @Test
  public void signInIsCheckedAdmittedAndEndsWhenTheTimeIsUsedThenQuit() throws Exception {
    // The saved open_id matches the id given to setUserProfile, so the sign-in below meets that
    // profile.
    activity.getSharedPreferences("tap_login", 0).edit().putString("open_id", "minor-1").commit();
    // With -1 in both numbers, the sign-in below is refused: canPlay stays false and the login
    // button stays enabled for another try.
    TapTapCompliance.setUserProfile("minor-1", -1, -1);
    signIn();
    assertFalse(TapTapBridge.canPlay());
    assertEquals("请先完成实名认证", screen().status.getText().toString());
    assertTrue(screen().login.isEnabled());

    // The same player with new values is admitted; the session is ended further down by advancing
    // the main looper 61 seconds.
    TapTapCompliance.setUserProfile("minor-1", 16, 60);
    signIn();
    assertTrue(TapTapBridge.canPlay());
    assertTrue(TapTapBridge.isAdmittedAccount("minor-1"));
    assertEquals("minor-1", TapTapBridge.getAnalyticsUserKey());
    // Admission hides the login screen and makes the player's id the analytics key.
    assertEquals(View.GONE, screen().getVisibility());
    assertTrue(TapTapBridge.showGiftCode());
    // A rewarded ad is requested while the gift-code dialog is open, so the session end below has
    // to close both its consent dialog and the gift-code dialog.
    TapAdBridge.showRewarded("r1");
    idle();
    AlertDialog giftCode = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(giftCode.isShowing());

    // The session ends: the ad waiting on its consent dialog ends and the gift-code dialog closes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    assertFalse(giftCode.isShowing());
    // The latest dialog is the ad's consent dialog, opened after the gift-code one.
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertTrue(scripts().contains("{id:\"r1\",state:\"error\",rewarded:false,message:\"当前不可继续展示广告\"}"));
    assertFalse(TapTapBridge.canPlay());
    // Ending the session resets the analytics key to the empty string rather than keeping the last
    // player.
    assertEquals("", TapTapBridge.getAnalyticsUserKey());
    assertEquals(View.VISIBLE, screen().getVisibility());
    assertEquals(View.GONE, screen().login.getVisibility());
    assertEquals("今日游戏时间已用完，请合理安排休息", screen().status.getText().toString());

    // With login hidden, the screen still offers the quit button; pressing it finishes the
    // activity.
    click(screen(), "退出游戏");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void achievementsUnlockListAndShow() throws Exception {
    signIn();
    TapAchievementBridge.unlock("TowerBoss10");
    // Confirmed unlocks are kept per player, in a string set under "<analytics key>:confirmed",
    // and are not written at once, so the set is polled.
    String confirmed = TapTapBridge.getAnalyticsUserKey() + ":confirmed";
    until(() -> activity.getSharedPreferences("taptap_achievements_v1", 0)
        .getStringSet(confirmed, Collections.emptySet()).contains("TowerBoss10"));
    assertEquals("[\"TowerBoss10\"]", TapAchievementBridge.getUnlocked());

    assertTrue(TapAchievementBridge.showAchievements());
    idle();
    assertNotNull(activity.getFragmentManager().findFragmentByTag("achv_page"));
  }

  @Test
  public void leaderboardSubmitScoresAndFriends() throws Exception {
    signIn();
    // Submits 1 ms and a boss HP of 999999999 on hard difficulty; t1 then finds the player first
    // on time with score 1, and f2 finds 999999999 on the friend bosshp board.
    TapLeaderboardBridge.request("{id:'s1',op:'submit',difficulty:'hard',milliseconds:1,hp:999999999}");
    TapLeaderboardBridge.request("{id:'t1',op:'scores',key:'time',scope:'all'}");
    // A friend-scope query made before authorizeFriends fails with FRIENDS_SCOPE_REQUIRED; the
    // same query as f2, made after authorization, succeeds.
    TapLeaderboardBridge.request("{id:'f1',op:'scores',key:'bosshp',scope:'friend'}");
    TapLeaderboardBridge.request("{id:'a1',op:'authorizeFriends'}");
    idle();
    TapLeaderboardBridge.request("{id:'f2',op:'scores',key:'bosshp',scope:'friend'}");
    idle();
    String js = scripts();
    assertTrue(js, js.contains("receive({\"id\":\"s1\",\"ok\":true,\"data\":{}});"));
    assertTrue(js, js.contains("{\"id\":\"t1\",\"ok\":true,\"data\":{\"entries\":[{\"rank\":1,\"score\":1,"
        + "\"player\":\"勇者\",\"avatarUrl\":\"\",\"isSelf\":true}"));
    assertTrue(js, js.contains("{\"id\":\"f1\",\"ok\":false,\"data\":{\"code\":\"FRIENDS_SCOPE_REQUIRED\"}}"));
    assertTrue(js, js.contains("{\"id\":\"a1\",\"ok\":true,\"data\":{}}"));
    assertTrue(js, js.contains("{\"id\":\"f2\",\"ok\":true,\"data\":{\"entries\":[{\"rank\":1,\"score\":999999999,"));
  }

  @Test
  public void giftCodeRefusesAnInvalidCodeThenGrantsAdFree() throws Exception {
    // A local HTTPS server that knows one code; its certificate becomes the default trust for
    // HttpsURLConnection, and giftcode.url sets the address that redemption requests go to.
    GiftCodeServer server = new GiftCodeServer();
    server.addCode("ADFREE2025", "adFreeCard", 1);
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(server.certificate()).build().sslSocketFactory());
    System.setProperty("giftcode.url", server.url());
    try {
      AlertDialog dialog = openGiftCode();
      EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
      input.setText("WRONG1");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      // The server's refusal comes back asynchronously, so the test polls until the field shows an
      // error.
      until(() -> input.getError() != null);
      assertEquals("礼包码无效，请检查后重试", input.getError().toString());

      input.setText("ADFREE2025");
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      until(() -> !dialog.isShowing());
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("免广资格已解锁"));
      // After a valid code, the ad-free status reports activated true, and a status object of the
      // same shape is pushed to JS through window.DungeonedGiftCode.receive.
      assertTrue(TapTapBridge.getAdFreeStatus().startsWith("{\"activated\":true,\"activationDay\":\"2"));
      assertTrue(scripts().contains("window.DungeonedGiftCode.receive({\"activated\":true,"));
    } finally {
      // The property and the server are cleared even when an assertion fails, so later tests in
      // the same process do not send codes to a stopped server.
      System.clearProperty("giftcode.url");
      server.stop();
    }
  }

  @Test
  public void runReportIsSavedThenCancelled() throws Exception {
    signIn();
    // The report is written to a cache file first; save hands the bridge its path and a suggested
    // file name, and the bridge opens a create-document picker.
    File source = new File(activity.getCacheDir(), "run.json");
    Files.write(source.toPath(), "{\"floor\":12}".getBytes(StandardCharsets.UTF_8));
    File target = new File(activity.getFilesDir(), "picked.json");
    assertTrue(RunReportBridge.save("r1", source.getPath(), "run.json"));
    idle();
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
    // Answering the picker with a file Uri inside the app's files dir lets the bridge copy into a
    // real file that the test reads back.
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    until(() -> seen("\"id\":\"r1\""));
    String js = scripts();
    assertTrue(js, js.contains("receive({\"id\":\"r1\",\"state\":\"saved\",\"fileName\":\"run.json\"});"));
    assertEquals("{\"floor\":12}", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    assertFalse(source.exists());

    Files.write(source.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
    assertTrue(RunReportBridge.save("r2", source.getPath(), "run.json"));
    idle();
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertTrue(scripts().contains("receive({\"id\":\"r2\",\"state\":\"cancelled\"});"));
    // A cancelled picker also deletes the source and reports cancelled rather than failed.
    assertFalse(source.exists());
  }
}
