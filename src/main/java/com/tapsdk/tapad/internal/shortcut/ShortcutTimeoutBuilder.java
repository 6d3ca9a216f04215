package com.tapsdk.tapad.internal.shortcut;

/** Settings for a ShortcutTimeout. */
public final class ShortcutTimeoutBuilder {
    public long timeoutMs;
}
