/*
 * Forwards IActiveLog filter and conference start/stop events to the held MomoPipelineExt with
 * arguments unchanged.
 */
package com.dorviria.piplineext.logger;

import androidx.annotation.NonNull;

import com.dorviria.piplineext.MomoPipelineExt;

public class ClientLogger implements IActiveLog {

    private MomoPipelineExt mPipelineExt;

    public ClientLogger(@NonNull MomoPipelineExt pipelineExt) {
        mPipelineExt = pipelineExt;
    }

    @Override
    public void pushFilter(String momoName) {
        // @NonNull on the constructor is only a lint hint, so a null can still arrive; each method
        // then silently drops the event.
        if (mPipelineExt != null) {
            mPipelineExt.pushFilter(momoName);
        }
    }

    @Override
    public void conferenceStart(int confId) {
        if (mPipelineExt != null) {
            mPipelineExt.conferenceStart(confId);
        }
    }

    @Override
    public void conferenceStop(int confId, int errId) {
        if (mPipelineExt != null) {
            mPipelineExt.conferenceStop(confId, errId);
        }
    }
}
