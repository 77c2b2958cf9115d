package com.immomo.mediabase;

public class AudioMixerNative {
    public static void monoToStereo(byte[] mono, int len, byte[] stereo) {
    }
    public static void stereoToMono(byte[] stereo, int len, byte[] mono) {
    }
}
