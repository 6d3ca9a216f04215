package com.tapsdk.tapad.internal.runtime;

import android.util.SparseArray;

/** Guest callback ids of every video, by video handle; lock guards callbacksByHandle. */
public final class CallbackRegistry {
    private static final CallbackRegistry INSTANCE = new CallbackRegistry();

    public final Object lock = new Object();
    public final SparseArray<VideoCallbackSet> callbacksByHandle = new SparseArray<>();

    public static CallbackRegistry getInstance() {
        return INSTANCE;
    }

    /** The callback id registered for the event of the video, or null. */
    public Integer findCallback(int handle, VideoEvent event) {
        synchronized (lock) {
            VideoCallbackSet callbacks = callbacksByHandle.get(handle);
            return callbacks != null ? callbacks.callbackIds.get(event) : null;
        }
    }

    public void clearCallbacks(int handle) {
        synchronized (lock) {
            callbacksByHandle.remove(handle);
        }
    }
}
