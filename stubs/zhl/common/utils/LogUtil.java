package zhl.common.utils;

import android.util.Log;

/**
 * Stand-in for the common library's log helper (outside code), writing to android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "aphone";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logWithTag(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
