package com.tapsdk.tapad.internal.runtime;

/**
 * Pairs a VideoHostView with a slot number and adds no behaviour of its own.
 */
public final class TargetBinding implements Callback {
    public final VideoHostView owner;
    public final int slot;

    public TargetBinding(VideoHostView owner, int slot) {
        this.owner = owner;
        this.slot = slot;
    }
}
