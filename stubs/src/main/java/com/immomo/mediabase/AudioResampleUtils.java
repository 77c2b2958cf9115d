package com.immomo.mediabase;

public class AudioResampleUtils {
    public AudioResampleUtils() {
    }
    public int initResampleInfo(int inSampleRate, int inChannels, int inBits, int outSampleRate, int outChannels, int outBits) {
        return 0;
    }
    public java.nio.ByteBuffer resamplePcmData(byte[] pcm, int numSamples) {
        return null;
    }
}
