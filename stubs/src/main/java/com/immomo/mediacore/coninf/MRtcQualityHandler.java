package com.immomo.mediacore.coninf;

public interface MRtcQualityHandler {
    void onNetworkQuality(int uid, int txQuality, int rxQuality);
    void onAudioQuality(int uid, int quality, short delay, short lost);
}
