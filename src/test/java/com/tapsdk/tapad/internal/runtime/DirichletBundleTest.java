/*
 * Checks how BundleLoader handles the core bundle's slot files current.drch, candidate.drch and
 * previous.drch, whose versions are also recorded in BundleStorage. Each test writes slot files
 * and storage records to reproduce a state, runs one load, and checks the outcome. The validator
 * runs WasmModule.preflight and records the header version of each bundle it accepts. Assertions
 * then check which version was accepted, which version each slot file holds, and the storage
 * bookkeeping. The cases cover promotion, finishing or rolling back an interrupted promotion, and
 * falling back to the baseline version 1.
 */
package com.tapsdk.tapad.internal.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tapsdk.tapad.internal.runtime.bundle.BundleFiles;
import com.tapsdk.tapad.internal.runtime.bundle.BundleStorage;
import com.tapsdk.tapad.internal.runtime.bundle.BundleVersionReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Bundle slots as the runtime loads the core: the engine's preflight, promotion and recovery. */
@RunWith(RobolectricTestRunner.class)
public class DirichletBundleTest {
    private static final String ID = "core";
    private Application app;
    private BundleStorage storage;
    private BundleFiles files;
    /** Versions of the bundles the engine accepted, in order. */
    private final List<Long> loaded = new ArrayList<>();
    /**
     * Accepts only bytes that pass preflight against the given minimum. Only accepted versions are
     * recorded, so `loaded` lists what actually started, in order. The reason argument is not
     * used.
     */
    private final BundleValidator engine = (bytes, min, reason) -> {
        if (!WasmModule.preflight(bytes, min)) {
            return false;
        }
        loaded.add(WasmModule.headerVersion(bytes));
        return true;
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storage = new BundleStorage(app);
        files = new BundleFiles(app, ID);
    }

    /**
     * Builds a 120-byte zero file whose bytes 80 to 87 hold the version, least significant byte
     * first. For example, version 3 gives byte 80 = 3 and all the rest 0. slot() reads this back
     * through BundleVersionReader.
     */
    private void write(String slot, long version) throws IOException {
        files.directory.mkdirs();
        byte[] bytes = new byte[120];
        for (int i = 0; i < 8; i++) {
            bytes[80 + i] = (byte) (version >>> (8 * i));
        }
        try (FileOutputStream out = new FileOutputStream(files.resolve(slot))) {
            out.write(bytes);
        }
    }

    private long slot(String name) {
        return BundleVersionReader.readVersion(files.resolve(name));
    }

    /**
     * A new loader each call mimics a fresh process start, reading only what storage and files
     * hold.
     */
    private boolean start() {
        return new BundleLoader(app, ID).loadBundle(engine, false, false);
    }

    @Test
    public void candidateNewerThanCurrentIsPromoted() throws Exception {
        write("current.drch", 2);
        storage.adoptCurrentVersion(ID, 2);
        write("candidate.drch", 3);
        storage.adoptCandidateVersion(ID, 3);

        // Only version 3 is accepted. The old current moves to previous, the candidate file is
        // consumed, and nothing is left pending.
        assertTrue(start());
        assertEquals(List.of(3L), loaded);
        assertEquals(3L, slot("current.drch"));
        assertEquals(2L, slot("previous.drch"));
        assertFalse(files.resolve("candidate.drch").exists());
        assertEquals(3L, storage.getCurrentVersion(ID));
        assertEquals(2L, storage.getPreviousVersion(ID));
        assertEquals(3L, storage.getActiveVersion(ID));
        assertEquals(0L, storage.getPendingCommitVersion(ID));

        // A candidate not newer than current is discarded; current keeps loading.
        write("candidate.drch", 3);
        storage.adoptCandidateVersion(ID, 3);
        loaded.clear();
        // Version 3 loads again from current, and the equal candidate file is deleted without
        // being offered.
        assertTrue(start());
        assertEquals(List.of(3L), loaded);
        assertFalse(files.resolve("candidate.drch").exists());
    }

