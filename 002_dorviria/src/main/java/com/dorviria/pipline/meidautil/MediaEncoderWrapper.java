package com.dorviria.pipline.meidautil;

import com.dorviria.pipline.MomoEventHandler;

/**
 * The encoder of a codec filter.
 */
public class MediaEncoderWrapper {
    protected MomoEventHandler.IMomoPostEvent mPostEvent;

    public MediaEncoderWrapper(MomoEventHandler.IMomoPostEvent postEvent) {
        mPostEvent = postEvent;
    }
}
