package com.tapsdk.tapad.internal.runtime.image;

import android.net.Uri;

import java.io.File;

/** Turns an image source (URL, file: or asset: URI, or an absolute path) into a Uri. */
public final class ImageUriResolver {
    private ImageUriResolver() {}

    public static Uri resolve(String source) {
        if (source == null) {
            return Uri.EMPTY;
        }
        String value = source.trim();
        if (value.startsWith("/")) {
            return Uri.fromFile(new File(value));
        }
        return Uri.parse(value);
    }
}
