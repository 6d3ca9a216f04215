/*
 * Forwards SurfaceHolder lifecycle events from a VideoHostView to video playback, but only while
 * the view is alive and still on the generation this callback was created for. A created surface
 * is set as the player's display and reported as ready; a destroyed surface triggers a pause on
 * detach. Checking surfaceToken against both the view and the slot lets a stale callback from an
 * earlier generation be ignored.
 */
package com.tapsdk.tapad.internal.runtime;

import android.view.SurfaceHolder;

public final class SurfaceHolderCallback implements SurfaceHolder.Callback {
    public final VideoHostView owner;
    public final int surfaceToken;

    public SurfaceHolderCallback(VideoHostView owner, int surfaceToken) {
        this.owner = owner;
        this.surfaceToken = surfaceToken;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        SurfaceTarget surfaceListener = owner.surfaceListener;
        // The callback is stale if the view is destroyed, has no listener, or has moved on, for
        // example token 2 after the generation became 3.
        if (surfaceListener == null || owner.destroyed || surfaceToken != owner.generation) {
            return;
        }
        // The host's listener must be a SurfaceSlotListener, or this cast throws.
        SurfaceSlotListener slotListener = (SurfaceSlotListener) surfaceListener;
        if (VideoPlaybackManager.isCurrentGeneration(slotListener.slot, surfaceToken)) {
            slotListener.slot.player.setDisplay(holder);
            VideoPlaybackManager.onSurfaceReady(slotListener.playerId, slotListener.slot, slotListener.manager);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Surface size changes do not require actions
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        SurfaceTarget surfaceListener = owner.surfaceListener;
        if (surfaceListener == null || owner.destroyed || surfaceToken != owner.generation) {
            return;
        }
        SurfaceSlotListener slotListener = (SurfaceSlotListener) surfaceListener;
        if (VideoPlaybackManager.isCurrentGeneration(slotListener.slot, surfaceToken)) {
            VideoPlaybackManager.onPauseOnDetach(slotListener.manager, slotListener.playerId, slotListener.slot, surfaceToken);
        }
    }
}
