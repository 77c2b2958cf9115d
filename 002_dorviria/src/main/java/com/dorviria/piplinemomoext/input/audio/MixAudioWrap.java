package com.dorviria.piplinemomoext.input.audio;

import com.immomo.mediabase.AudioMixerNative;

/**
 * PCM helpers of the audio wrapper. PCM is 16-bit little-endian, channels interleaved.
 */
public class MixAudioWrap {

    /**
     * The first len bytes of mono PCM as stereo (each sample twice).
     */
    public static byte[] monoToStereo(byte[] mono, int len) {
        byte[] stereo = new byte[Math.min(len, mono.length) / 2 * 4];
        AudioMixerNative.monoToStereo(mono, len, stereo);
        return stereo;
    }

    static short[] toShorts(byte[] pcm, int len) {
        int samples = Math.min(len, pcm.length) / 2;
        short[] out = new short[samples];
        for (int i = 0; i < samples; i++) {
            out[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        return out;
    }

    static byte[] toBytes(float[] samples) {
        byte[] out = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int v = Math.round(samples[i]);
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            } else if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }
            out[2 * i] = (byte) v;
            out[2 * i + 1] = (byte) (v >> 8);
        }
        return out;
    }

    /**
     * Adds level times the samples of from into into, sample by sample.
     */
    static void addScaled(float[] into, short[] from, int count, float level) {
        int n = Math.min(count, Math.min(into.length, from.length));
        for (int i = 0; i < n; i++) {
            into[i] += from[i] * level;
        }
    }
}
