package com.wushuangtech.audiocore;

public interface ExternalAudioProcessCallback {
    void onRecordPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo);
    void onPlaybackPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo);
    void OnRemoteAndLocalMixPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo);
}
