/*
 * Loads a bundle into a validator from the first source that passes its preflight. The sources are
 * tried in order: the candidate file, the current slot, the previous slot, and a baseline packaged
 * in the app assets. BundleFiles holds the slot files, and BundleStorage holds the versions each
 * slot should contain along with the pending, rejected and backup records. Before any bytes reach
 * the validator's preflight, each load compares the version in the file header with the stored
 * version. loadBundle is the entry point: under the BundleFiles lock it runs loadWithRecovery,
 * which first migrates a legacy file and settles any half-done promotion. Every attempt that
 * reaches preflight reports its outcome through Telemetry.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tapsdk.tapad.internal.observability.Telemetry;
import com.tapsdk.tapad.internal.runtime.bundle.BundleFiles;
import com.tapsdk.tapad.internal.runtime.bundle.BundleStorage;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Bundle 文件加载器：candidate/current/previous/baseline 与激活失败回滚。 */
public final class BundleLoader {

    @NonNull public final Context appContext;
    @NonNull public final String bundleId;
    @NonNull public final BundleStorage storage;
    @NonNull public final BundleFiles files;

    /**
     * Both collaborators are built from the application context rather than the one passed in.
     * Storage falls back to appContext if a second getApplicationContext call returns null.
     */
    public BundleLoader(@NonNull Context context, @NonNull String bundleId) {
        this.appContext = context.getApplicationContext();
        this.bundleId = bundleId;
        Context storageContext = appContext.getApplicationContext();
        if (storageContext == null) {
            storageContext = appContext;
        }
        this.storage = new BundleStorage(storageContext);
        this.files = new BundleFiles(appContext, bundleId);
    }

    /**
     * Runs loadCandidate while holding the BundleFiles lock. A null validator or an IOException
     * from withLock yields false.
     */
    public final boolean loadCandidateOrFail(@Nullable BundleValidator validator) {
        if (validator == null) {
            return false;
        }
        try {
            return files.withLock(() -> loadCandidate(validator));
        } catch (IOException e) {
            return false;
        }
    }

