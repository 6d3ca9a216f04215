package com.tapsdk.tapad.internal;

/** An ad failure that carries the error code reported to the app. */
public final class AdException extends Exception {
    public final int code;

    public AdException(int code, String message) {
        super(message);
        this.code = code;
    }
}
