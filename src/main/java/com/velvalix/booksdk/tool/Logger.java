/*
 * Forwards to android.util.Log at debug, info, warning and error levels. Each level has a
 * one-argument form that uses the SDK tag and a two-argument form that uses the caller's tag.
 */
package com.velvalix.booksdk.tool;

import android.util.Log;

/**
 * The SDK's log, under one tag unless a tag is given.
 */
public class Logger {
    /**
     * Tag used by every one-argument method, so SDK logs can be filtered together.
     */
    private static final String TAG = "BookSdk";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
