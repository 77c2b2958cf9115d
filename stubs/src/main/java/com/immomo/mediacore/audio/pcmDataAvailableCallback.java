package com.immomo.mediacore.audio;

/**
 * Stand-in for the maker's raw PCM tap (com.immomo.mediacore.audio, not served); the app
 * implements it and receives 16-bit PCM with its user id and sample rate.
 */
public interface pcmDataAvailableCallback {
    void onPcmDateCallback(long uid, byte[] data, int sampleRate, boolean isRemote);
}
