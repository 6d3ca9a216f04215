/*
 * Immutable result passed to a ShortcutRequest's onResult: the outcome, what it was learned from,
 * and any message.
 */
package com.tapsdk.tapad.internal.shortcut;

/** The result of one pin request. */
public final class ShortcutPinResult {
    public final String shortcutId;
    public final ShortcutPinStatus status;
    public final ShortcutSource source;
    /**
     * True only when a pinned-shortcut query found the id.
     */
    public final boolean verifiedPinned;
    /**
     * Null for SUCCESS and ALREADY_PINNED.
     */
    public final String errorMessage;

    public ShortcutPinResult(String shortcutId, ShortcutPinStatus status, ShortcutSource source,
                             boolean verifiedPinned, String errorMessage) {
        this.shortcutId = shortcutId;
        this.status = status;
        this.source = source;
        this.verifiedPinned = verifiedPinned;
        this.errorMessage = errorMessage;
    }
}
