package org.cocos2dx.javascript;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taptap.sdk.compliance.TapTapCompliance;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the launcher as a device would and plays the JS side of the game. */
abstract class GameTest {
  ActivityController<ConsentedGameActivity> controller;
  ConsentedGameActivity activity;

  @Before
  public void start() {
    Cocos2dxJavascriptJavaBridge.SCRIPTS.clear();
    controller = Robolectric.buildActivity(ConsentedGameActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void stop() {
    TapTapCompliance.exit();
    idle();
    controller.pause().stop().destroy();
  }

  TapLoginScreen screen() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++)
      if (content.getChildAt(i) instanceof TapLoginScreen) return (TapLoginScreen) content.getChildAt(i);
    throw new AssertionError("no login screen");
  }

  /** Presses the login button and lets the sign-in and compliance answers arrive. */
  void signIn() {
    screen().login.performClick();
    idle();
  }

  /** Signs in and opens the gift-code dialog as the JS does. */
  AlertDialog openGiftCode() {
    signIn();
    assertTrue(TapTapBridge.showGiftCode());
    idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds (workers and the GL thread answer on their own). */
  static void until(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      idle();
      Thread.sleep(10);
    }
    if (!condition.getAsBoolean()) throw new AssertionError("timed out");
  }

  /** The scripts handed to JS once the GL thread has run everything posted so far. */
  String scripts() throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    activity.runOnGLThread(done::countDown);
    done.await(5, TimeUnit.SECONDS);
    return String.join("\n", Cocos2dxJavascriptJavaBridge.SCRIPTS);
  }

  static boolean seen(String text) {
    return String.join("\n", Cocos2dxJavascriptJavaBridge.SCRIPTS).contains(text);
  }

  /** The first view under root, depth first, that matches. */
  static View firstMatch(View root, Predicate<View> match) {
    if (match.test(root)) return root;
    if (root instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = firstMatch(((ViewGroup) root).getChildAt(i), match);
        if (found != null) return found;
      }
    return null;
  }

  static <T extends View> T first(View root, Class<T> type) {
    return type.cast(firstMatch(root, type::isInstance));
  }

  static View find(View root, String text) {
    return firstMatch(root, view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
  }

  static void click(View root, String label) {
    ((Button) find(root, label)).performClick();
  }
}
