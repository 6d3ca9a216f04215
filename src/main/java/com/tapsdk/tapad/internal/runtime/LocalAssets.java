package com.tapsdk.tapad.internal.runtime;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

/** Finds a video source on this device: a file path, or a file:// URI, of a file that exists. */
public final class LocalAssets {
    private LocalAssets() {
    }

    /** Throws IOException when the source is not a local file, such as a remote URL. */
    public static File toLocalFile(String source) throws IOException {
        if (source == null) {
            throw new IOException("No source");
        }
        String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        File file = path != null ? new File(path) : null;
        if (file == null || !file.isFile()) {
            throw new IOException("No local file for " + source);
        }
        return file;
    }
}
