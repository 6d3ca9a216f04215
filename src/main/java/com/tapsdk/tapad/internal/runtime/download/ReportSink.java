package com.tapsdk.tapad.internal.runtime.download;

import java.io.IOException;
import java.net.HttpURLConnection;

/** What a ChunkFetcher may do to the task that runs it. */
final class ReportSink {

    private final DownloadTask task;

    ReportSink(DownloadTask task) {
        this.task = task;
    }

    /** Opens the URL through the task's redirect and header rules, unless the task was stopped. */
    HttpURLConnection open(String url, String range, String ifRange) throws IOException {
        return task.openConnection(url, range, ifRange,
                conn -> !task.cancelled.get() && !task.stopped.get());
    }

    /** Tells the task's listener about the first response, once per task. */
    void connected() {
        if (task.listener != null && task.notified.compareAndSet(false, true)) {
            task.listener.onConnected(task);
        }
    }

    /** Sets the file's length and starts measuring speed from the bytes already counted. */
    void begin(long total) {
        task.totalLength = total;
        task.startSpeedWindow(task.downloaded.get());
    }
}
