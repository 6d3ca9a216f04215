/*
 * Ties the bridges to the activity lifecycle. SDK init comes first in onCreate, the bridges attach
 * next and the login cover goes on last; onDestroy detaches the bridges before the superclass
 * tears the activity down.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;

import com.taptap.sdk.achievement.TapTapAchievement;

import org.cocos2dx.lib.Cocos2dxActivity;

/** The game's activity: attaches every bridge the JS calls and keeps the login screen over the game. */
public class AppActivity extends Cocos2dxActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TapTapAchievement.init(this, getString(R.string.tap_client_id), getString(R.string.tap_client_token));
    TapAdBridge.attach(this);
    TapAchievementBridge.attach(this);
    TapLeaderboardBridge.attach(this);
    RunReportBridge.attach(this);
    TapTapBridge.cover(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    TapAdBridge.setForeground(true);
    TapAchievementBridge.resume();
  }

  @Override
  protected void onPause() {
    // Ads leave the foreground before the superclass pauses, the mirror of onResume, where they
    // return after it.
    TapAdBridge.setForeground(false);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    TapAdBridge.detach(this);
    TapAchievementBridge.detach(this);
    TapLeaderboardBridge.detach(this);
    RunReportBridge.detach(this);
    GiftCodeRedeemer.dismissActiveDialog();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // When RunReportBridge returns true it has consumed the result, so the superclass never sees
    // it.
    if (RunReportBridge.onActivityResult(this, requestCode, resultCode, data)) return;
    super.onActivityResult(requestCode, resultCode, data);
  }
}
