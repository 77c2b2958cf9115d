package com.dorviria.piplinemomoext.codec;

import android.content.Context;

import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.codec.MediaCodecFilter;

/**
 * The plain push: encodes the frames and sound the pipeline hands it and writes them to its
 * output.
 */
public class MomoPushFilter extends MediaCodecFilter {
    protected MomoEventHandler.IMomoPostEvent mPostEvent;

    public MomoPushFilter(Context context, MomoEventHandler.IMomoPostEvent postEvent) {
        super(context);
        mPostEvent = postEvent;
    }

    public void setStreamerInOutAndType(int type, String inPath, String outPath) {
    }

    public void setAvFlag(int flag) {
    }

    public void setBusinessType(int type) {
    }

    public int setMomoParms(int key, String value) {
        return 0;
    }

    public void setDynamicScaling(boolean enable) {
    }

    public void resetDynamicScaling() {
    }

    public void setReplaceStream(boolean replace) {
    }

    public void pausePusher() {
    }

    public void resumePusher() {
    }

    public int getRecordDuration() {
        return 0;
    }

    public int getRecordWidth() {
        return 0;
    }

    public int getRecordHeight() {
        return 0;
    }

    public long getRtmpSendSize() {
        return 0;
    }
}
