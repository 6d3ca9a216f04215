/*
 * Links one player id and its slot to a VideoPlaybackManager as a SurfaceTarget. When a surface
 * arrives, it checks that the given generation is still current for the slot, and ignores it
 * otherwise. A current surface is set on the slot's player, and the manager is then told the
 * surface is ready.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SurfaceSlotListener implements SurfaceTarget {

    @NonNull public final VideoPlaybackManager manager;
    @NonNull public final BundleSlot slot;
    public final int playerId;

    public SurfaceSlotListener(int playerId,
                               @NonNull BundleSlot slot,
                               @NonNull VideoPlaybackManager manager) {
        this.manager = manager;
        this.slot = slot;
        this.playerId = playerId;
    }

    @Override
    public final void applySurface(int generation, @Nullable Surface surface) {
        if (!manager.isCurrentGeneration(slot, generation)) {
            return;
        }
        slot.player.setSurface(surface);
        // Resume uses this listener's player id, not the surface generation passed in.
        VideoPlaybackManager.onSurfaceReady(this.playerId, slot, manager);
    }
}
