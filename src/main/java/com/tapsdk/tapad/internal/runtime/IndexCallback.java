package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback taking the id of a player that played to the end; usable as a lambda.
 */
public interface IndexCallback {
    void onCompletion(int playerId);
}
