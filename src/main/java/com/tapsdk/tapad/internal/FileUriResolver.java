/*
 * Converts between download files and content URIs through one lazily created process-wide
 * instance. Its root is DownloadHost's download folder in canonical form. Both directions
 * canonicalise the path and require it to lie strictly below the root, so symlinks and .. segments
 * cannot point outside and the root itself is refused. The first URI path segment is always the
 * fixed name downloads.
 */
package com.tapsdk.tapad.internal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.download.DownloadHost;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Maps the files TapADFileProvider may share to content URIs and back. Only files inside
 * DownloadHost's download folder are shared: content://&lt;authority&gt;/downloads/&lt;path in it&gt;.
 */
public final class FileUriResolver {

    private static final String ROOT_NAME = "downloads";
    private static volatile FileUriResolver instance;

    private final File root;

    private FileUriResolver(File root) {
        this.root = root;
    }

    public static FileUriResolver getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked first check see only a
        // fully built instance.
        if (instance == null) {
            synchronized (FileUriResolver.class) {
                if (instance == null) {
                    instance = new FileUriResolver(canonical(DownloadHost.getInstance(context).downloadDir));
                }
            }
        }
        return instance;
    }

    /** Throws IllegalArgumentException for a file outside the download folder. */
    public Uri getUriForFile(File file, String authority) {
        String path = canonical(file).getPath();
        String rootPath = root.getPath();
        // The appended separator keeps a sibling folder that shares the prefix from passing, e.g.
        // root /data/dl against /data/dl2/a.apk.
        if (!path.startsWith(rootPath + File.separator)) {
            throw new IllegalArgumentException("File is outside the shared folder: " + path);
        }
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath(ROOT_NAME)
                .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                .build();
    }

    /** Throws IllegalArgumentException for an unknown folder, SecurityException for a path that leaves it. */
    public File getFileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2 || !ROOT_NAME.equals(segments.get(0))) {
            throw new IllegalArgumentException("Unknown shared folder in " + uri);
        }
        // The decoded segments are rejoined under the root and canonicalised, which resolves ..
        // segments, so the check below tests the real target.
        File file = canonical(new File(root, TextUtils.join(File.separator, segments.subList(1, segments.size()))));
        if (!file.getPath().startsWith(root.getPath() + File.separator)) {
            throw new SecurityException("Resolved path leaves the shared folder");
        }
        return file;
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // A path that cannot be resolved surfaces as IllegalArgumentException, the same type
            // callers already get for bad input.
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
    }
}
