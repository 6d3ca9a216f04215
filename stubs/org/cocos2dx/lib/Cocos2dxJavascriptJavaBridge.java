// Stand-in for the Cocos2d-x engine's JS bridge (a JNI call into the engine's script VM, not rebuilt
// here): evalString records and logs each script it is handed, as the JS side would receive it.
package org.cocos2dx.lib;

import android.util.Log;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Cocos2dxJavascriptJavaBridge {
  /** Every script handed to the JS side, in order. */
  public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

  private Cocos2dxJavascriptJavaBridge() {}

  public static int evalString(String script) {
    SCRIPTS.add(script);
    Log.i("JS", script);
    return 0;
  }
}
