/*
 * Holds a Bitmap and turns it into a platform Icon when asked; the context argument goes unused.
 */
package com.tapsdk.tapad.internal.shortcut;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

/** A shortcut icon from a loaded bitmap. */
public final class BitmapIconFallback implements ShortcutIconFallback {
    public final Bitmap bitmap;

    public BitmapIconFallback(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Icon toIcon(Context context) {
        // The icon wraps the bitmap directly, so no context or resource lookup is needed.
        return Icon.createWithBitmap(bitmap);
    }
}
