/*
 * Joins the pipeline watcher contract with active-event logging, and adds paired start/stop hooks
 * for bitrate adaptation, pushing and push buffering that each return a String, plus a get/set
 * pair for the conference type.
 */
package com.dorviria.piplineext.logger;

import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;

public interface IMomoPipelineWatcherDev extends IMomoPipelineWatcher, IActiveLog {
    public String logBitRateAdaptStop(Object params);

    public String logBitRateAdaptStart(Object params);

    public String logPushStop(Object params, int errorCode);

    public String logPushStart(Object params);

    public String logPushBufferStart(Object params);
    public String logPushBufferStop(Object params);

    public void aidStop(int stayTime);

    public void setConferenceType(int type);
    public int getConferenceType();
}
