package com.tapsdk.tapad.internal.runtime;

/** 缩放更新回调。 */
public interface ScaleCallback {
    /**
     * Receives a target id with separate horizontal and vertical scale factors.
     */
    void onScale(int targetId, float scaleX, float scaleY);
}
