/*
 * Captures microphone sound as 16-bit PCM and hands it on in fixed frames of FRAME_SIZE bytes.
 * startAudioRecord builds and starts an AudioRecord, then starts a capture thread. That thread
 * fills each frame and wraps each full one in SavedFrames with the wall-clock time and channel
 * count. It passes the frame to whatever callback is set at that moment, then sleeps until the
 * frame's play time is used up. stopAudioRecord ends the loop through the shared mIsStart flag,
 * waits briefly for the thread, and then stops and releases the recorder.
 */
package com.dorviria.pipline.input.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;

/**
 * The microphone as the pipeline's sound source, recorded with android.media.AudioRecord at the
 * parameters' sample rate and channel count. While started, a capture thread reads 16-bit PCM in
 * frames of FRAME_SIZE bytes and hands each one (as SavedFrames, with its capture time in ms and
 * its channel count) to the frame callback, on that thread.
 */
public class AudioInput implements IAudioCodecInput {

    public interface OnAudioFrameAvailabel {
        SavedFrames onAudioFrameAvailable(SavedFrames frames);
    }

    /**
     * Told what the surround music does; the source is the wrapper that plays it.
     */
    public interface OnSurroundMusicStatusListener {
        void OnSurroundMusicStatus(Object source, int what, int extra);
    }

    /**
     * Told when a wired headset is plugged in or out.
     */
    public interface OnWiredHeadsetStatusListener {
        void onWiredHeadsetStatus(boolean plugged);
    }

    /**
     * Bytes per frame handed on; with 16-bit samples that is 1024 samples in mono, or 512 per
     * channel in stereo.
     */
    public static final int FRAME_SIZE = 2048;
    private static final String TAG = "AudioInput";

    protected MRRecordParameters mParameters;
    /**
     * Volatile, as these are set from caller threads and read by the capture thread on every
     * frame; a callback swapped during capture is used from the next full frame.
     */
    private volatile AudioFrameAvailabelCallback mCallback;
    private volatile boolean mIsStart;
    private AudioRecord mAudioRecord;
    private Thread mThread;

    public AudioInput(MRRecordParameters parameters, MomoEventHandler.IMomoPostEvent postEvent) {
        mParameters = parameters;
    }

    @Override
    public synchronized void startAudioRecord() {
        // A second start while running does nothing; the flag is only set once the recorder has
        // started, so a failed start leaves it false and can be retried.
        if (mIsStart) {
            return;
        }
        final int sampleRate = mParameters.audioRecoderSampleRate;
        // Only a configured value of 2 gives stereo; any other value records mono.
        final int channels = mParameters.audioRecoderChannelConfig == 2 ? 2 : 1;
        int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord record;
        try {
            // The buffer holds at least four frames (8192 bytes); if getMinBufferSize reports an
            // error as a negative value, the max still leaves 8192.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_SIZE * 4));
            // A recorder that failed to set up is released at once, and the start ends with
            // nothing running and no state changed.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                PipelineLog.getInstance().e(TAG, "AudioRecord not initialized");
                return;
            }
            record.startRecording();
        } catch (RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "AudioRecord not started: " + e);
            return;
        }
        mAudioRecord = record;
        mIsStart = true;
        // One frame lasts this long; reads that come back sooner wait for it.
        final long frameNanos = FRAME_SIZE * 1000000000L / (2L * channels * sampleRate);
        // Frame length in ns is bytes over (2 bytes × channels × rate): mono at 44100 Hz gives
        // 2048e9 / 88200 ≈ 23.2 ms, and stereo at 48000 Hz gives about 10.7 ms.
        mThread = new Thread("AudioInput") {
            @Override
            public void run() {
                long next = System.nanoTime();
                while (mIsStart) {
                    // A new array for each frame, so a frame already handed on is never
                    // overwritten by the next read.
                    byte[] pcm = new byte[FRAME_SIZE];
                    int read = 0;
                    while (read < FRAME_SIZE && mIsStart) {
                        int n = record.read(pcm, read, FRAME_SIZE - read);
                        // Zero or a negative error code ends this frame early; the short frame is
                        // not handed on, but pacing still moves on by one frame.
                        if (n <= 0) {
                            break;
                        }
                        read += n;
                    }
                    if (!mIsStart) {
                        break;
                    }
                    if (read == FRAME_SIZE) {
                        AudioFrameAvailabelCallback callback = mCallback;
                        if (callback != null) {
                            callback.onAudioFrameAvailable(new SavedFrames(pcm, System.currentTimeMillis(), channels));
                        }
                    }
                    // The deadline is counted from the previous deadline, not from now, so small
                    // delays do not make the rate drift.
                    next += frameNanos;
                    long wait = next - System.nanoTime();
                    if (wait > 0) {
                        try {
                            // Sleep takes whole milliseconds plus the leftover nanoseconds (0 to
                            // 999999).
                            Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
                        } catch (InterruptedException e) {
                            // An interrupt from stopAudioRecord ends the loop at once, even
                            // mid-sleep.
                            break;
                        }
                    } else if (wait < -frameNanos * 10) {
                        // More than ten frames behind (for example after a slow callback), the
                        // deadline restarts from now instead of letting later frames run without
                        // sleeping to catch up.
                        next = System.nanoTime();
                    }
                }
            }
        };
        mThread.start();
    }

    @Override
    public void stopAudioRecord() {
        Thread thread;
        AudioRecord record;
        // State is cleared under the lock, so a repeated or concurrent stop returns early, while
        // the slower join and release run outside it.
        synchronized (this) {
            if (!mIsStart) {
                return;
            }
            mIsStart = false;
            thread = mThread;
            record = mAudioRecord;
            mThread = null;
            mAudioRecord = null;
        }
        // Skipped when stop is called from the capture thread itself (for example inside the frame
        // callback), where joining would wait on itself; otherwise the wait is at most one second.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
        if (record != null) {
            try {
                // stop may throw on a recorder in a bad state; the exception is ignored so release
                // still runs.
                record.stop();
            } catch (RuntimeException ignored) {
            }
            record.release();
        }
    }

    @Override
    public void setOnFrameAvailabelCallback(AudioFrameAvailabelCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean getIsStart() {
        return mIsStart;
    }
}
