package com.tapsdk.tapad;

import android.content.Context;

import com.tapsdk.tapad.internal.AdSdkInitializer;
import com.tapsdk.tapad.internal.ModuleLoadRequest;
import com.tapsdk.tapad.internal.SplashModuleLoadCallback;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.PublisherSettingsSync;

/** SDK entry point: starts the ad runtime once and keeps the media's config. */
public final class TapAdSdk {
    /** The config given to init; null until init succeeds. */
    public static volatile TapAdConfig config;

    private TapAdSdk() {}

    /**
     * Starts the runtime and, once its core module is up, initialises the publisher in it. Returns
     * without success (isInitialized stays false) when there is no context or config.
     */
    public static synchronized void init(Context context, TapAdConfig cfg) {
        if (config != null || context == null || cfg == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DirichletRuntime runtime = DirichletRuntime.init(app);
        config = cfg;
        runtime.loadModule(new ModuleLoadRequest(
            new SplashModuleLoadCallback(AdSdkInitializer.INSTANCE, runtime, app)));
    }

    public static boolean isInitialized() {
        return config != null;
    }

    /** The media's controller, asked on each query which device signals may be collected. */
    public static TapAdCustomController getCustomController() {
        TapAdConfig current = config;
        return current == null ? null : current.customController;
    }

    public static void putMediaGlobalSettings(String key, String value) {
        PublisherSettingsSync.updatePublisherSetting(key, value);
    }
}
