/*
 * Drives the ad bridge from a launched ConsentedGameActivity and checks what it reports back to
 * JS, as scripts of the form {id,state,rewarded,message}. A signed-in player gets a consent dialog
 * before a rewarded ad. Declining ends that request with an error. Accepting yields consent, shown
 * and closed with rewarded true, after which an interstitial and a banner play with no dialog
 * clicked. A player who never signed in gets an error, no dialog and no achievement state. Before
 * each test, reflection clears the ad SDK's process-wide singletons so that it starts against that
 * test's application.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.AdSdkInitializer;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The ads job from the started game, and the rule that only an admitted player gets ads. */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest extends GameTest {
  @Before
  public void freshAdService() throws Exception {
    // The ad SDK starts once per process; each test starts it anew for its own application.
    Field instance = DirichletRuntime.class.getDeclaredField("sInstance");
    // The field is private, so access is opened before it is cleared; a static field takes null as
    // its target object.
    instance.setAccessible(true);
    instance.set(null, null);
    TapAdSdk.config = null;
    AdSdkInitializer.INSTANCE.initialized = false;
  }

  /**
   * Finds a view showing exactly this text anywhere under the activity's decor view, or returns
   * null; the ad's close button is found this way.
   */
  private View ad(String text) {
    return find(activity.getWindow().getDecorView(), text);
  }

  @Test
  public void rewardedAfterConsentThenInterstitialAndBanner() throws Exception {
    signIn();
    TapAdBridge.showRewarded("r0");
    idle();
    click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "暂不使用");
    idle();
    assertTrue(scripts().contains("{id:\"r0\",state:\"error\",rewarded:false,message:\"已取消广告授权\"}"));

    TapAdBridge.showRewarded("r1");
    idle();
    click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意并继续");
    // The ad is drawn only once loading has finished, so the test pumps the looper until a close
    // button exists in the view tree.
    until(() -> ad("关闭") != null);
    ad("关闭").performClick();
    until(() -> seen("{id:\"r1\",state:\"closed\""));
    String js = scripts();
    assertTrue(js, js.contains("{id:\"r1\",state:\"consent\",rewarded:false,message:\"\"}"));
    assertTrue(js, js.contains("{id:\"r1\",state:\"shown\",rewarded:false,message:\"\"}"));
    // rewarded is true only in the closed report, after the ad has been shown and then closed by
    // its button.
    assertTrue(js, js.contains("{id:\"r1\",state:\"closed\",rewarded:true,message:\"\"}"));

    TapAdBridge.showInterstitial("i1");
    until(() -> ad("关闭") != null);
    ad("关闭").performClick();
    until(() -> seen("{id:\"i1\",state:\"closed\",rewarded:false,message:\"\"}"));

    TapAdBridge.showBanner();
    // Waits for both the container field and a close button, so the banner has been drawn before
    // its visibility and gravity are checked.
    until(() -> TapAdBridge.bannerContainer != null && ad("关闭") != null);
    FrameLayout banner = TapAdBridge.bannerContainer;
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
        ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
    TapAdBridge.hideBanner();
    idle();
    assertEquals(View.GONE, banner.getVisibility());

    // A game activity started before the old one is destroyed ends the old one's pending ad.
    TapAdBridge.showRewarded("r2");
    idle();
    ActivityController<ConsentedGameActivity> next = Robolectric.buildActivity(ConsentedGameActivity.class).setup();
    until(() -> seen("{id:\"r2\",state:\"error\",rewarded:false,message:\"当前不可继续展示广告\"}"));
    // The second activity is torn down here, because GameTest's @After only stops the controller
    // it built itself.
    next.pause().stop().destroy();
  }

  @Test
  public void anUnadmittedPlayerGetsNoAdsAndNoAchievements() throws Exception {
    TapAdBridge.showRewarded("r1");
    TapAchievementBridge.unlock("TowerBoss10");
    idle();
    assertTrue(scripts().contains("{id:\"r1\",state:\"error\",rewarded:false,message:\"当前不可展示广告\"}"));
    assertNull(ShadowDialog.getLatestDialog());
    assertEquals("[]", TapAchievementBridge.getUnlocked());
    assertFalse(TapAchievementBridge.showAchievements());
    // The achievements preference file holds no key at all, so the refused unlock wrote nothing.
    assertTrue(activity.getSharedPreferences("taptap_achievements_v1", 0).getAll().isEmpty());
  }
}
