package com.immomo.medialog;

public class MediaConfigsForIJK {
    public boolean getEnableAudioMediaHeadset() {
        return false;
    }
    public boolean getUseVilaDecode() {
        return false;
    }
    public int getEnableAudioHighQuality() {
        return 0;
    }
    public boolean isEnableWeilaVBR() {
        return false;
    }
    public boolean getEnableWeilaAudioMediaHeadSet() {
        return false;
    }
    public static MediaConfigsForIJK getInstance() {
        return null;
    }
}
