package com.immomo.baseutil;

/**
 * Stand-in for the maker's media statistics model (com.immomo.baseutil, not served). No capture
 * in this process reports its frames to it, so the capture frame count stays 0. There is one
 * instance, shared with com.immomo.medialog.MediaStatisticModel.
 */
public class MediaStatisticModel {
    protected MediaStatisticModel() {
    }

    public static MediaStatisticModel getInstance() {
        return com.immomo.medialog.MediaStatisticModel.getInstance();
    }

    public long getCaptureFrame() {
        return 0;
    }
}
