package com.immomo.baseutil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's media statistics model (com.immomo.baseutil, not served). It counts the
 * frames the camera capture reports to it. There is one instance, shared with
 * com.immomo.medialog.MediaStatisticModel.
 */
public class MediaStatisticModel {
    private final AtomicLong mCaptureFrames = new AtomicLong();

    protected MediaStatisticModel() {
    }

    public static MediaStatisticModel getInstance() {
        return com.immomo.medialog.MediaStatisticModel.getInstance();
    }

    public void addCaptureFrame() {
        mCaptureFrames.incrementAndGet();
    }

    public long getCaptureFrame() {
        return mCaptureFrames.get();
    }
}
