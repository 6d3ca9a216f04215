package com.tapsdk.tapad.internal;

import com.tapsdk.tapad.internal.runtime.WasmModule;

/** Answer to a module load: exactly one of the two is called. */
public interface ModuleCallback {
    void onModuleReady(WasmModule module);

    void onModuleFailed(Exception error);
}
