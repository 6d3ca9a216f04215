package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.runtime.download.DownloadObserver;

/**
 * Tells the guest how its download goes, as host event 18: {taskId, state, value,
 * completionToken}. State 2 is progress (value in percent, -1 while the size is unknown); 3
 * cancelled, 4 succeeded (extra: the file's path), 5 failed (value: the error code, extra: the
 * message), 6 paused. The completion token is the one of the download's execution plan, 0 without.
 */
final class DownloadObserverImpl implements DownloadObserver {

    static final int EVENT_DOWNLOAD = 18;

    private final int completionToken;

    DownloadObserverImpl(int completionToken) {
        this.completionToken = completionToken;
    }

    @Override
    public void onProgress(int taskId, float fraction, long bytes, long total) {
        int percent = total > 0 ? (int) (fraction * 100) : -1;
        DirichletRuntime.getInstance().dispatchEvent(EVENT_DOWNLOAD,
                new int[]{taskId, 2, percent, completionToken}, null);
    }

    @Override
    public void onFinished(int taskId, int state, int code, String detail) {
        DirichletRuntime.getInstance().dispatchEvent(EVENT_DOWNLOAD,
                new int[]{taskId, state, code, completionToken}, detail);
    }
}
