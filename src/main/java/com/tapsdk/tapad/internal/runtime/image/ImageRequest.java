package com.tapsdk.tapad.internal.runtime.image;

/** One image request and its options. */
public final class ImageRequest {
    public final ImageRequestOptions options;

    public ImageRequest(ImageRequestOptions options) {
        this.options = options != null ? options : new ImageRequestOptions();
    }
}
