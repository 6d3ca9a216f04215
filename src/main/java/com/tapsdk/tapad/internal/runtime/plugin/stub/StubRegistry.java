package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Gives registered container views the positive ids the guest attaches surfaces by. */
public final class StubRegistry {
    private static final SparseArray<StubContainer> containers = new SparseArray<>();
    private static int nextId = 1;

    private StubRegistry() {}

    /**
     * Registers view as a container and answers its id, or 0 when view cannot hold surfaces. A
     * FrameLayout holds them itself; another ViewGroup gets a filling FrameLayout. kind (3: a
     * splash) says what the container is for; every kind is held the same way.
     */
    public static int register(View view, int kind) {
        FrameLayout host;
        if (view instanceof FrameLayout) {
            host = (FrameLayout) view;
        } else if (view instanceof ViewGroup) {
            host = new FrameLayout(view.getContext());
            ((ViewGroup) view).addView(host, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            return 0;
        }
        synchronized (containers) {
            if (nextId == Integer.MAX_VALUE) {
                nextId = 1;
            }
            int id = nextId++;
            containers.put(id, new StubContainer(id, host));
            return id;
        }
    }

    public static StubContainer find(int id) {
        synchronized (containers) {
            return containers.get(id);
        }
    }

    public static void release(int id) {
        StubContainer container;
        synchronized (containers) {
            container = containers.get(id);
            containers.remove(id);
        }
        if (container != null) {
            container.detach(true, true);
        }
    }
}
