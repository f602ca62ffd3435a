/*
 * Static logging helpers that forward to android.util.Log at debug, info, warn or error level,
 * using a shared default tag for the overloads without a tag.
 */
package util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. The overloads without a tag log under TAG.
 */
public class AppLog {

    private static final String TAG = "AppLog";

    private AppLog() {
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * This overload and debug make the same Log.d call, and info is the only level without a
     * tagless overload.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
