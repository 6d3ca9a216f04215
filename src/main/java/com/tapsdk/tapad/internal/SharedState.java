package com.tapsdk.tapad.internal;

/** The process-wide state object held by SharedInstances; it carries no fields. */
public final class SharedState {
}
