package com.tapsdk.tapad.internal.runtime.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a bundle file's version: the little-endian int64 at header bytes 80 to 87. */
public final class BundleVersionReader {
    private BundleVersionReader() {}

    /** 0 for a missing, unreadable or short (under 88 bytes) file, or a negative value. */
    public static long readVersion(File file) {
        if (file == null || !file.isFile()) {
            return 0L;
        }
        byte[] header = new byte[88];
        try (InputStream input = new FileInputStream(file)) {
            int total = 0;
            for (int read; total < header.length
                    && (read = input.read(header, total, header.length - total)) != -1; ) {
                total += read;
            }
            if (total < header.length) {
                return 0L;
            }
        } catch (IOException e) {
            return 0L;
        }
        long version = 0;
        for (int i = 0; i < 8; i++) {
            version |= (header[80 + i] & 0xFFL) << (8 * i);
        }
        return version > 0 ? version : 0L;
    }
}
