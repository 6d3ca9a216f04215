package com.tapsdk.tapad.internal.runtime.plugin.stub;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

/** A view the SDK registered for surfaces to attach into. */
public final class StubContainer {
    public final int id;
    /** The view surfaces attach into; null once released. */
    public FrameLayout hostView;
    private final ArrayList<View> attached = new ArrayList<>();

    StubContainer(int id, FrameLayout hostView) {
        this.id = id;
        this.hostView = hostView;
    }

    /** Puts a surface's root view into the host view, filling it. */
    public boolean attach(View root) {
        FrameLayout host = hostView;
        if (host == null) {
            return false;
        }
        if (root.getParent() != host) {
            if (root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            host.addView(root, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (!attached.contains(root)) {
            attached.add(root);
        }
        return true;
    }

    /**
     * removeSurfaces takes the attached surfaces out of the host view; release also drops the
     * host view itself.
     */
    public void detach(boolean release, boolean removeSurfaces) {
        if (removeSurfaces) {
            for (View root : attached) {
                if (root.getParent() instanceof ViewGroup) {
                    ((ViewGroup) root.getParent()).removeView(root);
                }
            }
            attached.clear();
        }
        if (release) {
            hostView = null;
        }
    }
}
