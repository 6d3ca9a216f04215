package com.tapsdk.tapad.internal.runtime.plugin;

import android.view.View;

import java.util.ArrayList;

/**
 * Views whose visibility something follows (the anchors of popups), each with its listener.
 * recheck() is run when a watched view or one of its ancestors was shown or hidden.
 */
public final class ViewVisibilityWatcher {
    public final ArrayList<View> watchedViews = new ArrayList<>();
    private final ArrayList<PluginViewListener> listeners = new ArrayList<>();

    /** True when changed is the watched view or one of its ancestors. */
    public static boolean contains(View watched, View changed) {
        return PluginViewManager.isInHierarchy(watched, changed);
    }

    public void watch(View view, PluginViewListener listener) {
        watchedViews.add(view);
        listeners.add(listener);
    }

    public void unwatch(View view, PluginViewListener listener) {
        for (int i = watchedViews.size() - 1; i >= 0; i--) {
            if (watchedViews.get(i) == view && listeners.get(i) == listener) {
                watchedViews.remove(i);
                listeners.remove(i);
            }
        }
    }

    public void recheck() {
        // A copy, because a listener may unwatch its view while being told.
        for (PluginViewListener listener : new ArrayList<>(listeners)) {
            listener.onVisibilityChanged();
        }
    }

    public void clear() {
        watchedViews.clear();
        listeners.clear();
    }
}
