package com.dorviria.piplineext.logger;

import android.support.annotation.NonNull;

import com.dorviria.piplineext.MomoPipelineExt;

/**
 * Forwards each event to the pipeline extension.
 */
public class ClientLogger implements IActiveLog {
    private MomoPipelineExt mPipelineExt;

    public ClientLogger(@NonNull MomoPipelineExt pipelineExt) {
        this.mPipelineExt = pipelineExt;
    }

    @Override
    public void pushFilter(String filterType) {
        // @NonNull is not enforced at runtime, so a null extension turns every call into a silent
        // no-op.
        if (mPipelineExt != null) {
            mPipelineExt.pushFilter(filterType);
        }
    }
    @Override
    public void conferenceStart(int conferenceType) {
        if (mPipelineExt != null) {
            mPipelineExt.conferenceStart(conferenceType);
        }
    }
    @Override
    public void conferenceStop(int conferenceType, int time) {
        if (mPipelineExt != null) {
            mPipelineExt.conferenceStop(conferenceType, time);
        }
    }

}
