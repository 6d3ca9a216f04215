// Stand-in for the engine (outside code): loads the native side (engine_stub.c) and records and
// logs each event it forwards from the routers' native functions.
package engine;

import android.util.Log;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class EngineEvents {
  private static final String TAG = "EngineEvents";
  private static final List<String> events = new ArrayList<>();
  private static boolean loaded;

  private EngineEvents() {}

  /** Loads target/native/libengine_stub.so, once. */
  public static synchronized void load() {
    if (loaded) return;
    System.load(new File("target/native/libengine_stub.so").getAbsolutePath());
    loaded = true;
  }

  static synchronized void onAchievementEvent(String resultJson) {
    record("achievement " + resultJson);
  }

  static synchronized void onComplianceEvent(int code, String payload) {
    record("compliance " + code + " " + payload);
  }

  /** The events so far, as "achievement JSON" or "compliance CODE PAYLOAD". */
  public static synchronized List<String> received() {
    return new ArrayList<>(events);
  }

  private static void record(String event) {
    events.add(event);
    Log.i(TAG, event);
    System.out.println("engine received: " + event);
  }
}
