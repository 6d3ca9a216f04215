package com.tapsdk.tapad.internal.runtime;

/** The guest surface and its renderer that created a video handle. */
public final class VideoOwner {
    public final int surfaceId;
    public final SurfaceRenderer renderer;

    public VideoOwner(int surfaceId, SurfaceRenderer renderer) {
        this.surfaceId = surfaceId;
        this.renderer = renderer;
    }
}
