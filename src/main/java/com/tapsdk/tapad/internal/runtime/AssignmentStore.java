package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.runtime.storage.StorageFallback;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The guest's assignment (experiment) events, kept under keys "assignment_event/&lt;event_id&gt;".
 * A value put (action 1) must be a valid {@link AssignmentEvent} whose id matches its key, else
 * the put answers -2; the values are kept, and the actions answered, by storage.StorageFallback.
 * Keys outside the prefix answer Integer.MIN_VALUE: they are not this store's.
 */
public final class AssignmentStore {
    private static final String PREFIX = "assignment_event/";

    private AssignmentStore() {}

    public static int access(Context context, int action, String key, byte[] value) {
        if (context == null || key == null || !key.startsWith(PREFIX)) {
            return Integer.MIN_VALUE;
        }
        if (action == StorageFallback.PUT) {
            try {
                AssignmentEvent event = new AssignmentEvent(new JSONObject(new String(value, StandardCharsets.UTF_8)));
                if (!key.equals(PREFIX + event.eventId)) {
                    return -2;
                }
            } catch (Exception e) {
                return -2;
            }
        }
        return StorageFallback.access(context, action, key, value);
    }

    public static String requireString(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof String) || ((String) value).isEmpty()) {
            throw new IOException("missing " + key);
        }
        return (String) value;
    }

    public static long requireLong(JSONObject object, String key) throws IOException {
        Object value = object.opt(key);
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IOException("missing " + key);
        }
        return ((Number) value).longValue();
    }

    /** 1 to 128 characters of letters, digits and . _ : - */
    public static boolean isValidToken(String token) {
        if (token == null || token.isEmpty() || token.length() > 128) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '.' || c == '_' || c == ':' || c == '-')) {
                return false;
            }
        }
        return true;
    }

    /** The event payload must name the same event id and time as its envelope. */
    public static void validateEvent(JSONObject event, String eventId, long eventTimeMs) throws IOException {
        if (!eventId.equals(requireString(event, "event_id"))
                || requireLong(event, "event_time_ms") != eventTimeMs) {
            throw new IOException("assignment event does not match its envelope");
        }
    }
}
