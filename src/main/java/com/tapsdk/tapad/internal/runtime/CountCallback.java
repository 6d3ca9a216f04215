package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback receiving one integer count; usable as a lambda.
 */
public interface CountCallback {
    void onCount(int count);
}
