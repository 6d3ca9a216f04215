package com.tapsdk.tapad.internal.runtime;

/** Work queued for a surface's renderer, run on the main thread. */
public interface RendererTask {
    void apply(SurfaceRenderer renderer);
}
