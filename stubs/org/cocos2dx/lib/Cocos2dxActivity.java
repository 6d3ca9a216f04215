// Stand-in for the Cocos2d-x engine's activity (the engine is a host program, not rebuilt here): an
// Activity with a plain game view, whose runOnGLThread runs each task on its own "GL" thread.
package org.cocos2dx.lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

public class Cocos2dxActivity extends Activity {
  private HandlerThread glThread;
  private Handler glHandler;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    glThread = new HandlerThread("GLThread");
    glThread.start();
    glHandler = new Handler(glThread.getLooper());
    View gameView = new View(this);
    gameView.setBackgroundColor(Color.BLACK);
    setContentView(gameView);
  }

  public void runOnGLThread(Runnable task) {
    glHandler.post(task);
  }

  @Override
  protected void onDestroy() {
    glThread.quitSafely();
    super.onDestroy();
  }
}
