/*
 * Pairs one host API with one shortcut pin session, so a later pin result goes back through
 * completeShortcutPinSession for that same session.
 */
package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.NonNull;

import com.tapsdk.tapad.internal.shortcut.ShortcutPinResult;

public final class ShortcutRequest {
    @NonNull public final HostAPIImpl hostApi;
    @NonNull public final ShortcutPinSession target;
    public ShortcutRequest(@NonNull HostAPIImpl hostApi, @NonNull ShortcutPinSession target) {
        this.hostApi = hostApi;
        this.target = target;
    }
    public final void onResult(@NonNull ShortcutPinResult result) {
        hostApi.completeShortcutPinSession(target, result);
    }
}
