/*
 * Registers the media's publisher settings with the Core module, at most once per success, through
 * the shared INSTANCE. initialize reads TapAdSdk.config and packs its fields plus the app's
 * package name into a JSON string. It passes that string to the module export
 * adn_publisher_init_v1, and only an Integer result of 0 sets the flag. The method is
 * synchronized, so two threads cannot send the init at the same time.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;
import android.util.Log;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

import org.json.JSONObject;

/** Initialises the ADN publisher in Core once, with the media's config. */
public final class AdSdkInitializer {
    public static final AdSdkInitializer INSTANCE = new AdSdkInitializer();
    static final String TAG = "TapAdSdk";

    /**
     * Volatile so that threads reading it outside the lock see the latest value; it is written
     * only inside initialize.
     */
    public volatile boolean initialized;

    /** True once Core accepted the publisher; later calls answer at once. */
    public synchronized boolean initialize(Context context, DirichletRuntime runtime, WasmModule module)
            throws Exception {
        if (initialized) return true;
        TapAdConfig config = TapAdSdk.config;
        // A missing config or a module without the export returns false and leaves the flag unset,
        // so a later call tries again.
        if (config == null || !module.hasExport("adn_publisher_init_v1")) return false;
        JSONObject json = new JSONObject();
        json.put("media_id", config.mediaId);
        json.put("media_name", config.mediaName);
        json.put("media_key", config.mediaKey);
        json.put("tap_client_id", config.tapClientId);
        json.put("debug", config.debug);
        json.put("shake_enabled", config.shakeEnabled);
        json.put("package_name", context.getPackageName());
        Object result = module.callExport("adn_publisher_init_v1", json.toString());
        // Any other result, including a non-Integer, leaves the flag false. For example, a result
        // of 1 returns false, and the next call sends the init again.
        initialized = result instanceof Integer && (Integer) result == 0;
        return initialized;
    }

    public void onInitFailed() {
        Log.w(TAG, "ADN publisher initialization failed");
    }
}
