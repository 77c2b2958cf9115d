package com.immomo.medialog;

public class MediaCfg {
    public void initConfig(MediaCfgParams params) {
    }
    public static MediaCfg getInstance() {
        return null;
    }
}
