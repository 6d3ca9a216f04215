package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Per-bundle bookkeeping of the slots, written synchronously so that it survives a crash at any
 * step: the pending candidate, the minimum, current, previous and active versions, the
 * activation marker of a promotion being prepared, the pending commit with its backup, and the
 * rejected versions, which are never loaded again.
 */
public final class BundleStorage {
    private static final String PENDING_CANDIDATE = ".pending_candidate";
    private static final String MINIMUM = ".minimum";
    private static final String CURRENT = ".current";
    private static final String PREVIOUS = ".previous";
    private static final String ACTIVE = ".active";
    private static final String ACTIVATING = ".activating";
    private static final String PENDING_COMMIT = ".pending_commit";
    private static final String BACKUP = ".backup";
    private static final String REJECTED = ".rejected";
    private static final String[] ALL = {PENDING_CANDIDATE, MINIMUM, CURRENT, PREVIOUS, ACTIVE,
        ACTIVATING, PENDING_COMMIT, BACKUP, REJECTED};

    private final SharedPreferences prefs;

    public BundleStorage(Context context) {
        this.prefs = context.getSharedPreferences("dirichlet_bundles", Context.MODE_PRIVATE);
    }

    private long get(String id, String field) {
        return prefs.getLong(id + field, 0L);
    }

    public long getPendingCandidateVersion(String id) { return get(id, PENDING_CANDIDATE); }

    public long getMinimumVersion(String id) { return get(id, MINIMUM); }

    public long getCurrentVersion(String id) { return get(id, CURRENT); }

    public long getPreviousVersion(String id) { return get(id, PREVIOUS); }

    public long getActiveVersion(String id) { return get(id, ACTIVE); }

    public long getPreparedPromotionVersion(String id) { return get(id, ACTIVATING); }

    public long getPendingCommitVersion(String id) { return get(id, PENDING_COMMIT); }

    public long getBackupVersion(String id) { return get(id, BACKUP); }

    public synchronized boolean isVersionRejected(String id, long version) {
        return prefs.getStringSet(id + REJECTED, new HashSet<>()).contains(Long.toString(version));
    }

    /** Sets the activation marker: a crash before commitCandidate then rejects this version. */
    public synchronized boolean markActivating(String id, long version) {
        return prefs.edit().putLong(id + ACTIVATING, version).commit();
    }

    /** Records the promotion about to happen, with the version current.drch holds until then. */
    public synchronized boolean commitCandidate(String id, long version, long previousVersion) {
        return prefs.edit()
            .putLong(id + PENDING_COMMIT, version)
            .putLong(id + BACKUP, previousVersion)
            .commit();
    }

    /** The promotion is done: version is current, previousVersion previous; pending state is cleared. */
    public synchronized void completePromotion(String id, long version, long previousVersion) {
        prefs.edit()
            .putLong(id + CURRENT, version)
            .putLong(id + PREVIOUS, previousVersion)
            .remove(id + PENDING_COMMIT)
            .remove(id + BACKUP)
            .remove(id + ACTIVATING)
            .remove(id + PENDING_CANDIDATE)
            .commit();
    }

    /** previous.drch was put back as current: the backup is current again, the pending version rejected. */
    public synchronized void restoreBackupVersion(String id, long pendingVersion, long backupVersion) {
        SharedPreferences.Editor editor = prefs.edit()
            .putLong(id + CURRENT, backupVersion)
            .remove(id + PREVIOUS)
            .remove(id + PENDING_COMMIT)
            .remove(id + BACKUP)
            .remove(id + ACTIVATING)
            .remove(id + PENDING_CANDIDATE);
        addRejected(editor, id, pendingVersion).commit();
    }

    /** Marks the version rejected and drops any pending step that names it. */
    public synchronized void rejectVersion(String id, long version) {
        SharedPreferences.Editor editor = addRejected(prefs.edit(), id, version);
        for (String field : new String[]{PENDING_CANDIDATE, ACTIVATING, PENDING_COMMIT}) {
            if (get(id, field) == version) {
                editor.remove(id + field);
                if (PENDING_COMMIT.equals(field)) {
                    editor.remove(id + BACKUP);
                }
            }
        }
        editor.commit();
    }

    private SharedPreferences.Editor addRejected(SharedPreferences.Editor editor, String id, long version) {
        Set<String> rejected = new HashSet<>(prefs.getStringSet(id + REJECTED, new HashSet<>()));
        rejected.add(Long.toString(version));
        return editor.putStringSet(id + REJECTED, rejected);
    }

    public synchronized void clearPendingCandidate(String id) {
        prefs.edit().remove(id + PENDING_CANDIDATE).commit();
    }

    public synchronized void clearActivationMarker(String id) {
        prefs.edit().remove(id + ACTIVATING).commit();
    }

    public synchronized void setActiveVersion(String id, long version) {
        prefs.edit().putLong(id + ACTIVE, version).commit();
    }

    /** The legacy file was moved into current.drch. */
    public synchronized void adoptCurrentVersion(String id, long version) {
        prefs.edit().putLong(id + CURRENT, version).commit();
    }

    /** The legacy file was moved into candidate.drch. */
    public synchronized void adoptCandidateVersion(String id, long version) {
        prefs.edit().putLong(id + PENDING_CANDIDATE, version).commit();
    }

    public synchronized void clearAll(String id) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String field : ALL) {
            editor.remove(id + field);
        }
        editor.commit();
    }
}
