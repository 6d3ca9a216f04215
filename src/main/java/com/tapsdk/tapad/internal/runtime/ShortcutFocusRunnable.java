/*
 * Wraps one host API and shortcut pin session as a Runnable; running it calls
 * runShortcutFocusFallback for that session.
 */
package com.tapsdk.tapad.internal.runtime;

import androidx.annotation.NonNull;

public final class ShortcutFocusRunnable implements Runnable {
    @NonNull public final HostAPIImpl hostApi;
    @NonNull public final ShortcutPinSession target;
    public ShortcutFocusRunnable(@NonNull HostAPIImpl hostApi, @NonNull ShortcutPinSession target) {
        this.hostApi = hostApi;
        this.target = target;
    }
    @Override
    public final void run() {
        hostApi.runShortcutFocusFallback(target);
    }
}
