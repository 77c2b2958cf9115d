package com.wushuangtech.audiocore;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.wushuangtech.api.ExternalAudioModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the room SDK's built-in audio module (one per process, {@link #getInstance}).
 * <ul>
 * <li>Capture: while the room wants the local member's audio ({@link ExternalAudioModule} starts
 * it) and audio is not paused, the microphone is read through Android's AudioRecord on a main
 * looper tick (20 ms), as much PCM as the elapsed time holds. Each chunk is scaled by the solo
 * volume, handed to {@link ExternalAudioProcessCallback#onRecordPCMData} while the record tap is on
 * (startRecordMix: chunk size, rate and channels of the tap), mixed with the received audio for
 * {@link ExternalAudioProcessCallback#OnRemoteAndLocalMixPCMData} while both taps are on, and then
 * sent through every added {@link ExternalAudioModule}. Without the record tap it captures 44.1 kHz
 * mono in 10 ms chunks.</li>
 * <li>Playback: received PCM is converted to the playback tap's format (startPlayMix) and handed to
 * {@link ExternalAudioProcessCallback#onPlaybackPCMData} in chunks of the tap's size; with ear-back
 * on, the local capture is played back too.</li>
 * <li>File mixing and effects play through Android's MediaPlayer: duration, playout seconds (each
 * second), buffering, errors and the end of the last cycle reach the {@link AudioFileMixCallback}.
 * The files' sound is not mixed into the sent PCM.</li>
 * </ul>
 * Callbacks run on the main looper (MediaPlayer events on the looper of the thread that started the
 * file or effect).
 */
public class MyAudioApi {
    private static final int DEFAULT_RATE = 44100;
    private static final int TICK_MS = 20;
    private static final int MIX_PROGRESS_MS = 1000;
    private static final double DEFAULT_EFFECT_VOLUME = 100.0;

    private static MyAudioApi sInstance;
    private static Handler sHandler;

    private final Object mLock = new Object();

    private ExternalAudioProcessCallback mProcessCallback;
    private final List<ExternalAudioModule> mSenders = new ArrayList<ExternalAudioModule>();

    private boolean mRecordMix;
    private int mRecordBufSize;
    private int mRecordRate = DEFAULT_RATE;
    private int mRecordChannels = 1;
    private boolean mPlayMix;
    private int mPlayBufSize;
    private int mPlayRate = DEFAULT_RATE;
    private int mPlayChannels = 1;

    private boolean mRoomRecording;
    private boolean mPaused;
    private AudioRecord mRecorder;
    private int mCaptureRate;
    private int mCaptureChannels;
    private long mCaptureStart;
    private long mCaptureRead;
    private long mCaptureDataSize;
    private float mSoloScale = 1.0f;
    private boolean mEarsBack;

    private byte[] mPlayPending = new byte[0];
    private byte[] mRemoteForMix = new byte[0];

    private long mRateBytes;
    private long mRateTime;
    private int mDynamicBitrate;

    private MediaPlayer mMixPlayer;
    private AudioFileMixCallback mMixCallback;
    private int mMixPlaysLeft;
    private float mFileVolume = 1.0f;

    private final Map<Integer, Effect> mEffects = new HashMap<Integer, Effect>();
    private final Map<Integer, Double> mEffectVolumes = new HashMap<Integer, Double>();
    private double mEffectsVolume = DEFAULT_EFFECT_VOLUME;

    private static final class Effect {
        final MediaPlayer player;
        /** Plays still to come, -1 for endless. */
        int playsLeft;

        Effect(MediaPlayer player, int playsLeft) {
            this.player = player;
            this.playsLeft = playsLeft;
        }
    }

    private final Runnable mCaptureTick = new Runnable() {
        @Override
        public void run() {
            capture();
        }
    };

    private final Runnable mMixProgress = new Runnable() {
        @Override
        public void run() {
            reportMixProgress();
        }
    };

    private static Handler handler() {
        synchronized (MyAudioApi.class) {
            Looper main = Looper.getMainLooper();
            if (sHandler == null || sHandler.getLooper() != main) {
                sHandler = new Handler(main);
            }
            return sHandler;
        }
    }

    public static MyAudioApi getInstance(Context context) {
        synchronized (MyAudioApi.class) {
            if (sInstance == null) {
                sInstance = new MyAudioApi();
            }
            return sInstance;
        }
    }

    // ---------------------------------------------------------------- settings

    /** Noise suppression, high quality and the headset state change nothing in this stand-in. */
    public void setNsStatus(boolean enable, int mode) {
    }

    public void useHighQualityAudio(boolean enable) {
    }

    public void setHeadsetStatus(boolean plugged) {
    }

    /** Ear-back plays the local capture into the playback tap. */
    public void enableEarsBack(boolean enable) {
        synchronized (mLock) {
            mEarsBack = enable;
        }
    }

    /** Scales the captured voice before it is tapped and sent. */
    public void adjustAudioSoloVolumeScale(float scale) {
        synchronized (mLock) {
            mSoloScale = Math.max(0.0f, scale);
        }
    }

    // ---------------------------------------------------------------- taps and senders

    public void setExternalAudioProcessCallback(ExternalAudioProcessCallback cb) {
        synchronized (mLock) {
            mProcessCallback = cb;
        }
    }

    public void addAudioSender(ExternalAudioModule sender) {
        synchronized (mLock) {
            if (sender != null && !mSenders.contains(sender)) {
                mSenders.add(sender);
            }
        }
    }

    /** {@code null} removes every sender. */
    public void removeAudioSender(ExternalAudioModule sender) {
        synchronized (mLock) {
            if (sender == null) {
                mSenders.clear();
            } else {
                mSenders.remove(sender);
            }
        }
    }

    /** Turns the record tap on: chunks of {@code bufSize} bytes at the given rate and channels. */
    public void startRecordMix(int bufSize, int sampleRate, int channels) {
        synchronized (mLock) {
            mRecordMix = true;
            mRecordBufSize = bufSize;
            mRecordRate = sampleRate > 0 ? sampleRate : DEFAULT_RATE;
            mRecordChannels = channels == 2 ? 2 : 1;
            updateRecorder();
        }
    }

    public void stopRecordMix() {
        synchronized (mLock) {
            mRecordMix = false;
            mRemoteForMix = new byte[0];
            updateRecorder();
        }
    }

    /** Turns the playback tap on: chunks of {@code bufSize} bytes at the given rate and channels. */
    public void startPlayMix(int bufSize, int sampleRate, int channels) {
        synchronized (mLock) {
            mPlayMix = true;
            mPlayBufSize = bufSize;
            mPlayRate = sampleRate > 0 ? sampleRate : DEFAULT_RATE;
            mPlayChannels = channels == 2 ? 2 : 1;
            mPlayPending = new byte[0];
        }
    }

    public void stopPlayMix() {
        synchronized (mLock) {
            mPlayMix = false;
            mPlayPending = new byte[0];
        }
    }

    /** Stops capture and playback until {@link #resumeAudio}. */
    public void pauseAudio() {
        synchronized (mLock) {
            mPaused = true;
            updateRecorder();
        }
    }

    public void resumeAudio() {
        synchronized (mLock) {
            mPaused = false;
            updateRecorder();
        }
    }

    /** Bytes read from the microphone. */
    public long getCaptureDataSize() {
        synchronized (mLock) {
            return mCaptureDataSize;
        }
    }

    /** Bits per second sent through the senders since the previous call (0 on the first). */
    public int getDynamicBitrate() {
        List<ExternalAudioModule> senders;
        synchronized (mLock) {
            senders = new ArrayList<ExternalAudioModule>(mSenders);
        }
        long bytes = 0;
        for (ExternalAudioModule sender : senders) {
            bytes += sender.getTotalSendBytes();
        }
        long now = SystemClock.uptimeMillis();
        synchronized (mLock) {
            if (mRateTime != 0 && now > mRateTime && bytes >= mRateBytes) {
                mDynamicBitrate = (int) ((bytes - mRateBytes) * 8 * 1000 / (now - mRateTime));
            }
            mRateBytes = bytes;
            mRateTime = now;
            return mDynamicBitrate;
        }
    }

    /**
     * Called by {@link ExternalAudioModule} (this module is its callback) when the room starts
     * taking the local member's audio.
     */
    public void startRecordingForRoom() {
        synchronized (mLock) {
            mRoomRecording = true;
            updateRecorder();
        }
    }

    /** Called by {@link ExternalAudioModule} when the room stops taking the local member's audio. */
    public void stopRecordingForRoom() {
        synchronized (mLock) {
            mRoomRecording = false;
            updateRecorder();
        }
    }

    /** Called by {@link ExternalAudioModule} with PCM received from another member. */
    public void playReceivedAudio(long userId, byte[] pcm, int sampleRate, int channels) {
        play(pcm, pcm.length, sampleRate, channels == 2 ? 2 : 1);
    }

    // ---------------------------------------------------------------- capture

    /** Opens or closes the recorder to match what is wanted; the caller holds mLock. */
    private void updateRecorder() {
        boolean want = mRoomRecording && !mPaused;
        int rate = mRecordMix ? mRecordRate : DEFAULT_RATE;
        int channels = mRecordMix ? mRecordChannels : 1;
        if (mRecorder != null && (!want || rate != mCaptureRate || channels != mCaptureChannels)) {
            handler().removeCallbacks(mCaptureTick);
            try {
                mRecorder.stop();
            } catch (IllegalStateException ignored) {
            }
            mRecorder.release();
            mRecorder = null;
        }
        if (want && mRecorder == null) {
            mRecorder = openRecorder(rate, channels);
            if (mRecorder != null) {
                mCaptureRate = rate;
                mCaptureChannels = channels;
                mCaptureStart = SystemClock.uptimeMillis();
                mCaptureRead = 0;
                handler().postDelayed(mCaptureTick, TICK_MS);
            }
        }
    }

    private static AudioRecord openRecorder(int rate, int channels) {
        int config = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int size = Math.max(AudioRecord.getMinBufferSize(rate, config, AudioFormat.ENCODING_PCM_16BIT),
                rate * channels * 2 / 5);
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, config,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return null;
            }
            record.startRecording();
            return record;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void capture() {
        List<byte[]> chunks = new ArrayList<byte[]>();
        int rate;
        int channels;
        float solo;
        boolean recordTap;
        boolean mixTap;
        boolean earsBack;
        ExternalAudioProcessCallback cb;
        List<ExternalAudioModule> senders;
        synchronized (mLock) {
            if (mRecorder == null) {
                return;
            }
            rate = mCaptureRate;
            channels = mCaptureChannels;
            int frameBytes = 2 * channels;
            int chunk = mRecordMix && mRecordBufSize >= frameBytes
                    ? mRecordBufSize - mRecordBufSize % frameBytes : rate / 100 * frameBytes;
            long due = (SystemClock.uptimeMillis() - mCaptureStart) * rate / 1000 * frameBytes - mCaptureRead;
            while (due >= chunk) {
                byte[] buf = new byte[chunk];
                int n = mRecorder.read(buf, 0, chunk);
                if (n <= 0) {
                    break;
                }
                mCaptureRead += n;
                mCaptureDataSize += n;
                due -= n;
                chunks.add(n == chunk ? buf : Arrays.copyOf(buf, n));
            }
            solo = mSoloScale;
            recordTap = mRecordMix;
            mixTap = mRecordMix && mPlayMix;
            earsBack = mEarsBack;
            cb = mProcessCallback;
            senders = new ArrayList<ExternalAudioModule>(mSenders);
            handler().postDelayed(mCaptureTick, TICK_MS);
        }
        for (byte[] chunk : chunks) {
            if (solo != 1.0f) {
                Pcm.scale(chunk, solo);
            }
            if (recordTap && cb != null) {
                cb.onRecordPCMData(chunk, 0, chunk.length, rate, channels == 2);
            }
            if (mixTap && cb != null) {
                byte[] mixed = mixWithReceived(chunk);
                cb.OnRemoteAndLocalMixPCMData(mixed, 0, mixed.length, rate, channels == 2);
            }
            for (ExternalAudioModule sender : senders) {
                sender.sendRecordedAudio(chunk, chunk.length, rate, channels);
            }
            if (earsBack) {
                play(chunk, chunk.length, rate, channels);
            }
        }
    }

    /** The captured chunk plus the received audio queued for it (same format), clipped. */
    private byte[] mixWithReceived(byte[] chunk) {
        synchronized (mLock) {
            int n = Math.min(chunk.length, mRemoteForMix.length);
            byte[] mixed = Pcm.mix(chunk, mRemoteForMix, n);
            mRemoteForMix = Arrays.copyOfRange(mRemoteForMix, n, mRemoteForMix.length);
            return mixed;
        }
    }

    // ---------------------------------------------------------------- playback

    private void play(byte[] pcm, int length, int sampleRate, int channels) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        ExternalAudioProcessCallback cb;
        int rate;
        int playChannels;
        synchronized (mLock) {
            if (mPaused) {
                return;
            }
            if (mRecordMix && mPlayMix) {
                byte[] forMix = Pcm.convert(pcm, length, sampleRate, channels, mRecordRate, mRecordChannels);
                int keep = Math.min(mRemoteForMix.length + forMix.length, mRecordRate * mRecordChannels * 2);
                byte[] joined = concat(mRemoteForMix, forMix);
                mRemoteForMix = Arrays.copyOfRange(joined, joined.length - keep, joined.length);
            }
            cb = mProcessCallback;
            if (!mPlayMix || cb == null) {
                return;
            }
            rate = mPlayRate;
            playChannels = mPlayChannels;
            mPlayPending = concat(mPlayPending, Pcm.convert(pcm, length, sampleRate, channels, rate, playChannels));
            int chunk = mPlayBufSize > 0 ? mPlayBufSize : mPlayPending.length;
            while (chunk > 0 && mPlayPending.length >= chunk) {
                chunks.add(Arrays.copyOf(mPlayPending, chunk));
                mPlayPending = Arrays.copyOfRange(mPlayPending, chunk, mPlayPending.length);
            }
        }
        for (byte[] chunk : chunks) {
            cb.onPlaybackPCMData(chunk, 0, chunk.length, rate, playChannels == 2);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    // ---------------------------------------------------------------- file mixing

    public void setAudioFileMixCallback(AudioFileMixCallback cb) {
        synchronized (mLock) {
            mMixCallback = cb;
        }
    }

    private AudioFileMixCallback mixCallback() {
        synchronized (mLock) {
            return mMixCallback;
        }
    }

    /**
     * Plays {@code file}; {@code cycle} > 0 plays it that many times, any other value repeats it
     * until stopped. The duration (seconds) is reported once it is open; a file that cannot be
     * opened gives OnReportPlayoutError.
     */
    public void startAudioFileMixing(String file, boolean localPlay, int cycle) {
        stopAudioFileMixing();
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(file);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            handler().post(new Runnable() {
                @Override
                public void run() {
                    AudioFileMixCallback cb = mixCallback();
                    if (cb != null) {
                        cb.OnReportPlayoutError();
                    }
                }
            });
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mixCompleted(mp);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mixFailed(mp);
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                AudioFileMixCallback cb = mixCallback();
                if (cb != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    cb.OnBufferingBegin();
                } else if (cb != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    cb.OnBufferingEnd();
                }
                return false;
            }
        });
        final int duration = player.getDuration() / 1000;
        synchronized (mLock) {
            player.setVolume(mFileVolume, mFileVolume);
            mMixPlayer = player;
            mMixPlaysLeft = cycle;
        }
        handler().post(new Runnable() {
            @Override
            public void run() {
                AudioFileMixCallback cb = mixCallback();
                if (cb != null) {
                    cb.OnReportFileDuration(duration);
                }
            }
        });
        player.start();
        handler().postDelayed(mMixProgress, MIX_PROGRESS_MS);
    }

    private void reportMixProgress() {
        MediaPlayer player;
        AudioFileMixCallback cb;
        synchronized (mLock) {
            player = mMixPlayer;
            cb = mMixCallback;
            if (player == null) {
                return;
            }
            handler().postDelayed(mMixProgress, MIX_PROGRESS_MS);
        }
        if (cb != null && player.isPlaying()) {
            cb.OnReportPlayoutSeconds(player.getCurrentPosition() / 1000);
        }
    }

    private void mixCompleted(MediaPlayer player) {
        boolean again;
        AudioFileMixCallback cb;
        synchronized (mLock) {
            if (player != mMixPlayer) {
                return;
            }
            again = mMixPlaysLeft <= 0 || --mMixPlaysLeft > 0;
            if (!again) {
                mMixPlayer = null;
                handler().removeCallbacks(mMixProgress);
            }
            cb = mMixCallback;
        }
        if (again) {
            player.seekTo(0);
            player.start();
            return;
        }
        int seconds = player.getDuration() / 1000;
        player.release();
        if (cb != null) {
            cb.OnReportPlayoutSeconds(seconds);
            cb.OnAudioDecoderStatus(AudioFileMixCallback.AudioFileMixStatus.AudioFileMixStatus_eof);
        }
    }

    private void mixFailed(MediaPlayer player) {
        AudioFileMixCallback cb;
        synchronized (mLock) {
            if (player != mMixPlayer) {
                return;
            }
            mMixPlayer = null;
            handler().removeCallbacks(mMixProgress);
            cb = mMixCallback;
        }
        player.release();
        if (cb != null) {
            cb.OnReportPlayoutError();
        }
    }

    /** Stops the file without reporting its end. */
    public void stopAudioFileMixing() {
        MediaPlayer player;
        synchronized (mLock) {
            player = mMixPlayer;
            mMixPlayer = null;
            handler().removeCallbacks(mMixProgress);
        }
        if (player != null) {
            player.release();
        }
    }

    /** Seeks the file to {@code pos} seconds. */
    public void seekAudioFileTo(int pos) {
        MediaPlayer player = mixPlayer();
        if (player != null) {
            try {
                player.seekTo(Math.max(0, pos) * 1000);
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void pauseAudioFileMix() {
        MediaPlayer player = mixPlayer();
        if (player != null) {
            try {
                player.pause();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    public void resumeAudioFileMix() {
        MediaPlayer player = mixPlayer();
        if (player != null) {
            try {
                player.start();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    /** Volume of the file, 0..1. */
    public void adjustAudioFileVolumeScale(float scale) {
        MediaPlayer player;
        float volume = Math.max(0.0f, Math.min(1.0f, scale));
        synchronized (mLock) {
            mFileVolume = volume;
            player = mMixPlayer;
        }
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    private MediaPlayer mixPlayer() {
        synchronized (mLock) {
            return mMixPlayer;
        }
    }

    // ---------------------------------------------------------------- effects

    /**
     * Plays effect {@code soundId} from {@code filePath} {@code loopCount} times (-1: until
     * stopped); an effect of the same id that still plays is stopped first. Returns false for a
     * count of 0 or below -1 and for a file that cannot be opened. Pitch, gain / pan and publish
     * are taken but not applied (the effect's sound is not mixed into the sent PCM).
     */
    public boolean playEffect(final int soundId, String filePath, int loopCount, double pitch, double gainOrPan,
                              boolean publish) {
        if (loopCount == 0 || loopCount < -1) {
            return false;
        }
        stopEffect(soundId);
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(filePath);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            return false;
        }
        final Effect effect = new Effect(player, loopCount);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                effectCompleted(soundId, effect);
            }
        });
        synchronized (mLock) {
            mEffects.put(soundId, effect);
            applyEffectVolume(soundId, effect);
        }
        player.start();
        return true;
    }

    private void effectCompleted(int soundId, Effect effect) {
        boolean again;
        synchronized (mLock) {
            if (mEffects.get(soundId) != effect) {
                return;
            }
            again = effect.playsLeft == -1 || --effect.playsLeft > 0;
            if (!again) {
                mEffects.remove(soundId);
            }
        }
        if (again) {
            effect.player.seekTo(0);
            effect.player.start();
        } else {
            effect.player.release();
        }
    }

    /** The caller holds mLock. */
    private void applyEffectVolume(int soundId, Effect effect) {
        float v = (float) (getVolume(soundId) * mEffectsVolume / (100.0 * 100.0));
        effect.player.setVolume(v, v);
    }

    private double getVolume(int soundId) {
        Double v = mEffectVolumes.get(soundId);
        return v == null ? DEFAULT_EFFECT_VOLUME : v;
    }

    public void stopEffect(int soundId) {
        Effect effect;
        synchronized (mLock) {
            effect = mEffects.remove(soundId);
        }
        if (effect != null) {
            effect.player.release();
        }
    }

    public void pauseEffect(int soundId) {
        Effect effect;
        synchronized (mLock) {
            effect = mEffects.get(soundId);
        }
        if (effect != null && effect.player.isPlaying()) {
            effect.player.pause();
        }
    }

    public void resumeEffect(int soundId) {
        Effect effect;
        synchronized (mLock) {
            effect = mEffects.get(soundId);
        }
        if (effect != null && !effect.player.isPlaying()) {
            effect.player.start();
        }
    }

    public void pauseAllEffect() {
        for (Effect effect : effects()) {
            if (effect.player.isPlaying()) {
                effect.player.pause();
            }
        }
    }

    public void resumeAllEffect() {
        for (Effect effect : effects()) {
            if (!effect.player.isPlaying()) {
                effect.player.start();
            }
        }
    }

    public void stopAllEffect() {
        List<Effect> all;
        synchronized (mLock) {
            all = new ArrayList<Effect>(mEffects.values());
            mEffects.clear();
        }
        for (Effect effect : all) {
            effect.player.release();
        }
    }

    private List<Effect> effects() {
        synchronized (mLock) {
            return new ArrayList<Effect>(mEffects.values());
        }
    }

    /** Volume of one effect id, 0..100 (kept for later plays of that id). */
    public void setVolumeOfEffect(int soundId, double volume) {
        synchronized (mLock) {
            mEffectVolumes.put(soundId, Math.max(0.0, Math.min(100.0, volume)));
            Effect effect = mEffects.get(soundId);
            if (effect != null) {
                applyEffectVolume(soundId, effect);
            }
        }
    }

    public double getVolumeOfEffect(int soundId) {
        synchronized (mLock) {
            return getVolume(soundId);
        }
    }

    /** Volume of all effects, 0..100, applied on top of each effect's own volume. */
    public void setEffectsVolume(double volume) {
        synchronized (mLock) {
            mEffectsVolume = Math.max(0.0, Math.min(100.0, volume));
            for (Map.Entry<Integer, Effect> e : mEffects.entrySet()) {
                applyEffectVolume(e.getKey(), e.getValue());
            }
        }
    }

    public double getEffectsVolume() {
        synchronized (mLock) {
            return mEffectsVolume;
        }
    }
}
