package com.tapsdk.tapad.internal.shortcut;

/** A request to pin the shortcut its builder describes. */
public final class ShortcutPinRequest {
    public final ShortcutInfoBuilder info;
    public final String shortcutId;

    public ShortcutPinRequest(ShortcutInfoBuilder info) {
        this.info = info;
        this.shortcutId = info.id;
    }
}
