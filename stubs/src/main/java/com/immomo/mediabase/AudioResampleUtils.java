package com.immomo.mediabase;

import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's native resampler (com.immomo.mediabase, not served), written in Java:
 * converts 16-bit little-endian PCM between channel counts (1 or 2) and sample rates (linear
 * interpolation, continuous across calls).
 */
public class AudioResampleUtils {
    private int mInRate;
    private int mInChannels;
    private int mOutRate;
    private int mOutChannels;
    private boolean mReady;
    /** Position of the next output frame, in input frames from the start of the next input; -1..0 refers to mLast. */
    private double mPos;
    private short[] mLast;

    public AudioResampleUtils() {
    }

    /** Returns 0, or -1 for rates that are not positive, channels other than 1 or 2 or bits other than 16. */
    public int initResampleInfo(int inSampleRate, int inChannels, int inBits, int outSampleRate, int outChannels, int outBits) {
        if (inSampleRate <= 0 || outSampleRate <= 0 || inBits != 16 || outBits != 16
                || (inChannels != 1 && inChannels != 2) || (outChannels != 1 && outChannels != 2)) {
            mReady = false;
            return -1;
        }
        mInRate = inSampleRate;
        mInChannels = inChannels;
        mOutRate = outSampleRate;
        mOutChannels = outChannels;
        mPos = 0;
        mLast = null;
        mReady = true;
        return 0;
    }

    /**
     * numSamples is the number of frames (samples per channel) in pcm. Returns a buffer whose
     * array() holds exactly the output bytes (capacity() of them), or null when not initialised or
     * nothing comes out.
     */
    public ByteBuffer resamplePcmData(byte[] pcm, int numSamples) {
        if (!mReady || pcm == null) {
            return null;
        }
        int frames = Math.min(numSamples, pcm.length / (2 * mInChannels));
        if (frames <= 0) {
            return null;
        }
        // channel conversion first, into frames of mOutChannels samples
        short[] in = new short[frames * mOutChannels];
        for (int f = 0; f < frames; f++) {
            int base = f * mInChannels * 2;
            int left = (short) ((pcm[base] & 0xff) | (pcm[base + 1] << 8));
            int right = left;
            if (mInChannels == 2) {
                right = (short) ((pcm[base + 2] & 0xff) | (pcm[base + 3] << 8));
            }
            if (mOutChannels == 1) {
                in[f] = (short) (mInChannels == 2 ? (left + right) / 2 : left);
            } else {
                in[f * 2] = (short) left;
                in[f * 2 + 1] = (short) right;
            }
        }
        double step = (double) mInRate / mOutRate;
        int outFrames = 0;
        for (double p = mPos; p <= frames - 1; p += step) {
            outFrames++;
        }
        byte[] out = new byte[outFrames * mOutChannels * 2];
        int o = 0;
        double pos = mPos;
        for (int k = 0; k < outFrames; k++, pos += step) {
            int i = (int) Math.floor(pos);
            double frac = pos - i;
            for (int c = 0; c < mOutChannels; c++) {
                double s0 = i < 0 ? (mLast != null ? mLast[c] : in[c]) : in[i * mOutChannels + c];
                double s1 = (i + 1 < frames) ? in[(i + 1) * mOutChannels + c] : s0;
                int v = (int) Math.round(s0 + (s1 - s0) * frac);
                out[o++] = (byte) v;
                out[o++] = (byte) (v >> 8);
            }
        }
        mPos = pos - frames;
        mLast = new short[mOutChannels];
        for (int c = 0; c < mOutChannels; c++) {
            mLast[c] = in[(frames - 1) * mOutChannels + c];
        }
        return out.length == 0 ? null : ByteBuffer.wrap(out);
    }
}
