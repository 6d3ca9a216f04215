package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

/**
 * Receives the Surface a VideoTextureView made for its SurfaceTexture.
 */
public interface Callback {
    void onSurfaceReady(Surface surface);
}
