package com.immomo.mediabase;

/**
 * Stand-in for the maker's native PCM helpers (com.immomo.mediabase, not served), written in Java:
 * channel conversion of 16-bit little-endian PCM. len is the size of the input in bytes; samples
 * that do not fit into out are left out.
 */
public class AudioMixerNative {
    /** Each mono sample is written twice (left and right): out receives 2 * len bytes. */
    public static void monoToStereo(byte[] mono, int len, byte[] stereo) {
        int n = Math.min(len, mono.length) / 2;
        for (int i = 0; i < n && i * 4 + 3 < stereo.length; i++) {
            byte lo = mono[i * 2];
            byte hi = mono[i * 2 + 1];
            stereo[i * 4] = lo;
            stereo[i * 4 + 1] = hi;
            stereo[i * 4 + 2] = lo;
            stereo[i * 4 + 3] = hi;
        }
    }

    /** Each left/right pair becomes its average: out receives len / 2 bytes. */
    public static void stereoToMono(byte[] stereo, int len, byte[] mono) {
        int n = Math.min(len, stereo.length) / 4;
        for (int i = 0; i < n && i * 2 + 1 < mono.length; i++) {
            int left = (short) ((stereo[i * 4] & 0xff) | (stereo[i * 4 + 1] << 8));
            int right = (short) ((stereo[i * 4 + 2] & 0xff) | (stereo[i * 4 + 3] << 8));
            int mixed = (left + right) / 2;
            mono[i * 2] = (byte) mixed;
            mono[i * 2 + 1] = (byte) (mixed >> 8);
        }
    }
}
