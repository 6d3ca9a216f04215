/*
 * Reacts to the Core module becoming available or failing. On ready, initialization is posted to
 * the runtime worker, and a rejected post, a false result from initialize or any throwable each
 * report onInitFailed to the initializer. A module failure reports onInitFailed directly.
 */
package com.tapsdk.tapad.internal;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Core availability listener. */
public final class SplashModuleLoadCallback implements ModuleCallback {
    public final AdSdkInitializer initializer;
    public final DirichletRuntime runtime;
    public final Context context;

    public SplashModuleLoadCallback(AdSdkInitializer initializer, DirichletRuntime runtime,
        Context context) {
        this.initializer = initializer;
        this.runtime = runtime;
        this.context = context;
    }

    @Override
    public final void onModuleReady(WasmModule module) {
        if (!runtime.postToWorker(() -> initModule(context, runtime, module))) {
            initializer.onInitFailed();
        }
    }

    public final void initModule(Context context, DirichletRuntime runtime, WasmModule module) {
        try {
            if (!initializer.initialize(context, runtime, module)) initializer.onInitFailed();
        } catch (Throwable ignored) {
            initializer.onInitFailed();
        }
    }

    @Override
    public final void onModuleFailed(Exception e) {
        initializer.onInitFailed();
    }
}
