package com.immomo.baseutil;

/**
 * Stand-in for the maker's media-log helpers (com.immomo.baseutil, not served).
 */
public class MediaLogsTools {
    /**
     * Joins the items with "," into one log item; callers wrap the result in "[...]". A null
     * item is written as "null".
     */
    public static String makeLogItem(Object... items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
