package com.tapsdk.tapad.internal.runtime;

/**
 * The guest session, instance and surface that an open or pin result is reported to (event 16).
 */
public final class InteractionOwner {
    public final int sessionId;
    public final int instanceId;
    public final int surfaceId;

    public InteractionOwner(int sessionId, int instanceId, int surfaceId) {
        this.sessionId = sessionId;
        this.instanceId = instanceId;
        this.surfaceId = surfaceId;
    }
}
