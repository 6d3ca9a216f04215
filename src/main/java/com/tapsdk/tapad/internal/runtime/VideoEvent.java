package com.tapsdk.tapad.internal.runtime;

/** Video events a guest can subscribe to, in the order of their guest codes 0 to 5. */
public enum VideoEvent {
    VIDEO_PROGRESS,
    VIDEO_COMPLETE,
    VIDEO_ERROR,
    VIDEO_READY,
    VIDEO_FIRST_FRAME,
    VIDEO_SIZE_CHANGED
}
