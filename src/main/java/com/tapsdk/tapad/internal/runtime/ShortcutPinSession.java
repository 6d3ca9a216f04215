/*
 * Carries one shortcut pin request's fixed inputs, which are set once in the constructor,
 * alongside mutable fields that callers update themselves, because the class has no methods.
 */
package com.tapsdk.tapad.internal.runtime;

import com.tapsdk.tapad.internal.shortcut.ShortcutCancelable;

import org.json.JSONObject;

/**
 * One pending shortcut pin request; its own monitor guards finished, cancelable and focusFallback.
 */
public final class ShortcutPinSession {
    public final JSONObject payload;
    public final InteractionOwner owner;
    public final String shortcutId;
    public final long startTimeMs;
    /**
     * Starts false and nothing here sets it, so callers flip it themselves while synchronized on
     * this session.
     */
    public boolean finished;
    public ShortcutCancelable cancelable;
    public ShortcutFocusRunnable focusFallback;

    public ShortcutPinSession(JSONObject payload, InteractionOwner owner, String shortcutId, long startTimeMs) {
        this.payload = payload;
        this.owner = owner;
        this.shortcutId = shortcutId;
        this.startTimeMs = startTimeMs;
    }
}
