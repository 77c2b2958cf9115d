package com.cosmos.mdlog;

import android.util.Log;

/**
 * Stand-in for the maker's logger (com.cosmos.mdlog, not served). Every call writes to
 * android.util.Log under the given tag.
 */
public class MDLog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
