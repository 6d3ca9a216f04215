package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback receiving the id of a player that finished preparing; usable as a lambda.
 */
public interface StateCallback {
    void onPrepared(int playerId);
}
