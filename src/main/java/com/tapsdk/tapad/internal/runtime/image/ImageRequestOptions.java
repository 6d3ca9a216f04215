package com.tapsdk.tapad.internal.runtime.image;

/** The size an image is wanted at; 0 keeps the decoded size on that side. */
public final class ImageRequestOptions {
    public int width;
    public int height;
}
