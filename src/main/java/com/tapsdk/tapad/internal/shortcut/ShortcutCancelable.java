package com.tapsdk.tapad.internal.shortcut;

/** A pending pin request; after cancel() it reports nothing. */
public interface ShortcutCancelable {
    void cancel();
}
