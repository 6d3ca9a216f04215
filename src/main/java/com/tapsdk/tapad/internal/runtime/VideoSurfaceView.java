package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.view.SurfaceView;

/**
 * A SurfaceView for video that measures itself to the video's aspect inside the space it is given.
 * VideoHostView sets videoWidth and videoHeight with the holder's fixed size.
 */
public final class VideoSurfaceView extends SurfaceView {
    public int videoWidth;
    public int videoHeight;

    public VideoSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = fitToVideo(videoWidth, videoHeight, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    /** The size the specs give, narrowed to the video's aspect once the video's size is known. */
    static int[] fitToVideo(int videoWidth, int videoHeight, int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        return new int[]{width, height};
    }
}
