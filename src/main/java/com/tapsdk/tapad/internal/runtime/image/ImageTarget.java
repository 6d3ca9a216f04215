package com.tapsdk.tapad.internal.runtime.image;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A running image load. completed turns true once the callback has run or the load was cancelled;
 * after cancel() the callback never runs.
 */
public final class ImageTarget {
    public final AtomicBoolean completed = new AtomicBoolean(false);
    volatile Future<?> future;

    public void cancel() {
        if (completed.compareAndSet(false, true)) {
            Future<?> running = future;
            if (running != null) {
                running.cancel(true);
            }
        }
    }
}
