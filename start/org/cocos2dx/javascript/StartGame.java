/*
 * Launches ConsentedGameActivity under Robolectric, with native graphics on a 360x640dp xhdpi
 * screen and a local GiftCodeServer trusted as the gift-code address. It then renders the decor
 * view into a bitmap, writes it to a PNG file and prints every visible non-empty text. It asserts
 * nothing; it is run to look at the first screen.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import giftcode.GiftCodeServer;

import java.io.File;
import java.io.FileOutputStream;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.HandshakeCertificates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game as a device would: the launcher activity under Robolectric, with the gift-code
 * service's stand-in on this machine's loopback. Saves what the screen shows to target/start.png
 * and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartGame {
  @Test
  public void start() throws Exception {
    GiftCodeServer giftCodes = new GiftCodeServer();
    HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
        .addTrustedCertificate(giftCodes.certificate()).build().sslSocketFactory());
    System.setProperty("giftcode.url", giftCodes.url());
    try {
      ConsentedGameActivity activity =
          Robolectric.buildActivity(ConsentedGameActivity.class).setup().get();
      // Drains posted main-looper work, so the launcher screen is laid out before it is captured.
      shadowOf(Looper.getMainLooper()).idle();
      View screen = activity.getWindow().getDecorView();
      // The bitmap takes the decor view's laid-out size; at the xhdpi density of 2, a decor view
      // filling the 360x640dp screen gives 720x1280 px.
      Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(shot));
      File png = new File("target/start.png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        // PNG is lossless and ignores the quality argument.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("Screen " + shot.getWidth() + "x" + shot.getHeight() + " saved to " + png.getAbsolutePath());
      System.out.println("Visible texts:");
      printTexts(screen);
    } finally {
      giftCodes.stop();
    }
  }

  private static void printTexts(View view) {
    // A view that is not shown is skipped together with its whole subtree, since isShown is false
    // whenever the view or any ancestor is not visible.
    if (!view.isShown()) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
      System.out.println("  " + ((TextView) view).getText());
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
  }
}
