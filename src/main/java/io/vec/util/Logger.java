/*
 * Each level maps to the matching android.util.Log call, with the tag passed through unchanged.
 */
package io.vec.util;

import android.util.Log;

/**
 * The one logger: android.util.Log with String.format arguments.
 */
public final class Logger {

    private Logger() {
    }

    public static void verbose(String tag, String format, Object... args) {
        Log.v(tag, format(format, args));
    }

    public static void debug(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    public static void info(String tag, String format, Object... args) {
        Log.i(tag, format(format, args));
    }

    public static void warn(String tag, String format, Object... args) {
        Log.w(tag, format(format, args));
    }

    public static void error(String tag, String format, Object... args) {
        Log.e(tag, format(format, args));
    }

    public static void exception(String tag, Throwable throwable) {
        // String.valueOf turns a null message into the text null; the throwable's stack trace is
        // logged with it.
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    private static String format(String format, Object... args) {
        // With no arguments the text is logged as it is, so a literal % in it doesn't trip
        // String.format.
        return args.length == 0 ? format : String.format(format, args);
    }
}
