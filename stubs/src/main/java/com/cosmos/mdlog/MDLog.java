package com.cosmos.mdlog;

public class MDLog {
    public static void d(String tag, String msg) {
    }
    public static void i(String tag, String msg) {
    }
    public static void v(String tag, String msg) {
    }
}
