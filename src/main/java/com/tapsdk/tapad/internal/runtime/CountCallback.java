package com.tapsdk.tapad.internal.runtime;

/**
 * Single-method callback receiving the id of a player whose video started rendering; usable as a
 * lambda.
 */
public interface CountCallback {
    void onRenderStart(int playerId);
}
