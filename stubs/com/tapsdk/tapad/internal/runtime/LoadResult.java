// Stand-in for the WASM engine (outside code): the result of loading an instance's data.
package com.tapsdk.tapad.internal.runtime;

/** Stand-in for the WASM engine's result of loading an instance's data: status and bytes. */
public final class LoadResult {
    public final int status;
    public final byte[] bytes;

    public LoadResult(int status, byte[] bytes) {
        this.status = status;
        this.bytes = bytes;
    }
}
