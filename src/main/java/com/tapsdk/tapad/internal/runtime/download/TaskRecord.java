package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;

/** DownloadHost's entry for one task id; {@link #task} is replaced when a paused task resumes. */
final class TaskRecord {

    final int key;
    final DownloadRequest request;
    final DownloadSpec spec;
    final DownloadObserver observer;
    volatile DownloadTask task;
    /** The finished file, once the download succeeded. */
    volatile File file;

    TaskRecord(int key, DownloadRequest request, DownloadSpec spec, DownloadObserver observer) {
        this.key = key;
        this.request = request;
        this.spec = spec;
        this.observer = observer;
    }
}
