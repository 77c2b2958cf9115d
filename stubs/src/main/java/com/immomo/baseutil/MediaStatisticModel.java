package com.immomo.baseutil;

/**
 * Stand-in for the maker's media statistics model (com.immomo.baseutil, not served). It counts
 * the frames the capture reports through {@link #addCaptureFrame()}. There is one instance, shared
 * with com.immomo.medialog.MediaStatisticModel.
 */
public class MediaStatisticModel {
    private long mCaptureFrame;

    protected MediaStatisticModel() {
    }

    public static MediaStatisticModel getInstance() {
        return com.immomo.medialog.MediaStatisticModel.getInstance();
    }

    /** Called by the capture for every frame it takes. */
    public synchronized void addCaptureFrame() {
        mCaptureFrame++;
    }

    public synchronized long getCaptureFrame() {
        return mCaptureFrame;
    }
}
