/*
 * Static wrappers over android.util.Log that write every message under the one TAG; log and debug
 * both write at debug level, while info and error use their own levels.
 */
package app.log;

import android.util.Log;

/**
 * The app's one logger; every message goes to android.util.Log under one tag.
 */
public class Logger {

    /**
     * Changing this tag changes the filter needed to find the app's lines in logcat.
     */
    private static final String TAG = "Raadio4";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
