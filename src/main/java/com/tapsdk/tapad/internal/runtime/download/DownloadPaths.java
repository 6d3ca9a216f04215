package com.tapsdk.tapad.internal.runtime.download;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Where downloads are kept and what a download is called. */
public final class DownloadPaths {

    private DownloadPaths() {
    }

    /** The folder the SDK downloads into (app-private, no permission needed). */
    public static File managedDownloadDir(Context context) {
        return new File(context.getCacheDir(), "tapad_downloads");
    }

    /** The app's folders on shared storage that may hold earlier downloads. */
    public static File[] publicDownloadDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        for (File dir : context.getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS)) {
            if (dir != null) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new File[0]);
    }

    /**
     * The last path segment of the URL, without query or fragment, with every character other
     * than letters, digits, '.', '-' and '_' replaced by '_'. An empty segment gives "download-"
     * and the URL's hash, so one URL always maps to one name. For example
     * "https://h/a/My%20App.apk?x=1" gives "My_20App.apk".
     */
    public static String fileNameFromUrl(String url) {
        String path = url == null ? "" : url;
        int end = path.length();
        int query = path.indexOf('?');
        if (query >= 0) end = query;
        int fragment = path.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        path = path.substring(0, end);
        int scheme = path.indexOf("://");
        int pathStart = scheme < 0 ? 0 : path.indexOf('/', scheme + 3);
        if (pathStart < 0) pathStart = path.length();
        String name = path.substring(Math.max(pathStart, path.lastIndexOf('/') + 1));
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "download-" + Integer.toHexString(url == null ? 0 : url.hashCode());
        }
        return name;
    }
}
