package com.immomo.baseutil;

/**
 * Stand-in for the maker's media-log upload callback (com.immomo.baseutil, not served). The app
 * implements it and hands it to setSimpleMediaLogsUpload; the pipeline delivers each media-log
 * record it produces through {@link #upload(String, String)}.
 */
public interface SimpleMediaLogsUpload {
    /**
     * One log record: its type (e.g. "pushInit", "pushWatch_v3") and its body (the
     * "[item,item,...]" text the push filters build).
     */
    void upload(String logType, String logBody);
}
