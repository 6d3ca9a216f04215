package com.tapsdk.tapad.internal.runtime.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the guest's downloads: one DownloadTask per task id on a small worker pool, pause, resume
 * (a new task on the same request, which picks up the part file) and cancel, and each task's
 * reports passed to its observer. A download with a title shows a progress notification.
 */
public final class DownloadHost {

    private static final String NOTIFICATION_TAG = "tapad_download";
    private static final String NOTIFICATION_CHANNEL = "tapad_downloads";
    private static volatile DownloadHost instance;

    public final File downloadDir;
    private final Context context;
    private final ExecutorService workers = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "tapad-download");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, TaskRecord> records = new HashMap<>();
    private final AtomicInteger nextKey = new AtomicInteger();

    private DownloadHost(Context context) {
        this.context = context;
        this.downloadDir = DownloadPaths.managedDownloadDir(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notifications().createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static DownloadHost getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadHost.class) {
                if (instance == null) {
                    instance = new DownloadHost(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /** Starts the request and returns its task id. {@code flags} carries nothing used here. */
    public int start(DownloadRequest request, int flags, DownloadSpec spec, DownloadObserver observer) {
        TaskRecord record = new TaskRecord(nextKey.incrementAndGet(), request, spec, observer);
        synchronized (records) {
            records.put(record.key, record);
        }
        launch(record);
        return record.key;
    }

    private void launch(TaskRecord record) {
        DownloadTask task = new DownloadTask(record.request);
        task.listener = new TaskCallback(this, record.key);
        record.task = task;
        showProgress(record, 0f, false);
        workers.execute(task);
    }

    /** Stops the task; a running task reports the pause itself, a queued one is reported here. */
    public void pause(int id) {
        TaskRecord record = find(id);
        if (record == null) {
            return;
        }
        DownloadTask task = record.task;
        boolean queued;
        synchronized (task.stateLock) {
            queued = !task.running && task.state == 1 && !task.stopped.get();
            task.stopped.set(true);
        }
        if (queued) {
            finish(record, 6, 0, null);
        }
    }

    /** Starts a paused download again. */
    public void resume(int id) {
        TaskRecord record = find(id);
        if (record == null) {
            return;
        }
        DownloadTask task = record.task;
        synchronized (task.stateLock) {
            if (!task.stopped.get() || task.running || task.cancelled.get()
                    || task.state != 1 && task.state != 6) {
                return;
            }
        }
        launch(record);
    }

    /** Cancels the download and deletes its partial data; a running task reports it itself. */
    public void cancel(int id) {
        TaskRecord record = find(id);
        if (record == null) {
            return;
        }
        DownloadTask task = record.task;
        boolean paused;
        synchronized (task.stateLock) {
            task.cancelled.set(true);
            paused = task.stopped.get() && !task.running && (task.state == 1 || task.state == 6);
        }
        if (paused) {
            discard(task);
            finish(record, 3, 0, null);
        }
    }

    /** The finished file of a succeeded download, else null. */
    public File downloadedFile(int id) {
        TaskRecord record = find(id);
        return record == null ? null : record.file;
    }

    TaskRecord find(int id) {
        synchronized (records) {
            return records.get(id);
        }
    }

    void fail(TaskRecord record, int code, String message) {
        finish(record, 5, code, message);
    }

    /** Deletes a task's part file and manifest, finding their names first if it never ran. */
    void discard(DownloadTask task) {
        try {
            if (task.partFile == null) {
                task.prepareFiles();
            }
        } catch (Exception ignored) {
        }
        task.resetPartial();
    }

    /** Reports the end state; a cancelled or failed download is forgotten. */
    void finish(TaskRecord record, int state, int code, String detail) {
        if (state == 3 || state == 5) {
            synchronized (records) {
                records.remove(record.key);
            }
        }
        if (hasNotification(record)) {
            notifications().cancel(NOTIFICATION_TAG, record.key);
        }
        record.observer.onFinished(record.key, state, code, detail);
    }

    void showProgress(TaskRecord record, float fraction, boolean known) {
        if (!hasNotification(record)) {
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NOTIFICATION_CHANNEL)
                : new Notification.Builder(context);
        notifications().notify(NOTIFICATION_TAG, record.key, builder
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(record.spec.title)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, (int) (fraction * 100), !known)
                .build());
    }

    private boolean hasNotification(TaskRecord record) {
        return record.spec != null && !TextUtils.isEmpty(record.spec.title);
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
