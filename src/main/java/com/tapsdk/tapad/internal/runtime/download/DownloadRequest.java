package com.tapsdk.tapad.internal.runtime.download;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What one download fetches and how: mirror URLs with their expiries, the target folder and name,
 * the checks the finished file must pass, and the transfer settings DownloadTask applies.
 */
public final class DownloadRequest {

    /** Mirror URLs, tried in order. */
    public final List<String> urls = new ArrayList<>();
    /** Expiry of each mirror in epoch seconds, parallel to {@link #urls}. */
    public final List<Long> expiresAt = new ArrayList<>();
    public String saveDir;
    /** Target file name; null or empty derives it from the first URL. */
    public String fileName;
    /** Expected MD5 as hex; null or empty skips the check. */
    public String md5;
    /** Expected size in bytes; 0 or less skips the check. */
    public long expectedSize = -1;
    /** 0 skips the check; otherwise the file must be an APK. */
    public int apkVerifyType;
    public boolean resumable = true;
    public int connectTimeoutMs = 15_000;
    public int readTimeoutMs = 30_000;
    public int maxRetries = 2;
    public Map<String, List<String>> headers;

    /** Adds a mirror that stops being used at {@code expiryEpochSec}. */
    public DownloadRequest addUrl(String url, long expiryEpochSec) {
        urls.add(url);
        expiresAt.add(expiryEpochSec);
        return this;
    }

    /** Returns this request once it has a folder and at least one URL. */
    public DownloadRequest build() {
        if (urls.isEmpty() || urls.contains(null) || saveDir == null) {
            throw new IllegalStateException("Download request needs a URL and a folder");
        }
        return this;
    }
}
