package com.dorviria.piplineext.config;

import com.dorviria.pipline.config.MRRecordParameters;

/**
 * The link-mic settings the push filters read on top of the record parameters.
 */
public class LinkMicParameters extends MRRecordParameters {
    public boolean isHost = true;
    public boolean isLandMode = false;
    public long mMid;
    public long mWeilaSessionId;
    public int mClientRole = 1;
    public int mVideoProfile;

    /**
     * Link-mic streams go over the RTC service's UDP link.
     */
    @Override
    public int isUdpLink() {
        return 1;
    }
}
