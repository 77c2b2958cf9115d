package com.dorviria.pipline.codec;

import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;

/**
 * The encoder the link-mic codec filters use.
 */
public class MediaEncoderWrapperExt extends MediaEncoderWrapper {

    public MediaEncoderWrapperExt(MomoEventHandler.IMomoPostEvent postEvent) {
        super(postEvent);
    }
}
