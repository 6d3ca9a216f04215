/*
 * Hosts a single video surface child, either a VideoTextureView or a VideoSurfaceView chosen at
 * construction, and passes the video size on to it. A generation counter is handed to each surface
 * callback when its child is created, and recreating a SurfaceView increments it, so
 * isCurrentGeneration checks can ignore an older surface. Window attach, detach and visibility
 * events go through the SurfaceSlotListener to VideoPlaybackManager to reattach or pause the slot.
 * In texture mode the last frame can be kept as a background bitmap while the texture is hidden,
 * until showContent reveals it.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 视频渲染宿主：承载 TextureView 或 SurfaceView 视频 surface。
 */
public final class VideoHostView extends FrameLayout {

    public final boolean useTextureView;
    @Nullable public View contentView;
    public int fixedWidth;
    public int fixedHeight;
    /** The video's size as the player last reported it; layoutContent applies it. */
    public int videoWidth;
    public int videoHeight;
    @Nullable public SurfaceTarget surfaceListener;
    @Nullable public SurfaceHolderCallback surfaceCallback;
    @Nullable public Bitmap cachedBitmap;
    /**
     * Starts at 1 and only recreateContent increments it. Each TargetBinding or
     * SurfaceHolderCallback is built with the value current at its creation.
     */
    public int generation = 1;
    /**
     * Set when recreateContent runs while the view is detached; onAttachedToWindow then posts the
     * recreation.
     */
    public boolean pendingRecreate;
    /**
     * Once true, ensureContentView, recreateContent and the window attach, detach and visibility
     * handlers do nothing.
     */
    public boolean destroyed;

    public VideoHostView(@NonNull Context context, boolean useTextureView) {
        super(context);
        this.useTextureView = useTextureView;
        setClipChildren(false);
        setClipToPadding(false);
        captureFrameBackground();
        ensureContentView();
    }

    public int getGeneration() {
        return generation;
    }

    /**
     * In texture mode, copies the texture's current frame into a background drawable and then
     * hides the texture with alpha 0, so the frame stays on screen. A texture that is already
     * transparent, unavailable or zero-sized is simply hidden.
     */
    public final void captureFrameBackground() {
        if (!useTextureView) {
            return;
        }
        final View content = contentView;
        if (!(content instanceof VideoTextureView)) {
            return;
        }
        final VideoTextureView tv = (VideoTextureView) content;
        if (tv.getAlpha() <= 0f || !tv.isAvailable()) {
            tv.setAlpha(0f);
            tv.frameVisible = false;
            return;
        }
        final int width = tv.getWidth();
        final int height = tv.getHeight();
        if (width <= 0 || height <= 0) {
            tv.setAlpha(0f);
            tv.frameVisible = false;
            return;
        }
        try {
            final Bitmap bitmap = tv.getBitmap();
            if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
                // Recycles any earlier snapshot first, so only one cached bitmap is held.
                clearBackground();
                cachedBitmap = bitmap;
                final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                drawable.setGravity(Gravity.FILL);
                setBackground(drawable);
            } else if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (RuntimeException ignored) {
        }
        // Reached after a snapshot, an empty bitmap or an ignored RuntimeException alike, so the
        // texture ends hidden in each case.
        tv.setAlpha(0f);
        tv.frameVisible = false;
    }

    public final void showContent() {
        if (!useTextureView) {
            return;
        }
        if (contentView != null) {
            contentView.setAlpha(1f);
        }
        clearBackground();
    }

