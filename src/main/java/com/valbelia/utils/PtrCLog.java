/*
 * Forwards messages to android.util.Log at verbose, debug and info levels, with overloads for a
 * caller's own tag and a Throwable.
 */
package com.valbelia.utils;

import android.util.Log;

/**
 * Debug log lines; the one-argument forms use the tag "PtrCLog".
 */
public class PtrCLog {
    private static final String TAG = "PtrCLog";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
