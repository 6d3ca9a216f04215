package com.tapsdk.tapad.internal.runtime;

/** What a guest surface renders into (plugin.PluginViewManager). */
public interface SurfaceRenderer {
    void releaseOverlays();
}
