package com.tapsdk.tapad.internal.shortcut;

/** What a pin result was learned from. */
public enum ShortcutSource {
    PIN_CALLBACK,
    PINNED_SHORTCUTS_QUERY,
    SHORTCUT_MANAGER,
    TIMEOUT
}
