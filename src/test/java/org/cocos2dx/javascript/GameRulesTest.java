/*
 * Checks three refusals. A 14-character gift code is rejected before anything is sent, with the
 * dialog left open and usable. A leaderboard submit on normal difficulty fails and leaves no own
 * entry on the time board. A second run-report save while the document picker is still open fails
 * at once, deleting only its own source file.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the game's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest extends GameTest {
  @Test
  public void aGiftCodeOf14CharactersIsRefusedBeforeAnyRequest() {
    // A closed loopback port: should a request go out after all, it stays on this machine.
    System.setProperty("giftcode.url", "https://127.0.0.1:1/api/v1.0/cdk/game/submit-simple");
    try {
      AlertDialog dialog = openGiftCode();
      EditText input = first(dialog.getWindow().getDecorView(), EditText.class);
      // Fourteen characters is one more than the 13 the error message allows, so the length check
      // refuses it.
      input.setText("ABCDEFGHIJKLMN");
      Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      submit.performClick();
      assertEquals("请输入 1–13 位英文字母或数字", input.getError().toString());
      // The input stays enabled, the button keeps its 兑换 label and the dialog stays open, so the
      // player can correct the code.
      assertTrue(input.isEnabled());
      assertEquals("兑换", submit.getText().toString());
      assertTrue(dialog.isShowing());
    } finally {
      System.clearProperty("giftcode.url");
    }
  }

  @Test
  public void aLeaderboardSubmitOutsideHardModeFails() throws Exception {
    signIn();
    TapLeaderboardBridge.request("{id:'n1',op:'submit',difficulty:'normal',milliseconds:61000,hp:300}");
    idle();
    TapLeaderboardBridge.request("{id:'t1',op:'scores',key:'time',scope:'all'}");
    idle();
    String js = scripts();
    assertTrue(js, js.contains("{\"id\":\"n1\",\"ok\":false,\"data\":{}}"));
    assertTrue(js, js.contains("{\"id\":\"t1\",\"ok\":true,"));
    // No entry is marked isSelf, so the refused normal-mode submit left no score on the board.
    assertFalse(js, js.contains("\"isSelf\":true"));
  }

  @Test
  public void aSecondPickerRequestWhileOneIsOpenFailsAtOnce() throws Exception {
    signIn();
    File first = new File(activity.getCacheDir(), "first.json");
    File second = new File(activity.getCacheDir(), "second.json");
    Files.write(first.toPath(), new byte[] {'{', '}'});
    Files.write(second.toPath(), new byte[] {'{', '}'});
    assertTrue(RunReportBridge.save("p1", first.getPath(), "a.json"));
    assertTrue(RunReportBridge.save("p2", second.getPath(), "b.json"));
    idle();
    assertEquals("a.json", shadowOf(activity).getNextStartedActivityForResult().intent
        .getStringExtra(Intent.EXTRA_TITLE));
    // Only one picker intent was started: p2 is answered failed without waiting, while p1 stays
    // open, so p1's id never reaches JS.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    String js = scripts();
    assertTrue(js, js.contains("receive({\"id\":\"p2\",\"state\":\"failed\"});"));
    assertFalse(js, js.contains("\"p1\""));
    // The refused request's source file is deleted, while p1's source is kept for its still-open
    // picker.
    assertFalse(second.exists());
    assertTrue(first.exists());
  }
}
