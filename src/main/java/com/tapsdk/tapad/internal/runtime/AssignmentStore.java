package com.tapsdk.tapad.internal.runtime;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The guest's assignment (experiment) events, kept under keys "assignment_event/&lt;event_id&gt;".
 * A stored value must be a valid {@link AssignmentEvent} whose id matches its key. Actions are
 * those of storage.StorageFallback: 0 get (copies into value when it fits, returns the length or
 * -1), 1 put (returns the length, -2 for an invalid event), 2 remove (1 removed, 0 absent).
 * Keys outside the prefix answer Integer.MIN_VALUE: they are not this store's.
 */
public final class AssignmentStore {
    private static final String PREFIX = "assignment_event/";

    private AssignmentStore() {}

    public static int access(Context context, int action, String key, byte[] value) {
        if (context == null || key == null || !key.startsWith(PREFIX)) {
            return Integer.MIN_VALUE;
        }
        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences("tapad_assignment_events", Context.MODE_PRIVATE);
        synchronized (AssignmentStore.class) {
            switch (action) {
                case 0: {
                    String stored = prefs.getString(key, null);
                    if (stored == null) {
                        return -1;
                    }
                    byte[] bytes = stored.getBytes(StandardCharsets.UTF_8);
                    if (value != null && value.length >= bytes.length) {
                        System.arraycopy(bytes, 0, value, 0, bytes.length);
                    }
                    return bytes.length;
                }
                case 1: {
                    try {
                        String json = new String(value, StandardCharsets.UTF_8);
                        AssignmentEvent event = new AssignmentEvent(new JSONObject(json));
                        if (!key.equals(PREFIX + event.eventId)) {
                            return -2;
                        }
                        prefs.edit().putString(key, json).commit();
                        return value.length;
                    } catch (Exception e) {
                        return -2;
                    }
                }
                case 2: {
                    boolean present = prefs.contains(key);
                    prefs.edit().remove(key).commit();
                    return present ? 1 : 0;
                }
                default:
                    return -1;
            }
        }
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
