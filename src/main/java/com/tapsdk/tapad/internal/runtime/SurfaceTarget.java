package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

import androidx.annotation.Nullable;

/**
 * Receives a host's surface with the host generation it belongs to; SurfaceHolderCallback casts it
 * to SurfaceSlotListener.
 */
public interface SurfaceTarget {
    void applySurface(int generation, @Nullable Surface surface);
}
