package com.dorviria.piplineext.logger;

import com.dorviria.pipline.logger.MomoPipelineWatcherBase;

/**
 * The watcher of the extended pipeline: adds the push, buffer, bitrate-adapt and conference logs.
 */
public class MomoPipelineWatcherDev extends MomoPipelineWatcherBase implements IMomoPipelineWatcherDev {
    private int mConferenceType;

    public MomoPipelineWatcherDev(String id) {
        super(id);
    }

    @Override
    public String logBitRateAdaptStop(Object params) {
        return null;
    }

    @Override
    public String logBitRateAdaptStart(Object params) {
        return null;
    }

    @Override
    public String logPushStop(Object params, int errorCode) {
        return null;
    }

    @Override
    public String logPushStart(Object params) {
        return null;
    }

    @Override
    public String logPushBufferStart(Object params) {
        return null;
    }

    @Override
    public String logPushBufferStop(Object params) {
        return null;
    }

    @Override
    public void aidStop(int stayTime) {
    }

    @Override
    public void setConferenceType(int type) {
        mConferenceType = type;
    }

    @Override
    public int getConferenceType() {
        return mConferenceType;
    }

    @Override
    public void pushFilter(String filterType) {
    }

    @Override
    public void conferenceStart(int conferenceType) {
    }

    @Override
    public void conferenceStop(int conferenceType, int time) {
    }
}
