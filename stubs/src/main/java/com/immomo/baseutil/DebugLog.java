package com.immomo.baseutil;

import android.util.Log;

/**
 * Stand-in for the maker's debug logger (com.immomo.baseutil, not served). Every call writes to
 * android.util.Log under the given tag.
 */
public class DebugLog {
    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
    /** Performance / flow log: written at info level. */
    public static void pf(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
