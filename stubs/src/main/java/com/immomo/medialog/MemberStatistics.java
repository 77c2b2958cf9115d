package com.immomo.medialog;

public class MemberStatistics {
    public MemberStatistics(long uid) {
    }
    public MemberStatistics(long uid, long arg2) {
    }
    public String getInfo() {
        return null;
    }
    public void onUserMuteAudio(boolean muted) {
    }
    public void onUserMuteVideo(boolean muted) {
    }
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
}
