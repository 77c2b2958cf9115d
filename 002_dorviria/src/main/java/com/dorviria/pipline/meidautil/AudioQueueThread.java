package com.dorviria.pipline.meidautil;

import com.immomo.baseutil.SavedFrames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;

/**
 * Queue of surround PCM (remote voices, music) that a codec mixes into its captured sound.
 * Frames are 16-bit little-endian PCM. Producers put frames in, the capture side takes the
 * oldest one out and mixes it with normalize_mix. When the queue is full the oldest frame is
 * dropped, so the surround sound never lags behind by more than MAX_FRAMES frames.
 */
public class AudioQueueThread {
    public static final int MAX_FRAMES = 50;

    private final ArrayDeque<SavedFrames> mFrames = new ArrayDeque<>();
    private volatile float mMasterAudioLevel = 1.0f;
    /** Attenuation of the last mix, recovers towards 1 while the sum stays in range. */
    private float mFactor = 1.0f;

    /**
     * Level the master (first) signal of normalize_mix is scaled by.
     */
    public void setMasterAudioLevel(float level) {
        mMasterAudioLevel = level;
    }

    public void putSurroundData(SavedFrames frames) {
        if (frames == null) {
            return;
        }
        synchronized (mFrames) {
            if (mFrames.size() >= MAX_FRAMES) {
                mFrames.pollFirst();
            }
            mFrames.addLast(frames);
        }
    }

    /**
     * The oldest queued frame, or null when there is none.
     */
    public SavedFrames getSurroundData() {
        synchronized (mFrames) {
            return mFrames.pollFirst();
        }
    }

    public void clearSurroundFrames() {
        synchronized (mFrames) {
            mFrames.clear();
        }
    }

    public int size() {
        synchronized (mFrames) {
            return mFrames.size();
        }
    }

    /**
     * Mixes len bytes of the two 16-bit PCM signals: master * master level + slave. Where the sum
     * leaves the 16-bit range it is scaled down, and the scale returns to 1 gradually, so the mix
     * does not clip. A signal shorter than len counts as silence past its end.
     */
    public ByteBuffer normalize_mix(byte[] master, byte[] slave, int len) {
        if (len <= 0) {
            return null;
        }
        int samples = len / 2;
        ByteBuffer out = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        float level = mMasterAudioLevel;
        synchronized (this) {
            for (int i = 0; i < samples; i++) {
                float sum = sample(master, i) * level + sample(slave, i);
                float mixed = sum * mFactor;
                if (mixed > Short.MAX_VALUE) {
                    mFactor = Short.MAX_VALUE / sum;
                    mixed = Short.MAX_VALUE;
                } else if (mixed < Short.MIN_VALUE) {
                    mFactor = Short.MIN_VALUE / sum;
                    mixed = Short.MIN_VALUE;
                }
                if (mFactor < 1.0f) {
                    mFactor += (1.0f - mFactor) / 32;
                }
                out.putShort((short) mixed);
            }
        }
        out.flip();
        return out;
    }

    private static int sample(byte[] pcm, int index) {
        int at = index * 2;
        if (pcm == null || at + 1 >= pcm.length) {
            return 0;
        }
        return (short) ((pcm[at] & 0xff) | (pcm[at + 1] << 8));
    }
}
