package com.tapsdk.tapad.internal.runtime;

import org.json.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The guest's privacy-collection switch: its privacy event (or the privacy_collection part of its
 * mediation effects) carries {"allowed": true|false}; a missing or unreadable object forbids
 * collection. Listeners run on the caller's thread after every update.
 */
public final class PrivacyConfig {
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static volatile boolean collectionAllowed = true;

    private PrivacyConfig() {}

    public static boolean isCollectionAllowed() {
        return collectionAllowed;
    }

    public static void update(JSONObject privacyCollection, boolean fromMediationEffects) {
        collectionAllowed = privacyCollection != null && privacyCollection.optBoolean("allowed", false);
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
