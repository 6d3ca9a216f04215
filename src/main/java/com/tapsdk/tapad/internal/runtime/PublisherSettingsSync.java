/*
 * Stores publisher key/value settings in DirichletRuntime and mirrors the whole settings map into
 * the core WebAssembly module. Only an update that changes a stored value triggers a push, and the
 * push waits until the runtime has initialized. A push reloads the full settings JSON and replaces
 * the module's copy through one export. Failures while storing, loading or pushing are swallowed.
 */
package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

public abstract class PublisherSettingsSync {

    public static synchronized void updatePublisherSetting(String key, String value) {
        boolean changed;
        try {
            // A null key or value is stored as an empty string.
            changed = DirichletRuntime.putPublisherSetting(key != null ? key : "", value != null ? value : "");
        } catch (Throwable ignored) {
            return;
        }
        // An unchanged value leaves the module's copy as it is, so no push is needed.
        if (!changed) return;

        DirichletRuntime instance = DirichletRuntime.getInstance();
        if (!instance.isInitialized()) {
            instance.runWhenInitialized(PublisherSettingsSync::pushSettings);
            return;
        }
        pushSettings();
    }

    public static JSONObject loadSettings() {
        try {
            String raw = DirichletRuntime.getPublisherSettingsJson();
            // Missing settings give an empty object, and unparseable text also ends as an empty
            // object through the catch below.
            return new JSONObject(raw != null ? raw : "{}");
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    public static void pushSettings() {
        try {
            WasmModule coreModule = DirichletRuntime.getInstance().getModule(DirichletRuntime.CORE);
            if (coreModule != null && coreModule.hasExport("adn_publisher_settings_replace_v1")) {
                coreModule.callExport("adn_publisher_settings_replace_v1", loadSettings().toString());
            }
        } catch (Throwable ignored) {
        }
    }

}
