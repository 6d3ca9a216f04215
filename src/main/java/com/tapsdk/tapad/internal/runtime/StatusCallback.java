package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback receiving type, code and a message string.
 */
public interface StatusCallback {
    void onStatus(int type, int code, String message);
}
