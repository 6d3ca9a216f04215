/*
 * Keeps one process-wide instance bound to the application context, so the Context passed in can
 * be an Activity without it being held.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the ad network's device id that the guest reports (onAdnDidUpdated). */
public final class AdnDidStore {
    private static final String PREFS = "tapad_adn";
    private static final String KEY_ADN_DID = "adn_did";
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile AdnDidStore instance;

    private final SharedPreferences prefs;

    private AdnDidStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static AdnDidStore getInstance(Context context) {
        if (instance == null) {
            synchronized (AdnDidStore.class) {
                if (instance == null) {
                    instance = new AdnDidStore(context);
                }
            }
        }
        return instance;
    }

    public void saveAdnDid(String adnDid) {
        // apply() returns before the disk write finishes; passing null removes the stored id.
        prefs.edit().putString(KEY_ADN_DID, adnDid).apply();
    }
}
