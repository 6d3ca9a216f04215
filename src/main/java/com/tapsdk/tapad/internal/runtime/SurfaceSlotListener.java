package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Forwards host surfaces to a BundleSlot's player. A surface whose generation is not current for
 * the slot is ignored.
 */
public final class SurfaceSlotListener implements SurfaceTarget {

    @NonNull public final VideoPlaybackManager surfaceSlotController;
    @NonNull public final BundleSlot slot;
    public final int generation;

    public SurfaceSlotListener(int generation,
                               @NonNull BundleSlot slot,
                               @NonNull VideoPlaybackManager surfaceSlotController) {
        this.surfaceSlotController = surfaceSlotController;
        this.slot = slot;
        this.generation = generation;
    }

    @Override
    public final void applySurface(int generation, @Nullable Surface surface) {
        if (!surfaceSlotController.isCurrentGeneration(slot, generation)) {
            return;
        }
        slot.player.setSurface(surface);
        // Resume uses this listener's own generation, not the surface generation passed in.
        VideoPlaybackManager.onSurfaceReady(this.generation, slot, surfaceSlotController);
    }
}
