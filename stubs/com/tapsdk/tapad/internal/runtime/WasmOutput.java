// Stand-in for the WASM engine (outside code): the raw result of a numbered guest operation.
package com.tapsdk.tapad.internal.runtime;

/** Stand-in for the WASM engine's raw result of a numbered guest operation: status and payload. */
public final class WasmOutput {
    public final int status;
    public final byte[] payload;

    public WasmOutput(int status, byte[] payload) {
        this.status = status;
        this.payload = payload;
    }
}
