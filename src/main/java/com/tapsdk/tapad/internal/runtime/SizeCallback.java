package com.tapsdk.tapad.internal.runtime;

/**
 * Receives a target id with width and height as integers.
 */
public interface SizeCallback {
    void onSize(int targetId, int width, int height);
}
