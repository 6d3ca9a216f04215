package com.tapsdk.tapad.internal.runtime.file;

import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.internal.runtime.download.DownloadPaths;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Maps the guest's file requests to files inside the app's sandbox scopes: "cache" (the app's
 * cache dir), "files" (its files dir) and, for download_cache with cacheResolve, the file the
 * downloader keeps for a URL. Paths that leave their scope resolve to null.
 */
public final class FileResolver {
    private FileResolver() {}

    public static File scopeDir(Context context, String scope) {
        if ("cache".equals(scope)) {
            return context.getCacheDir();
        }
        if ("files".equals(scope)) {
            return context.getFilesDir();
        }
        return null;
    }

    public static File resolveCacheFile(Context context, JSONObject request) {
        String url = request.optString("url", "");
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return resolveChild(DownloadPaths.managedDownloadDir(context), DownloadPaths.fileNameFromUrl(url));
    }

    public static File resolveChild(File dir, String relativePath) {
        if (dir == null || relativePath == null || relativePath.indexOf('\u0000') >= 0) {
            return null;
        }
        try {
            File base = dir.getCanonicalFile();
            File child = new File(base, relativePath).getCanonicalFile();
            String basePath = base.getPath();
            String childPath = child.getPath();
            if (childPath.equals(basePath) || childPath.startsWith(basePath.endsWith(File.separator)
                    ? basePath : basePath + File.separator)) {
                return child;
            }
            return null;
        } catch (IOException ignored) {
            return null;
        }
    }
}
