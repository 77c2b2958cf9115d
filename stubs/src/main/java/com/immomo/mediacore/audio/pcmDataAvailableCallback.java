package com.immomo.mediacore.audio;

public interface pcmDataAvailableCallback {
    void onPcmDateCallback(long uid, byte[] data, int sampleRate, boolean isRemote);
}
