/*
 * Static wrappers around android.util.Log that write error, warning, info and debug messages only
 * when BuildFlags.debug is true; otherwise every call does nothing.
 */
package us.evveno.android.util;

import android.util.Log;

public abstract class Logger2 {

    public static void error(String tag, String message) {
        if (BuildFlags.debug) {
            Log.e(tag, message);
        }
    }

    /**
     * Passes the throwable through to Log.e, so the stack trace reaches the log in debug builds.
     */
    public static void error(String tag, String message, Throwable throwable) {
        if (BuildFlags.debug) {
            Log.e(tag, message, throwable);
        }
    }

    public static void warn(String tag, String message) {
        if (BuildFlags.debug) {
            Log.w(tag, message);
        }
    }

    public static void warn(String tag, String message, Throwable throwable) {
        if (BuildFlags.debug) {
            Log.w(tag, message, throwable);
        }
    }

    public static void info(String tag, String message) {
        if (BuildFlags.debug) {
            Log.i(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        if (BuildFlags.debug) {
            Log.d(tag, message);
        }
    }

}
