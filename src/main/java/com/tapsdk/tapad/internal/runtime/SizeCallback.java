package com.tapsdk.tapad.internal.runtime;

/**
 * Receives a player id with the video's width and height as integers.
 */
public interface SizeCallback {
    void onSize(int playerId, int width, int height);
}
