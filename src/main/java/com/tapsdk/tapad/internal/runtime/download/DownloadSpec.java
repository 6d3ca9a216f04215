package com.tapsdk.tapad.internal.runtime.download;

/**
 * How a download shows itself: a title gives it a progress notification, no title none. The
 * notification shows no icon from the URL.
 */
public final class DownloadSpec {

    public final String title;

    public DownloadSpec() {
        this(null, null);
    }

    public DownloadSpec(String title, String iconUrl) {
        this.title = title;
    }
}
