package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

/** The video a guest view hosts: its handle, its host view and how to let go of it. */
public final class PluginViewState {
    public int videoHandle;
    public View videoView;
    /** Destroys the hosted video; run when the hosting view is destroyed. */
    public Runnable detachAction;
    public boolean videoClickable;
    /** Whether the hosting view was clickable before the video took its clicks. */
    public boolean containerClickable;
}
