package com.tapsdk.tapad.internal.runtime;

/** 播放进度更新回调。 */
public interface ScaleCallback {
    /**
     * Receives a player id with its playback position and duration, both in seconds.
     */
    void onProgress(int playerId, float positionSec, float durationSec);
}
