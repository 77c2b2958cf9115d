package com.immomo.mediacore.audio;

import android.os.Handler;
import android.os.Looper;

import com.immomo.mediacore.coninf.MRtcAudioHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's local speaking-volume indicator (com.immomo.mediacore.audio, not
 * served). It measures the 16-bit little-endian PCM given to {@link #putAudioData(byte[])} and,
 * every interval set by {@link #enableAudioVolumeIndication(int, int)}, reports it to every added
 * MRtcAudioHandler through onAudioVolumeIndication(speakers, totalVolume): one AudioVolumeWeight
 * with the user id and the volume 0..1, and totalVolume the same level 0..255. Reports run on the
 * main looper (android.os.Handler). The level of an interval is the RMS of the samples received in
 * it (0 when none came) scaled to 0..255; with smooth > 0 a falling level decays by
 * 1/(smooth + 1) of the last report per interval instead of dropping at once. Muted, it reports 0.
 */
public class audio_Indicator {
    private final List<MRtcAudioHandler> mHandlers = new ArrayList<MRtcAudioHandler>();
    private Handler mHandler;
    private int mUid;
    private int mInterval;
    private int mSmooth;
    private boolean mMuted;
    private boolean mReleased;
    private double mSumSquares;
    private long mSampleCount;
    private int mLastLevel;

    private final Runnable mReport = new Runnable() {
        @Override
        public void run() {
            report();
        }
    };

    public synchronized void setUserID(int uid) {
        mUid = uid;
    }

    public synchronized void putAudioData(byte[] pcm) {
        if (pcm == null || mReleased || mMuted) {
            return;
        }
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            mSumSquares += (double) sample * sample;
        }
        mSampleCount += pcm.length / 2;
    }

    public synchronized void addMRtcAudioHandler(MRtcAudioHandler handler) {
        if (handler != null && !mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    /** interval in ms; 0 or less stops the reports. */
    public synchronized void enableAudioVolumeIndication(int interval, int smooth) {
        if (mReleased) {
            return;
        }
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.removeCallbacks(mReport);
        mInterval = interval;
        mSmooth = Math.max(0, smooth);
        mSumSquares = 0;
        mSampleCount = 0;
        mLastLevel = 0;
        if (interval > 0) {
            mHandler.postDelayed(mReport, interval);
        }
    }

    public synchronized void muteAudio(boolean mute) {
        mMuted = mute;
        if (mute) {
            mSumSquares = 0;
            mSampleCount = 0;
            mLastLevel = 0;
        }
    }

    public synchronized void release() {
        mReleased = true;
        if (mHandler != null) {
            mHandler.removeCallbacks(mReport);
        }
        mHandlers.clear();
    }

    private void report() {
        AudioVolumeWeight[] speakers;
        int level;
        List<MRtcAudioHandler> handlers;
        synchronized (this) {
            if (mReleased || mInterval <= 0) {
                return;
            }
            level = 0;
            if (!mMuted) {
                if (mSampleCount > 0) {
                    double rms = Math.sqrt(mSumSquares / mSampleCount);
                    level = (int) Math.round(Math.min(1.0, rms / 32767.0) * 255);
                }
                if (mSmooth > 0 && level < mLastLevel) {
                    level = Math.max(level, mLastLevel - (mLastLevel + mSmooth) / (mSmooth + 1));
                }
            }
            mLastLevel = level;
            mSumSquares = 0;
            mSampleCount = 0;
            AudioVolumeWeight speaker = new AudioVolumeWeight();
            speaker.uid = mUid;
            speaker.volume = level / 255f;
            speakers = new AudioVolumeWeight[]{speaker};
            handlers = new ArrayList<MRtcAudioHandler>(mHandlers);
            mHandler.postDelayed(mReport, mInterval);
        }
        for (MRtcAudioHandler handler : handlers) {
            handler.onAudioVolumeIndication(speakers, level);
        }
    }
}
