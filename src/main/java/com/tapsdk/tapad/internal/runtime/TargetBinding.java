package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/**
 * Pairs a VideoHostView with the host generation its texture was made in, and hands the texture's
 * surface to the host's listener while that generation is current.
 */
public final class TargetBinding implements Callback {
    public final VideoHostView owner;
    public final int generation;

    public TargetBinding(VideoHostView owner, int generation) {
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        SurfaceTarget listener = owner.surfaceListener;
        if (!owner.destroyed && generation == owner.generation && listener != null) {
            listener.applySurface(generation, surface);
        }
    }
}
