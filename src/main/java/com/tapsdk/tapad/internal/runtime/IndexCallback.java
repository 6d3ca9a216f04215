package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback taking a target id; usable as a lambda.
 */
public interface IndexCallback {
    void onIndex(int targetId);
}
