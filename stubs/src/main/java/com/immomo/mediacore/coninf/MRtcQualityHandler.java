package com.immomo.mediacore.coninf;

/**
 * Stand-in for one of the maker's link-mic callback interfaces (com.immomo.mediacore.coninf,
 * not served); the app implements it and the push filters call it.
 */
public interface MRtcQualityHandler {
    void onNetworkQuality(int uid, int txQuality, int rxQuality);
    void onAudioQuality(int uid, int quality, short delay, short lost);
}
