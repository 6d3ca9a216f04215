package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;

/** One task's listener: passes what the task reports to its record's observer. */
final class TaskCallback {

    final DownloadHost manager;
    final int key;

    TaskCallback(DownloadHost manager, int key) {
        this.manager = manager;
        this.key = key;
    }

    /** The record, while this task is still the one it runs; null for an outdated task. */
    private TaskRecord current(DownloadTask task) {
        TaskRecord record = manager.find(key);
        return record != null && record.task == task ? record : null;
    }

    void onConnected(DownloadTask task) {
        long total = task.totalLength;
        long bytes = task.downloaded.get();
        onProgress(task, total > 0 ? Math.min(1f, (float) bytes / total) : 0f, bytes, total, 0);
    }

    void onProgress(DownloadTask task, float fraction, long bytes, long total, long bytesPerSecond) {
        TaskRecord record = current(task);
        if (record != null) {
            manager.showProgress(record, fraction, total > 0);
            record.observer.onProgress(key, fraction, bytes, total);
        }
    }

    void onSuccess(DownloadTask task, File file) {
        TaskRecord record = current(task);
        if (record != null) {
            record.file = file;
            manager.finish(record, 4, 0, file.getPath());
        }
    }

    void onCancelled(DownloadTask task) {
        TaskRecord record = current(task);
        if (record != null) {
            manager.discard(task);
            manager.finish(record, 3, 0, null);
        }
    }

    /** A task cancelled while it was being stopped ends as cancelled. */
    void onStopped(DownloadTask task) {
        if (task.cancelled.get()) {
            onCancelled(task);
            return;
        }
        TaskRecord record = current(task);
        if (record != null) {
            manager.finish(record, 6, 0, null);
        }
    }
}
