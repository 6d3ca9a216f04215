package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback receiving one integer state; usable as a lambda.
 */
public interface StateCallback {
    void onState(int state);
}
