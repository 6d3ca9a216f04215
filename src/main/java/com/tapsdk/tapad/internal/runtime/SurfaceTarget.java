package com.tapsdk.tapad.internal.runtime;

/**
 * Marker interface with no methods; SurfaceHolderCallback casts it to SurfaceSlotListener.
 */
public interface SurfaceTarget {
}
