package com.tapsdk.tapad.internal;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.runtime.WasmLoadCallback;
import com.tapsdk.tapad.internal.runtime.WasmModule;

/** A request for the core module; the runtime's load outcome is handed on to the callback. */
public final class ModuleLoadRequest implements WasmLoadCallback {
    public final ModuleCallback callback;

    public ModuleLoadRequest(ModuleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onLoaded(@NonNull WasmModule module) {
        callback.onModuleReady(module);
    }

    @Override
    public void onFailed(@NonNull Exception error) {
        callback.onModuleFailed(error);
    }
}
