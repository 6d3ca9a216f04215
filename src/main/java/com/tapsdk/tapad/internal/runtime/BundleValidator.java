package com.tapsdk.tapad.internal.runtime;

/**
 * The engine's check of a bundle's bytes before they are loaded. loadReason: 1 baseline,
 * 3 candidate, 4 current, 5 previous.
 */
public interface BundleValidator {
    boolean preflight(byte[] bytes, long minBundleVersion, int loadReason);
}
