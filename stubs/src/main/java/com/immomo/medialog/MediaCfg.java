package com.immomo.medialog;

/**
 * Stand-in for the maker's media configuration holder (com.immomo.medialog, not served): one per
 * process. MediaCfgParams carries no settings here, so initialising with one changes nothing.
 */
public class MediaCfg {
    private static MediaCfg sInstance;

    public static synchronized MediaCfg getInstance() {
        if (sInstance == null) {
            sInstance = new MediaCfg();
        }
        return sInstance;
    }

    public void initConfig(MediaCfgParams params) {
    }
}
