package com.tapsdk.tapad.internal.runtime;

/** A surface and the renderer it had when work for it was queued, to check it is still the same. */
public final class RendererSnapshot {
    public final int surfaceId;
    public final SurfaceRenderer renderer;

    public RendererSnapshot(int surfaceId, SurfaceRenderer renderer) {
        this.surfaceId = surfaceId;
        this.renderer = renderer;
    }
}
