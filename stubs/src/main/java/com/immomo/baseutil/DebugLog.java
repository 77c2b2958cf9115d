package com.immomo.baseutil;

public class DebugLog {
    public static void i(String tag, String msg) {
    }
    public static void d(String tag, String msg) {
    }
    public static void e(String tag, String msg) {
    }
    public static void pf(String tag, String msg) {
    }
}
