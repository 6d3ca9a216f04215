package com.tapsdk.tapad.internal.runtime.plugin;

/** Told when the view it is registered for, or an ancestor, may have been shown or hidden. */
public interface PluginViewListener {
    void onVisibilityChanged();
}
