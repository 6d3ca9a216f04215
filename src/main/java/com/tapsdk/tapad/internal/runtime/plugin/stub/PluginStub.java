package com.tapsdk.tapad.internal.runtime.plugin.stub;

/**
 * The stub side of a surface, kept on its RuntimeInstance (stubPlugin). Surfaces opened by
 * PluginStubLauncher draw through their renderer alone and keep none.
 */
public final class PluginStub {
    private PluginStub() {}
}
