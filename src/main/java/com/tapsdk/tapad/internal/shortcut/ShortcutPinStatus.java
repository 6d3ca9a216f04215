package com.tapsdk.tapad.internal.shortcut;

/** Outcome of a pin request; the ordinal is the code reported to the guest. */
public enum ShortcutPinStatus {
    SUCCESS,
    ALREADY_PINNED,
    UNSUPPORTED,
    REJECTED,
    TIMEOUT,
    FAILED
}
