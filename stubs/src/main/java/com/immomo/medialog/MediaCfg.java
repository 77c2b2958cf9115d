package com.immomo.medialog;

/**
 * Stand-in for the maker's media configuration holder (com.immomo.medialog, not served): one per
 * process, it keeps the MediaCfgParams it was last initialised with.
 */
public class MediaCfg {
    private static MediaCfg sInstance;
    private MediaCfgParams mParams;

    public static synchronized MediaCfg getInstance() {
        if (sInstance == null) {
            sInstance = new MediaCfg();
        }
        return sInstance;
    }

    public synchronized void initConfig(MediaCfgParams params) {
        mParams = params;
    }

    /** The parameters given to the last initConfig, or null before any. */
    public synchronized MediaCfgParams getCfgParams() {
        return mParams;
    }
}
