package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback receiving a player id, an error code and a message string.
 */
public interface StatusCallback {
    void onError(int playerId, int code, String message);
}
