/*
 * Receives either the loaded WasmModule or the exception from a failed load.
 */
package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.NonNull;

public interface WasmLoadCallback {
    void onLoaded(@NonNull WasmModule module);

    void onFailed(@NonNull Exception error);
}
