package com.immomo.baseutil;

public class MediaConfigsForIJK {
    public boolean getEnableAudioMediaHeadset() {
        return false;
    }
    public int getEnableAudioHighQuality() {
        return 0;
    }
    public boolean isEnableWeilaVBR() {
        return false;
    }
    public boolean isEnableV3LogReport() {
        return false;
    }
    public int getAgoraConnectTimes() {
        return 0;
    }
    public boolean getAgoraMinBitrate() {
        return false;
    }
    public float getAgoraMinPercent() {
        return 0;
    }
    public static MediaConfigsForIJK getInstance() {
        return null;
    }
}
