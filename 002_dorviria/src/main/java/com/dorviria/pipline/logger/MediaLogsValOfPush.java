package com.dorviria.pipline.logger;

/**
 * The values a codec's push (or pull) logs report: set by the codec as its stream runs, read by
 * MediaLogsReporters when it builds a record.
 */
public class MediaLogsValOfPush {
    /** Ties the logs to one codec. */
    public String UUID;
    public long codecFilterType;
    public String sdkVersion;
    public String pushUrl;
    public String newUrl;
    public String serverIp;
    public String channelID;
    public int userid;
    /** 1 pushes (host), any other role pulls. */
    public int clientRole;
    public String conferenceType;
    public String publishType;
    public long businessType;
    public long avFlag;
    public int provider;
    public String serviceType;
    public int isUdpLink;
    public long isSimulators;
    public int isDynamicChannelKey;
    public int videocall;

    public boolean onEnterRoomSucced;
    /** Time published, 0 until then. */
    public long onIsPublishing;
    /** Start timestamps (ms) until the elapsed time is taken. */
    public long innerStartTime;
    public long joinDuration;
    public long audioRenderTime;
    public long duration;
    public long errcode;

    public int videoWidth;
    public int videoHeight;
    public int capWidth;
    public int capHeight;
    public int cdnVideoWidth;
    public int cdnVideoHeight;
    public int videoBitrate;
    public int videoBitrateSetByuser;
    public int videoFramerate;
    public int audioBitrate;
    public int audioBitrateSetByUser;
    public long audioDynamicBitrate;
    public int gopDuration;
    public int codecType;
    public int transOpt;
    public int videoMute;
    public int audioMute;
    public float masterAudioLevel;
    public int audioPlayLag;
    public double appCpu;
    public double sysCpu;

    public long sendsize;
    public long receiveSize;
    public long muxSize;
    public long aSendSize;
    public long vSendSize;
    public long aReceiveSize;
    public long vReceiveSize;
    public long aCaptureSize;
    public long aEncodeSize;
    public long vEncodeSize;
    public long vEncodeCount;
    public String pullDetailData;
}
