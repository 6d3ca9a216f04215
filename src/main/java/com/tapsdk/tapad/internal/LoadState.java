package com.tapsdk.tapad.internal;

import java.util.concurrent.atomic.AtomicInteger;

/** Load stage of a splash request: 0 idle, 1 ad_load_instance issued, 3 finished. */
public final class LoadState {
    public final AtomicInteger stage = new AtomicInteger(0);

    /** Marks the load finished and returns the stage it was in before. */
    public int finish() {
        return stage.getAndSet(3);
    }
}
