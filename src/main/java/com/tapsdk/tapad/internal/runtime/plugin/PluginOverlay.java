package com.tapsdk.tapad.internal.runtime.plugin;

import android.app.Dialog;

/** A modal overlay: a dialog holding one guest view. */
public final class PluginOverlay {
    /** flags bit: the user may dismiss it with back or a touch outside. */
    public static final int FLAG_CANCELABLE = 1;
    /** Dismiss reason reported when the user dismissed it. */
    public static final int REASON_USER = 1;

    public final int handle;
    public final int flags;
    public OverlayColorParser.Spec spec;
    public Dialog dialog;
    public boolean dismissed;
    public int dismissReason;
    public int callbackId = -1;

    public PluginOverlay(int handle, OverlayColorParser.Spec spec, int flags) {
        this.handle = handle;
        this.spec = spec;
        this.flags = flags;
    }
}
