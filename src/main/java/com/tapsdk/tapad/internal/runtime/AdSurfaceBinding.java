package com.tapsdk.tapad.internal.runtime;

import android.app.Activity;

import com.tapsdk.tapad.internal.runtime.plugin.PluginCallback;

import java.lang.ref.WeakReference;

/** What an ad registered to open surfaces: its module, host object, event sink and Activity. */
public final class AdSurfaceBinding {
    public final WasmModule module;
    public final Object host;
    public final PluginCallback listener;
    /** Surfaces attach within the Activity when one was given. */
    public final boolean attachToActivity;
    public final WeakReference<Activity> activityRef;

    public AdSurfaceBinding(WasmModule module, Object host, PluginCallback listener, Activity activity) {
        this.module = module;
        this.host = host;
        this.listener = listener;
        this.attachToActivity = activity != null;
        this.activityRef = new WeakReference<>(activity);
    }
}