    @Test
    public void promotionInterruptedAfterCommitIsFinishedOnNextStart() throws Exception {
        // Crash after current.drch was renamed to previous.drch, before candidate became current.
        write("previous.drch", 2);
        write("candidate.drch", 3);
        storage.adoptCurrentVersion(ID, 2);
        storage.adoptCandidateVersion(ID, 3);
        storage.markActivating(ID, 3);
        // The commit is recorded, but the slot files stop midway: previous holds 2, candidate
        // holds 3, and there is no current.drch.
        storage.commitCandidate(ID, 3, 2);

        assertTrue(start());
        assertEquals(List.of(3L), loaded);
        assertEquals(3L, slot("current.drch"));
        assertEquals(2L, slot("previous.drch"));
        assertEquals(3L, storage.getCurrentVersion(ID));
        assertEquals(0L, storage.getPendingCommitVersion(ID));
        assertEquals(0L, storage.getPreparedPromotionVersion(ID));

        // Crash after both renames, before the bookkeeping was completed.
        storage.commitCandidate(ID, 4, 3);
        files.resolve("current.drch").renameTo(files.resolve("previous.drch"));
        write("current.drch", 4);
        loaded.clear();
        assertTrue(start());
        // Only 4 is accepted, and the bookkeeping is completed to current 4 and previous 3.
        assertEquals(List.of(4L), loaded);
        assertEquals(4L, storage.getCurrentVersion(ID));
        assertEquals(3L, storage.getPreviousVersion(ID));
    }

    @Test
    public void promotionThatCannotFinishIsRolledBack() throws Exception {
        // The candidate is gone and current.drch was moved away: previous is restored as current.
        write("previous.drch", 2);
        storage.adoptCurrentVersion(ID, 2);
        // A commit of 3 is recorded, but no candidate file exists and current.drch is missing, so
        // the promotion cannot be finished.
        storage.commitCandidate(ID, 3, 2);

        assertTrue(start());
        assertEquals(List.of(2L), loaded);
        assertEquals(2L, slot("current.drch"));
        // previous.drch was renamed back to current rather than copied, so it no longer exists.
        assertFalse(files.resolve("previous.drch").exists());
        assertEquals(2L, storage.getCurrentVersion(ID));
        assertTrue(storage.isVersionRejected(ID, 3));
        assertEquals(0L, storage.getPendingCommitVersion(ID));

        // A crash during the preflight (marker set, nothing committed) rejects that candidate.
        write("candidate.drch", 4);
        storage.adoptCandidateVersion(ID, 4);
        // An activation marker with no commit mimics a crash during the preflight.
        storage.markActivating(ID, 4);
        loaded.clear();
        assertTrue(start());
        // The existing current, version 2, is what loads instead of 4.
        assertEquals(List.of(2L), loaded);
        assertTrue(storage.isVersionRejected(ID, 4));
        assertFalse(files.resolve("candidate.drch").exists());
        assertEquals(0L, storage.getPreparedPromotionVersion(ID));
    }

    @Test
    public void bundleFailingPreflightFallsBackToBaseline() throws Exception {
        // Version 3 under a minimum of 5 fails the engine's check and is rejected.
        write("current.drch", 3);
        storage.adoptCurrentVersion(ID, 3);
        // Writes the minimum straight into the "dirichlet_bundles" preferences under
        // "core.minimum". Version 3 is then below the minimum and fails preflight.
        app.getSharedPreferences("dirichlet_bundles", 0).edit().putLong(ID + ".minimum", 5).commit();

        assertTrue(start());
        // Version 3 is never recorded because preflight refused it; only the baseline, version 1,
        // started.
        assertEquals(List.of(1L), loaded);
        assertTrue(storage.isVersionRejected(ID, 3));
        assertEquals(1L, storage.getActiveVersion(ID));
    }
}
