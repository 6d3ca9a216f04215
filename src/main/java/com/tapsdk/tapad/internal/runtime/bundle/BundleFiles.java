package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * One bundle's slot files under files/dirichlet/bundles/&lt;id&gt;/, the lock that guards them
 * (in this process and across processes) and the promotion by rename.
 */
public final class BundleFiles {
    public interface Action<T> {
        T run();
    }

    private static final Map<String, Object> LOCKS = new HashMap<>();

    public final File directory;
    /** Where a bundle was kept as a single file before the slots. */
    public final File legacyFile;

    public BundleFiles(Context context, String bundleId) {
        File root = new File(context.getFilesDir(), "dirichlet");
        this.directory = new File(new File(root, "bundles"), bundleId);
        this.legacyFile = new File(root, bundleId + ".drch");
    }

    public File resolve(String name) {
        return new File(directory, name);
    }

    /** Runs action holding the lock; IOException when the lock cannot be taken. */
    public <T> T withLock(Action<T> action) throws IOException {
        Object monitor;
        synchronized (LOCKS) {
            monitor = LOCKS.get(directory.getAbsolutePath());
            if (monitor == null) {
                monitor = new Object();
                LOCKS.put(directory.getAbsolutePath(), monitor);
            }
        }
        synchronized (monitor) {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("cannot create " + directory);
            }
            try (RandomAccessFile file = new RandomAccessFile(resolve(".lock"), "rw");
                 FileChannel channel = file.getChannel();
                 FileLock ignored = channel.lock()) {
                return action.run();
            }
        }
    }

    /** current.drch becomes previous.drch, then candidate.drch becomes current.drch. */
    public boolean promoteCandidate() {
        File candidate = resolve("candidate.drch");
        File current = resolve("current.drch");
        File previous = resolve("previous.drch");
        if (!candidate.isFile()) {
            return false;
        }
        if (current.exists()) {
            if (previous.exists() && !previous.delete()) {
                return false;
            }
            if (!current.renameTo(previous)) {
                return false;
            }
        }
        return candidate.renameTo(current);
    }

    public boolean moveLegacyTo(File target) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return false;
        }
        return legacyFile.renameTo(target);
    }
}
