package com.dorviria.piplinemomoext.input.audio;

/**
 * PCM helpers of the audio wrapper. PCM is 16-bit little-endian, channels interleaved.
 */
public class MixAudioWrap {

    /**
     * The first len bytes of mono PCM as stereo (each sample twice).
     */
    public static byte[] monoToStereo(byte[] mono, int len) {
        int samples = Math.min(len, mono.length) / 2;
        byte[] stereo = new byte[samples * 4];
        for (int i = 0; i < samples; i++) {
            stereo[4 * i] = mono[2 * i];
            stereo[4 * i + 1] = mono[2 * i + 1];
            stereo[4 * i + 2] = mono[2 * i];
            stereo[4 * i + 3] = mono[2 * i + 1];
        }
        return stereo;
    }

    /**
     * Stereo PCM as mono: each left/right pair becomes its average.
     */
    public static byte[] stereoToMono(byte[] stereo) {
        int frames = stereo.length / 4;
        byte[] mono = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            int l = (short) ((stereo[4 * i] & 0xff) | (stereo[4 * i + 1] << 8));
            int r = (short) ((stereo[4 * i + 2] & 0xff) | (stereo[4 * i + 3] << 8));
            int m = (l + r) / 2;
            mono[2 * i] = (byte) m;
            mono[2 * i + 1] = (byte) (m >> 8);
        }
        return mono;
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
