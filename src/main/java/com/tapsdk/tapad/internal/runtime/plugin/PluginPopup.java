package com.tapsdk.tapad.internal.runtime.plugin;

import android.widget.PopupWindow;

/** A guest view shown as a popup next to an anchor view. */
public final class PluginPopup {
    public final PopupWindow window;
    /** Set when HostAPIImpl dismisses it, so the dismissal is not reported back to the guest. */
    public boolean dismissedByHost;

    public PluginPopup(PopupWindow window) {
        this.window = window;
    }
}
