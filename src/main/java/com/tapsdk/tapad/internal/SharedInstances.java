/*
 * Holds one process-wide SharedState, created when the class initializes.
 */
package com.tapsdk.tapad.internal;

public abstract class SharedInstances {
    /** Process-wide shared instance. */
    public static final SharedState instance = new SharedState();

}
