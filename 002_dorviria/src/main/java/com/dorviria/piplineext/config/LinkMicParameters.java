package com.dorviria.piplineext.config;

import com.dorviria.pipline.config.MRRecordParameters;

/**
 * The link-mic settings the push filters read on top of the record parameters. The register
 * keeps one and hands it to every input and pusher; the link-mic filters require it.
 */
public class LinkMicParameters extends MRRecordParameters {
    /** The host of the room (pushes the CDN stream and its mix) rather than a guest. */
    public boolean isHost = true;
    /** Landscape push: on the link-mic link the encode width and height are swapped. */
    public boolean isLandMode = false;
    /** The member id the link-mic services know the user by. */
    public int mMid;
    /** The room (session) of the Weila service. */
    public long mWeilaSessionId;
    /** The role in the room: 1 broadcaster, 2 audience. */
    public int mClientRole = 1;
    /** The video profile of the link-mic engine. */
    public int mVideoProfile;

    /**
     * Link-mic streams go over the RTC service's UDP link.
     */
    @Override
    public int isUdpLink() {
        return 1;
    }
}
