/*
 * Adapts module loading for an AdInstance: a ready module goes to onModuleLoaded together with the
 * runtime stored at construction, and a failure goes to onModuleLoadFailed unchanged.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

public final class ModuleLoadCallback implements ModuleCallback {

    public final AdInstance ad;
    public final DirichletRuntime runtime;

    public ModuleLoadCallback(AdInstance ad, DirichletRuntime runtime) {
        this.ad = ad;
        this.runtime = runtime;
    }

    @Override
    public void onModuleReady(WasmModule module) {
        ad.onModuleLoaded(runtime, module);
    }

    @Override
    public void onModuleFailed(Exception error) {
        ad.onModuleLoadFailed(error);
    }
}
