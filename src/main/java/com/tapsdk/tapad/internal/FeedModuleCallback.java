/*
 * Forwards a module load outcome to a Native Feed load. A ready module goes, with the stored
 * runtime, to FeedAdLoader.verifyExports; a failure goes to FeedAdLoader.fail.
 */
package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Hands the module load outcome to a Native Feed loader. */
public final class FeedModuleCallback implements ModuleCallback {
    public final FeedAdLoader loader;
    public final DirichletRuntime runtime;

    public FeedModuleCallback(FeedAdLoader loader, DirichletRuntime runtime) {
        this.loader = loader;
        this.runtime = runtime;
    }

    @Override
    public void onModuleReady(WasmModule module) {
        loader.verifyExports(runtime, module);
    }

    @Override
    public void onModuleFailed(Exception error) {
        loader.fail(error);
    }
}
