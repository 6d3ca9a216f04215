/*
 * Sends one ad_load event to Telemetry per call, carrying the request id, error text, failure flag
 * and elapsed milliseconds; callers use the shared INSTANCE.
 */
package com.tapsdk.tapad.internal.ionia;

import com.tapsdk.tapad.internal.observability.Telemetry;

import java.util.HashMap;
import java.util.Map;

/** Ad load telemetry; it records through Telemetry only. */
public final class AdTracerEmitter {
    public static final AdTracerEmitter INSTANCE = new AdTracerEmitter();

    public void trackLoad(String reqUuid, String error, boolean failed, long costMs) {
        Map<String, Object> params = new HashMap<>();
        params.put("req_uuid", reqUuid);
        params.put("error", error);
        params.put("failed", failed);
        params.put("cost_ms", costMs);
        // The extra array is empty, so the logged record has no extra field.
        Telemetry.trackNamedEvent("ad_load", params, new Object[0]);
    }
}
