package com.tapsdk.tapad.internal.shortcut;

/** How long a pin request waits for the launcher's confirmation; 0 waits without limit. */
public final class ShortcutTimeout {
    public final long timeoutMs;

    public ShortcutTimeout(ShortcutTimeoutBuilder builder) {
        this.timeoutMs = builder.timeoutMs;
    }
}
