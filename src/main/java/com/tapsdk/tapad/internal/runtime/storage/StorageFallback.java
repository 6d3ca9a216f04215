package com.tapsdk.tapad.internal.runtime.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The guest's key/value store on the device; AssignmentStore keeps its own keys here too.
 * Actions: {@link #GET} copies the stored bytes into value when it is large enough and returns
 * their length (-1 when the key is absent); {@link #PUT} stores value and returns its length;
 * {@link #REMOVE} returns 1 when a value was removed, else 0. Other actions return -1.
 */
public final class StorageFallback {
    public static final int GET = 0;
    public static final int PUT = 1;
    public static final int REMOVE = 2;
    private static final String PREFS = "tapad_runtime_storage";

    private StorageFallback() {}

    public static int access(Context context, int action, String key, byte[] value) {
        if (context == null || key == null) {
            return -1;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (StorageFallback.class) {
            switch (action) {
                case GET: {
                    String stored = prefs.getString(key, null);
                    if (stored == null) {
                        return -1;
                    }
                    byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
                    if (value != null && value.length >= bytes.length) {
                        System.arraycopy(bytes, 0, value, 0, bytes.length);
                    }
                    return bytes.length;
                }
                case PUT: {
                    byte[] bytes = value == null ? new byte[0] : value;
                    prefs.edit().putString(key, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit();
                    return bytes.length;
                }
                case REMOVE: {
                    boolean present = prefs.contains(key);
                    prefs.edit().remove(key).commit();
                    return present ? 1 : 0;
                }
                default:
                    return -1;
            }
        }
    }
}
