package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * A TextureView for video: it wraps its SurfaceTexture in a Surface for the player and measures
 * itself to the video's aspect inside the space it is given.
 */
public final class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {
    public Surface surface;
    /** True once a frame has reached the texture since it was last hidden. */
    public boolean frameVisible;
    private Callback surfaceReadyCallback;
    private int videoWidth;
    private int videoHeight;

    public VideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public void setSurfaceReadyCallback(Callback callback) {
        this.surfaceReadyCallback = callback;
    }

    public void setVideoSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        requestLayout();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(texture);
        Callback callback = surfaceReadyCallback;
        if (callback != null) {
            callback.onSurfaceReady(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        frameVisible = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = VideoSurfaceView.fitToVideo(videoWidth, videoHeight, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
