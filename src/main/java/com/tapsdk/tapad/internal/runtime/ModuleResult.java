package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

/** Result of a JSON call into the core module: its status and, when decoded, its body. */
public final class ModuleResult {
    public final int status;
    public final JSONObject body;

    public ModuleResult(int status) {
        this(status, null);
    }

    public ModuleResult(int status, JSONObject body) {
        this.status = status;
        this.body = body;
    }
}
