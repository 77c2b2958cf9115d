/*
 * Counters are set directly through the public fields or through the two Agora update methods. The
 * mute flags and the construction tag are read back only inside getInfo, and nothing changes uid
 * or tag after construction.
 */
package com.immomo.baseutil;

/**
 * Stand-in for the maker's per-member statistics record (com.immomo.baseutil, not served). The
 * push filters write its fields from the SDK statistics; {@link #getInfo()} reports them.
 */
public class MemberStatistics {
    public long receiveSize;
    public long aReceiveSize;
    public long vReceiveSize;
    public int audioBitrate;
    public int videoBitrate;
    public int videoFramerate;
    public int videoWidth;
    public int videoHeight;
    public int audioDelay;
    public int videoDelay;
    public int audioLost;
    public int videoLost;
    public long video_delayEx;
    public int audioPlayLag;
    public int expandCount;
    public int expandCartonCount;
    private final long uid;
    /** Second value given at construction (0 for the one-argument constructor). */
    private final long tag;
    private boolean audioMuted;
    private boolean videoMuted;

    public MemberStatistics(long uid) {
        this(uid, 0);
    }
    public MemberStatistics(long uid, long arg2) {
        this.uid = uid;
        this.tag = arg2;
    }
    public void onUserMuteAudio(boolean muted) {
        audioMuted = muted;
    }
    public void onUserMuteVideo(boolean muted) {
        videoMuted = muted;
    }
    public void updateVideoStaticsByAgora(int bitrate, int frameRate, int width, int height) {
        videoBitrate = bitrate;
        videoFramerate = frameRate;
        videoWidth = width;
        videoHeight = height;
    }
    public void updateAudioQualityByAgora(short delay, short lost) {
        audioDelay = delay;
        audioLost = lost;
    }
    /**
     * "(uid,tag,receiveSize,aReceiveSize,vReceiveSize,audioBitrate,videoBitrate,videoFramerate,
     * videoWidth,videoHeight,audioDelay,videoDelay,video_delayEx,audioLost,videoLost,audioPlayLag,
     * expandCount,expandCartonCount,audioMuted,videoMuted)", mutes as 1/0.
     */
    public String getInfo() {
        return "(" + MediaLogsTools.makeLogItem(uid, tag, receiveSize, aReceiveSize, vReceiveSize,
                audioBitrate, videoBitrate, videoFramerate, videoWidth, videoHeight, audioDelay,
                videoDelay, video_delayEx, audioLost, videoLost, audioPlayLag, expandCount,
                expandCartonCount, audioMuted ? 1 : 0, videoMuted ? 1 : 0) + ")";
    }
}