    public final void clearBackground() {
        // The background is detached before recycling so the view never draws a recycled bitmap.
        setBackground(null);
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    /** Sizes the content to the video's size. */
    public final void layoutContent(@Nullable View content) {
        fixedWidth = videoWidth;
        fixedHeight = videoHeight;
        if (content != null) {
            applyFixedSize(content);
        }
    }

    public void setSurfaceListener(@Nullable SurfaceTarget listener) {
        this.surfaceListener = listener;
    }

    /**
     * Unhooks the holder or texture callbacks before removal so the old child cannot report a
     * surface, and releases the texture's Surface. surfaceCallback is cleared in both modes.
     */
    public final void removeContentView() {
        final View view = contentView;
        if (view == null) {
            return;
        }
        if (view instanceof VideoSurfaceView && surfaceCallback != null) {
            ((VideoSurfaceView) view).getHolder().removeCallback(surfaceCallback);
        } else if (view instanceof VideoTextureView) {
            final VideoTextureView tv = (VideoTextureView) view;
            tv.setSurfaceReadyCallback(null);
            tv.setSurfaceTextureListener(null);
            if (tv.surface != null) {
                tv.surface.release();
                tv.surface = null;
            }
        }
        surfaceCallback = null;
        removeView(view);
        contentView = null;
    }

    /**
     * 重建 SurfaceView 并递增 generation；未附着到窗口时延后到下次附着。
     */
    public final void recreateContent() {
        if (destroyed || useTextureView) {
            return;
        }
        if (!isAttachedToWindow()) {
            pendingRecreate = true;
            return;
        }
        // The order matters: the old child is removed, the generation is bumped, and only then is
        // the new child built. Its callback carries the new number while the old one's becomes
        // stale.
        pendingRecreate = false;
        removeContentView();
        generation += 1;
        ensureContentView();
    }

    public final void ensureContentView() {
        // Returns early if a child exists, so repeated calls add nothing. A new texture starts at
        // alpha 0 until showContent.
        if (destroyed || contentView != null) {
            return;
        }
        if (useTextureView) {
            final VideoTextureView tv = new VideoTextureView(getContext());
            tv.setAlpha(0f);
            tv.setSurfaceReadyCallback(new TargetBinding(this, generation));
            contentView = tv;
        } else {
            final VideoSurfaceView sv = new VideoSurfaceView(getContext());
            surfaceCallback = new SurfaceHolderCallback(this, generation);
            sv.getHolder().addCallback(surfaceCallback);
            contentView = sv;
        }
        // View 层不消费点击
        contentView.setClickable(false);
        applyFixedSize(contentView);
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * For a SurfaceView it returns early when the size is unchanged and stores even zero sizes.
     * The holder's fixed size and centering are set only when both sides are positive, so 0x720 is
     * stored and relaid out without a fixed size. A TextureView receives the size as is.
     */
    public final void applyFixedSize(@NonNull View view) {
        if (view instanceof VideoSurfaceView) {
            final VideoSurfaceView sv = (VideoSurfaceView) view;
            if (sv.videoWidth == fixedWidth && sv.videoHeight == fixedHeight) {
                return;
            }
            sv.videoWidth = fixedWidth;
            sv.videoHeight = fixedHeight;
            if (fixedWidth > 0 && fixedHeight > 0) {
                sv.getHolder().setFixedSize(fixedWidth, fixedHeight);
                LayoutParams p = sv.getLayoutParams() instanceof LayoutParams
                        ? (LayoutParams) sv.getLayoutParams()
                        : null;
                if (p != null) {
                    p.gravity = Gravity.CENTER;
                    sv.setLayoutParams(p);
                }
            }
            sv.requestLayout();
        } else if (view instanceof VideoTextureView) {
            ((VideoTextureView) view).setVideoSize(fixedWidth, fixedHeight);
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (destroyed) {
            return;
        }
        if (contentView == null) {
            ensureContentView();
        }
        if (surfaceListener != null) {
            final int gen;
            gen = generation;
            // Assumes the listener is a SurfaceSlotListener; any other SurfaceTarget would throw
            // ClassCastException here.
            final SurfaceSlotListener listener = (SurfaceSlotListener) surfaceListener;
            if (listener.manager.isCurrentGeneration(listener.slot, gen)) {
                final BundleSlot slot = listener.slot;
                // Reattaches only a slot that is prepared, playing, requested to play or paused,
                // and not released, resetting its attempt count to 0.
                if ((slot.prepared || slot.playing || slot.playRequested || slot.paused) && !slot.released) {
                    slot.attachAttempts = 0;
                    listener.manager.scheduleAttach(slot, listener.playerId, gen);
                }
            }
        }
        if (pendingRecreate) {
            // Posted rather than called, so recreation runs after this attach callback returns.
            post(this::recreateContent);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        // Pauses the slot for the current generation before super detaches the view.
        if (surfaceListener != null && !destroyed) {
            final int gen;
            gen = generation;
            final SurfaceSlotListener listener = (SurfaceSlotListener) surfaceListener;
            if (listener.manager.isCurrentGeneration(listener.slot, gen)) {
                VideoPlaybackManager.onPauseOnDetach(listener.manager, listener.playerId,
                        listener.slot, gen);
            }
        }
        super.onDetachedFromWindow();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Performs the same reattach as onAttachedToWindow, but also requires canRender: not
        // destroyed, attached and visible.
        if (visibility == VISIBLE && canRender() && surfaceListener != null) {
            final int gen = generation;
            final SurfaceSlotListener listener = (SurfaceSlotListener) surfaceListener;
            if (listener.manager.isCurrentGeneration(listener.slot, gen)) {
                final BundleSlot slot = listener.slot;
                if (!slot.prepared && !slot.playing && !slot.playRequested && !slot.paused) {
                    return;
                }
                if (!slot.released) {
                    slot.attachAttempts = 0;
                    listener.manager.scheduleAttach(slot, listener.playerId, gen);
                }
            }
        }
    }

    public final boolean canRender() {
        return !destroyed && isAttachedToWindow() && getWindowVisibility() == VISIBLE;
    }
}
