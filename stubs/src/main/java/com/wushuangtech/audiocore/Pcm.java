package com.wushuangtech.audiocore;

/**
 * Part of the stand-in for the room SDK's audio module (no counterpart in the SDK): 16-bit little
 * endian PCM helpers for the record / playback taps.
 */
final class Pcm {
    private Pcm() {
    }

    static short sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xFF) | (pcm[2 * index + 1] << 8));
    }

    static void put(byte[] pcm, int index, int value) {
        int v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        pcm[2 * index] = (byte) v;
        pcm[2 * index + 1] = (byte) (v >> 8);
    }

    /** Multiplies every sample by {@code scale}, clipping at the 16-bit range. */
    static void scale(byte[] pcm, float scale) {
        for (int i = 0; i < pcm.length / 2; i++) {
            put(pcm, i, Math.round(sample(pcm, i) * scale));
        }
    }

    /** Sum of {@code a} and as much of {@code b} as fits, clipped; {@code a} keeps its length. */
    static byte[] mix(byte[] a, byte[] b, int bLength) {
        byte[] out = a.clone();
        int n = Math.min(a.length, bLength) / 2;
        for (int i = 0; i < n; i++) {
            put(out, i, sample(a, i) + sample(b, i));
        }
        return out;
    }

    /** Converts between channel counts (1 or 2) and sample rates (linear interpolation). */
    static byte[] convert(byte[] pcm, int length, int fromRate, int fromChannels, int toRate, int toChannels) {
        int frames = length / 2 / fromChannels;
        if (frames == 0 || fromRate <= 0 || toRate <= 0) {
            return new byte[0];
        }
        int outFrames = (int) ((long) frames * toRate / fromRate);
        byte[] out = new byte[outFrames * toChannels * 2];
        for (int f = 0; f < outFrames; f++) {
            double pos = (double) f * fromRate / toRate;
            int i0 = Math.min((int) pos, frames - 1);
            int i1 = Math.min(i0 + 1, frames - 1);
            double t = pos - i0;
            for (int c = 0; c < toChannels; c++) {
                double v0 = frameChannel(pcm, i0, c, fromChannels, toChannels);
                double v1 = frameChannel(pcm, i1, c, fromChannels, toChannels);
                put(out, f * toChannels + c, (int) Math.round(v0 + (v1 - v0) * t));
            }
        }
        return out;
    }

    private static double frameChannel(byte[] pcm, int frame, int channel, int fromChannels, int toChannels) {
        if (fromChannels == toChannels) {
            return sample(pcm, frame * fromChannels + channel);
        }
        if (fromChannels == 1) {
            return sample(pcm, frame);
        }
        return (sample(pcm, frame * 2) + sample(pcm, frame * 2 + 1)) / 2.0;
    }
}
