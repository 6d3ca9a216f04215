package com.tapsdk.tapad.internal;

import java.util.concurrent.atomic.AtomicInteger;

/** Load state of a Native Feed request: 0 idle, 1 ad_load_instance issued, 3 finished. */
public final class RequestLifecycle {
    public final AtomicInteger state = new AtomicInteger(0);

    public int current() {
        return state.get();
    }
}
