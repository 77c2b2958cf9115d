package com.immomo.baseutil;

public class MemberStatistics {
    public void updateVideoStaticsByAgora(int bitrate, int frameRate, int width, int height) {
    }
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
    public void updateAudioQualityByAgora(short delay, short lost) {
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