    public final boolean tryLoadCurrent(@Nullable BundleValidator validator) {
        if (validator == null) {
            return false;
        }
        try {
            // Boolean.TRUE.equals turns a null lock result into false instead of an unboxing
            // NullPointerException.
            return Boolean.TRUE.equals(files.withLock(() -> loadCurrent(validator)));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Activates candidate.drch only when all of these hold: storage has a pending version, the
     * header version equals it, the version is at least the minimum, and it is newer than current.
     * For example, pending 7, header 7, minimum 5 and current 6 passes, but current 7 sends the
     * file to discardCandidate. Inside this class it runs under the BundleFiles lock.
     */
    public final boolean loadCandidate(@NonNull BundleValidator validator) {
        final File candidate = files.resolve("candidate.drch");
        if (!candidate.isFile()) {
            return false;
        }
        final long pendingVersion = storage.getPendingCandidateVersion(bundleId);
        final long candidateVersion = BundleVersionReader.readVersion(candidate);
        if (pendingVersion <= 0L
                || candidateVersion != pendingVersion
                || candidateVersion < storage.getMinimumVersion(bundleId)
                || candidateVersion <= storage.getCurrentVersion(bundleId)) {
            // Rejects the file's own version when it is readable and newer than current (current
            // or previous may hold an older one), otherwise the pending version.
            discardCandidate(candidateVersion > 0L
                    ? (candidateVersion > storage.getCurrentVersion(bundleId) ? candidateVersion : 0L)
                    : pendingVersion, candidate, "unowned_or_mismatched");
            return false;
        }
        // An already rejected version is dropped quietly: the file and pending record are removed,
        // but nothing is reported and the activation marker stays as it is.
        if (storage.isVersionRejected(bundleId, candidateVersion)) {
            final File stale = files.resolve("candidate.drch");
            if (stale.exists()) {
                //noinspection ResultOfMethodCallIgnored
                stale.delete();
            }
            storage.clearPendingCandidate(bundleId);
            return false;
        }
        final byte[] bytes = readBundleBytes(candidate);
        // markActivating runs before preflight, and discardCandidate clears the marker on every
        // later failure here.
        if (bytes == null || !storage.markActivating(bundleId, candidateVersion)) {
            discardCandidate(candidateVersion, candidate, "activation_marker_failed");
            return false;
        }

        // On preflight failure the version is rejected, so the isVersionRejected check above stops
        // it on later loads.
        if (!validator.preflight(bytes, storage.getMinimumVersion(bundleId), 3)) {
            discardCandidate(candidateVersion, candidate, "native_preflight_failed");
            return false;
        }

        // Read from the current slot before promotion so the commit records which version is being
        // replaced.
        final long previousVersion = BundleVersionReader.readVersion(
                files.resolve("current.drch"));
        // If the commit cannot be stored, the bytes have still passed preflight and count as
        // loaded, but no file is promoted and the active version is not set.
        if (!storage.commitCandidate(bundleId, candidateVersion, previousVersion)) {
            reportLoad(true, "candidate_uncommitted", bytes.length, candidateVersion, null);
            return true;
        }
        if (files.promoteCandidate()) {
            storage.completePromotion(bundleId, candidateVersion,
                    BundleVersionReader.readVersion(files.resolve("previous.drch")));
        }
        storage.setActiveVersion(bundleId, candidateVersion);
        reportLoad(true, "candidate", bytes.length, candidateVersion, null);
        return true;
    }

    @NonNull
    public final Boolean loadCurrent(@NonNull BundleValidator validator) {
        return loadSlot(validator, files.resolve("current.drch"),
            storage.getCurrentVersion(bundleId),
            storage.getMinimumVersion(bundleId),
            4,
            "current");
    }

    /**
     * Works in three phases, in this order: migrate a legacy file into a slot, settle any
     * unfinished promotion, then try candidate, current, previous and baseline until one passes.
     * Settling comes first so that slot files agree with storage before the header comparisons
     * run.
     */
    @NonNull
    public final Boolean loadWithRecovery(@NonNull BundleValidator validator) {
        final File legacy = files.legacyFile;
        // Migration runs only when neither current nor candidate exists, so it never overwrites a
        // slot file.
        if (legacy.isFile()
                && !files.resolve("current.drch").exists()
                && !files.resolve("candidate.drch").exists()) {
            final long version = BundleVersionReader.readVersion(legacy);
            if (version <= 0L) {
                //noinspection ResultOfMethodCallIgnored
                legacy.delete();
            } else if (storage.getPendingCandidateVersion(bundleId) == version) {
                // Storage already lists this version as pending, so only the file moves and the
                // candidate checks apply to it as usual.
                files.moveLegacyTo(files.resolve("candidate.drch"));
            } else {
                // Falls back to the active version when no current version is stored. A legacy
                // version equal to that, or to the minimum, becomes current; any other version
                // becomes a candidate.
                long currentVersion = storage.getCurrentVersion(bundleId);
                if (currentVersion <= 0L) {
                    currentVersion = storage.getActiveVersion(bundleId);
                }
                if (currentVersion == version || storage.getMinimumVersion(bundleId) == version) {
                    if (files.moveLegacyTo(files.resolve("current.drch"))) {
                        storage.adoptCurrentVersion(bundleId, version);
                    }
                } else {
                    if (files.moveLegacyTo(files.resolve("candidate.drch"))) {
                        storage.adoptCandidateVersion(bundleId, version);
                    }
                }
            }
        }
        // A positive value marks a promotion that storage has not completed. It is finished if the
        // files allow it and rolled back otherwise.
        final long pendingCurrentVersion = storage.getPendingCommitVersion(bundleId);
        if (pendingCurrentVersion > 0L) {
            final long currentVersion = BundleVersionReader.readVersion(
                    files.resolve("current.drch"));
            if (currentVersion == pendingCurrentVersion) {
                storage.completePromotion(bundleId, pendingCurrentVersion,
                        BundleVersionReader.readVersion(files.resolve("previous.drch")));
            } else if (BundleVersionReader.readVersion(files.resolve("candidate.drch"))
                    == pendingCurrentVersion && files.promoteCandidate()) {
                storage.completePromotion(bundleId, pendingCurrentVersion,
                        BundleVersionReader.readVersion(files.resolve("previous.drch")));
            } else {
                // Rollback happens only when current.drch is absent and previous.drch carries the
                // stored backup version. In that case previous is renamed back to current and the
                // backup is restored; for example, pending 9, backup 8 and a previous header of 8
                // restores 8. In every other case the pending version is rejected. Either way the
                // candidate file is deleted.
                final long currentBackupVersion = storage.getBackupVersion(bundleId);
                if (currentVersion <= 0L && currentBackupVersion > 0L
                        && BundleVersionReader.readVersion(files.resolve("previous.drch"))
                        == currentBackupVersion) {
                    final File current = files.resolve("current.drch");
                    final File previous = files.resolve("previous.drch");
                    if (!current.exists() && previous.isFile() && previous.renameTo(current)) {
                        storage.restoreBackupVersion(bundleId, pendingCurrentVersion, currentBackupVersion);
                        final File candidate = files.resolve("candidate.drch");
                        if (candidate.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            candidate.delete();
                        }
                    } else {
                        storage.rejectVersion(bundleId, pendingCurrentVersion);
                        final File candidate = files.resolve("candidate.drch");
                        if (candidate.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            candidate.delete();
                        }
                    }
                } else {
                    storage.rejectVersion(bundleId, pendingCurrentVersion);
                    final File candidate = files.resolve("candidate.drch");
                    if (candidate.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        candidate.delete();
                    }
                }
            }
        } else {
            // With no pending commit, a promotion that was prepared but never committed is
            // rejected. The candidate file is deleted only if its header shows that same version.
            final long preparedPromotionVersion = storage.getPreparedPromotionVersion(bundleId);
            if (preparedPromotionVersion > 0L) {
                storage.rejectVersion(bundleId, preparedPromotionVersion);
                if (BundleVersionReader.readVersion(files.resolve("candidate.drch"))
                        == preparedPromotionVersion) {
                    final File candidate = files.resolve("candidate.drch");
                    if (candidate.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        candidate.delete();
                    }
                }
            }
        }

        // Newest source first. Current is held to the stored minimum with reason code 4; previous
        // uses minimum 0 with reason code 5.
        if (loadCandidate(validator)) {
            return Boolean.TRUE;
        }
        if (loadSlot(validator, files.resolve("current.drch"), storage.getCurrentVersion(bundleId),
            storage.getMinimumVersion(bundleId),
            4,
            "current")) {
            return Boolean.TRUE;
        }
        if (loadSlot(validator, files.resolve("previous.drch"), storage.getPreviousVersion(bundleId),
            0L,
            5,
            "previous")) {
            return Boolean.TRUE;
        }
        return loadBaseline(validator, "baseline");
    }

    /**
     * The slot's header must equal expectedVersion. A non-positive expectation, a missing file, an
     * already rejected version or unreadable bytes fail without a report. A header mismatch or
     * failed preflight rejects expectedVersion and reports the failure. Success sets the active
     * version.
     */
    public final boolean loadSlot(@NonNull BundleValidator validator,
                             @NonNull File file,
                             long expectedVersion,
                             long minBundleVersion,
                             int loadReason,
                             @NonNull String source) {
        if (expectedVersion <= 0L || !file.isFile()) {
            return false;
        }
        final long headerVersion = BundleVersionReader.readVersion(file);
        if (headerVersion != expectedVersion) {
            storage.rejectVersion(bundleId, expectedVersion);
            // Length is clamped to the int range, so a 3 GiB file reports Integer.MAX_VALUE.
            reportLoad(false, source,
                    (int) Math.min(Integer.MAX_VALUE, Math.max(0L, file.length())),
                    expectedVersion, "slot_header_mismatch");
            return false;
        }
        if (storage.isVersionRejected(bundleId, expectedVersion)) {
            return false;
        }
        final byte[] bytes = readBundleBytes(file);
        if (bytes == null) {
            return false;
        }
        if (!validator.preflight(bytes, minBundleVersion, loadReason)) {
            storage.rejectVersion(bundleId, expectedVersion);
            reportLoad(false, source, bytes.length, expectedVersion, "native_preflight_failed");
            return false;
        }
        storage.setActiveVersion(bundleId, expectedVersion);
        reportLoad(true, source, bytes.length, expectedVersion, null);
        return true;
    }

    @Nullable
    public final Object clearAllSlots() {
        final File candidate = files.resolve("candidate.drch");
        if (candidate.exists()) {
            //noinspection ResultOfMethodCallIgnored
            candidate.delete();
        }
        final File current = files.resolve("current.drch");
        if (current.exists()) {
            //noinspection ResultOfMethodCallIgnored
            current.delete();
        }
        final File previous = files.resolve("previous.drch");
        if (previous.exists()) {
            //noinspection ResultOfMethodCallIgnored
            previous.delete();
        }
        final File legacy = files.legacyFile;
        if (legacy.exists()) {
            //noinspection ResultOfMethodCallIgnored
            legacy.delete();
        }
        final File dir = files.directory;
        final File[] remainingFiles = dir.listFiles();
        if (remainingFiles != null && remainingFiles.length == 0) {
            //noinspection ResultOfMethodCallIgnored
            dir.delete();
        }
        storage.clearAll(bundleId);
        return null;
    }

    /**
     * The version is sent as a double, and any Throwable is caught so a reporting failure never
     * breaks a load.
     */
    public final void reportLoad(boolean success, @NonNull String source, int bytes,
                            long version, @Nullable String reason) {
        try {
            final java.util.Map<String, Object> fields = new java.util.HashMap<>();
            fields.put("bundle_id", bundleId);
            fields.put("bundle_version_code", (double) version);
            fields.put("source", source);
            fields.put("bytes", bytes);
            if (reason != null) {
                fields.put("reason", reason);
            }
            Telemetry.trackEvent(success ? 15 : 16, fields, new Object[0]);
        } catch (Throwable t) {
            t.toString();
        }
    }

    public final void clearBundle() {
        try {
            files.withLock(this::clearAllSlots);
        } catch (IOException ignored) {
        }
    }

    /**
     * clearOnly wipes every slot and storage record before loading the baseline. remoteRejected
     * skips the slots without deleting them. Otherwise the slots are tried under the lock, and if
     * the lock cannot be taken the baseline is loaded with its own source label.
     */
    public final boolean loadBundle(@NonNull BundleValidator validator,
                       boolean clearOnly,
                       boolean remoteRejected) {
        if (clearOnly) {
            clearBundle();
            return loadBaseline(validator, "forced_baseline");
        }
        if (remoteRejected) {
            return loadBaseline(validator, "recovery_baseline");
        }
        try {
            return Boolean.TRUE.equals(files.withLock(() -> loadWithRecovery(validator)));
        } catch (IOException ignored) {
            return loadBaseline(validator, "slot_lock_failed_baseline");
        }
    }

    /**
     * Returns null for a missing, empty or over-16 MiB (16777216-byte) file, or on a read error.
     * The cap is checked again while reading, so a file that grows after the length check still
     * stops at the cap.
     */
    @Nullable
    public static byte[] readBundleBytes(@NonNull File file) {
        if (!file.isFile() || file.length() <= 0L
                || file.length() > 16777216L) {
            return null;
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (out.size() + read > 16777216) {
                    throw new IOException("bundle exceeds host limit");
                }
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } catch (IOException e) {
            file.toString();
            e.toString();
            return null;
        }
    }

    /**
     * Loads the asset at dirichlet/bundles/<bundleId>.drch under the same 16 MiB cap and
     * preflights it with minimum 0 and reason code 1. A failure reports version 0 because the
     * version is parsed only after preflight.
     */
    public final boolean loadBaseline(@NonNull BundleValidator validator,
                                 @NonNull String source) {
        final String path = "dirichlet/bundles/" + bundleId + ".drch";
        byte[] bytes = null;
        try (InputStream inputStream = appContext.getAssets().open(path)) {
            final byte[] tmp = new byte[16 * 1024];
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int len;
            while ((len = inputStream.read(tmp)) != -1) {
                if (out.size() + len > 16777216) {
                    throw new IOException("bundle exceeds host limit");
                }
                out.write(tmp, 0, len);
            }
            bytes = out.toByteArray();
        } catch (IOException e) {
            e.toString();
            bytes = null;
        }
        if (bytes == null) {
            return false;
        }
        if (!validator.preflight(bytes, 0L, 1)) {
            reportLoad(false, source, bytes.length, 0L, "native_preflight_failed");
            return false;
        }
        // The version is the little-endian long at bytes 80 to 87, read only when the bundle has
        // at least 88 bytes. For example, bytes 01 02 00 00 00 00 00 00 give 0x0201, which is 513.
        // A shorter bundle, or a byte 87 with its high bit set (a negative long), gives 0.
        long version = 0;
        if (bytes.length >= 88) {
            for (int i = 0; i < 8; i++) {
                version |= (bytes[80 + i] & 0xFFL) << (8 * i);
            }
            version = version > 0 ? version : 0;
        }
        storage.setActiveVersion(bundleId, version);
        reportLoad(true, source, bytes.length, version, null);
        return true;
    }

    public final void discardCandidate(long version, @NonNull File file, @NonNull String reason) {
        // The size is taken before deletion, because a deleted file reports length 0. The version
        // is rejected only when positive; the candidate file, pending record and activation marker
        // are then all cleared.
        final int size = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, file.length()));
        if (version > 0L) {
            storage.rejectVersion(bundleId, version);
        }
        final File candidate = files.resolve("candidate.drch");
        if (candidate.exists()) {
            //noinspection ResultOfMethodCallIgnored
            candidate.delete();
        }
        storage.clearPendingCandidate(bundleId);
        storage.clearActivationMarker(bundleId);
        reportLoad(false, "candidate", size, version, reason);
    }
}
