package com.zalvatia.xdroid360;

import android.util.Log;

/**
 * Bindings to the native STFS package extractor, loaded on first use.
 */
final class StfsExtractor {
    private StfsExtractor() {}

    /** Progress callback from native code. */
    interface Progress {
        boolean onProgress(long done, long total);
    }

    /**
     * Null means loading has not been tried; a failed load is remembered and never retried.
     */
    private static Boolean loaded;

    /** Loads the native library once; false when it is missing. */
    static synchronized boolean available() {
        // Synchronized so concurrent first callers load the library only once.
        if (loaded == null) {
            try {
                System.loadLibrary("stfsextract");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                Log.w("XDroid360", "no STFS extractor: " + e);
                loaded = false;
            }
        }
        return loaded;
    }

    /**
     * The result indexes ERRORS; entry 0 carries no code.
     */
    static native int nativeExtract(int fd, String outDir, Progress progress);
    static native String nativeProbe(int fd);

    /** Error codes for nativeExtract's results. */
    static final String[] ERRORS = {
            null, "source_unreadable", "source_not_seekable", "extract_failed",
            "not_enough_space", "cancelled",
    };
}
