/*
 * Formats events as JSON and writes them to the Android log at info level. trackEvent keys an
 * event by a numeric id and trackNamedEvent by a name. Both add the current time, the params and,
 * only when non-empty, the extra values as an array. recordNativeEvent logs an already built
 * object unchanged and ignores null.
 */
package com.tapsdk.tapad.internal.observability;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's event log: each event becomes one JSON record in the Android log (tag
 * {@value #TAG}). It sends nothing anywhere.
 */
public final class Telemetry {
    private static final String TAG = "TapAdTelemetry";

    private Telemetry() {}

    public static void trackEvent(int eventId, Map<String, Object> params, Object[] extra) {
        record("event_id", eventId, params, extra);
    }

    public static void trackNamedEvent(String name, Map<String, Object> params, Object[] extra) {
        record("event_name", name, params, extra);
    }

    public static void recordNativeEvent(JSONObject event) {
        if (event != null) {
            Log.i(TAG, event.toString());
        }
    }

    private static void record(String key, Object id, Map<String, Object> params, Object[] extra) {
        // Any exception while building or writing the record drops the event silently, so it never
        // reaches the caller.
        try {
            JSONObject event = new JSONObject();
            event.put(key, id);
            event.put("time_ms", System.currentTimeMillis());
            // A null map becomes an empty params object, so every record carries params.
            event.put("params", new JSONObject(params == null ? new HashMap<>() : params));
            if (extra != null && extra.length > 0) {
                event.put("extra", new JSONArray(Arrays.asList(extra)));
            }
            Log.i(TAG, event.toString());
        } catch (Exception ignored) {
        }
    }
}
