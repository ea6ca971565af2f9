/*
 * Tries System.loadLibrary once per process and caches whether it worked, so later callers get the
 * same answer without retrying.
 */
package io.vec.ngl;

import io.vec.util.Logger;

/**
 * Loads the native library behind the muxer, the native audio recorder and the root screen
 * capture, once. Where it is absent those paths report that they are not available.
 */
public final class NativeLoader {

    private static boolean loaded;
    private static boolean tried;

    private NativeLoader() {
    }

    public static synchronized boolean loadLibraries() {
        if (!tried) {
            // Set before loading so a failure is not retried. synchronized keeps two threads from
            // both trying to load.
            tried = true;
            try {
                System.loadLibrary("ngl");
                loaded = true;
            } catch (UnsatisfiedLinkError e) {
                Logger.warn("NativeLoader", "Native library not loaded: %s", e.getMessage());
            }
        }
        return loaded;
    }
}
