package com.tapsdk.tapad.internal.runtime.image;

import android.graphics.Bitmap;

/** Called once on the main thread with the bitmap, or with null and the error. */
public interface ImageLoadCallback {
    void onResult(ImageTarget target, Bitmap bitmap, Throwable error);
}
