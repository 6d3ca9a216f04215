package com.tapsdk.tapad.internal.runtime.plugin;

/**
 * The ad's event sink: receives the named events of its instance and surfaces (on the main
 * thread). HostAPIImpl.registerAdSurface takes it as the ad's surface listener.
 */
public interface PluginCallback {
    void onEvent(String event, String json);
}
