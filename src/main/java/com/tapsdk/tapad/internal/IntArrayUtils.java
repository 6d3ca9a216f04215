package com.tapsdk.tapad.internal;

public abstract class IntArrayUtils {
    /** Provides a sequence of increasing numbers. */
    public static final int[] sequence = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    /** Returns value - 1; zero is rejected with a NullPointerException. */
    public static int decrementChecked(int value) {
        if (value == 0) {
            throw null;
        }
        return value - 1;
    }

    /** Gets a prefix of the sequence. */
    public static int[] copyPrefix(int size) {
        int[] result = new int[size];
        // Sizes above the 12 entries in sequence make arraycopy throw, and a negative size already
        // fails when the array is allocated.
        System.arraycopy(sequence, 0, result, 0, size);
        return result;
    }
}
