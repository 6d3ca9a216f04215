package com.tapsdk.tapad.internal.runtime.download;

/**
 * Outcome of a ChunkFetcher run: 1 complete ({@link #length} bytes), 2 the server cannot serve
 * ranges (fall back to one plain transfer), 3 stopped or cancelled, 4 failed with
 * {@link #errorCode} and {@link #errorMessage}.
 */
public final class ChunkResult {

    public final int status;
    public final long length;
    public final int errorCode;
    public final String errorMessage;

    ChunkResult(int status, long length, int errorCode, String errorMessage) {
        this.status = status;
        this.length = length;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
