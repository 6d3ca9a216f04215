package com.tapsdk.tapad.internal.runtime.download;

/** Hears one download's progress and its end; called on the download worker. */
public interface DownloadObserver {

    /** {@code total} is -1 while unknown, and {@code fraction} is then 0. */
    void onProgress(int taskId, float fraction, long bytes, long total);

    /**
     * {@code state} uses DownloadTask's values: 3 cancelled, 4 succeeded ({@code detail} is the
     * file's path), 5 failed ({@code code} and {@code detail} tell why), 6 paused.
     */
    void onFinished(int taskId, int state, int code, String detail);
}
