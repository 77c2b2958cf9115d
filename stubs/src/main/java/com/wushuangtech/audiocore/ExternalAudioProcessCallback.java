package com.wushuangtech.audiocore;

/**
 * Stand-in for the room SDK's PCM taps, set on {@link MyAudioApi}: recorded PCM before it is sent
 * (changes made in the buffer are sent), received PCM as played, and both mixed.
 */
public interface ExternalAudioProcessCallback {
    void onRecordPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo);
    void onPlaybackPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo);
    void OnRemoteAndLocalMixPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo);
}
