package com.immomo.baseutil;

public class MediaLogsTools {
    public static String makeLogItem(Object... items) {
        return null;
    }
}
