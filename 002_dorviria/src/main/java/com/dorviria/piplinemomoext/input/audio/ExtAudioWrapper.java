/*
 * Frame mixing and control calls share one object lock, so a control call takes effect between
 * frames and never partway through one. Each frame is converted to float samples, run through the
 * voice effects and scaled. Two buffers are then built: one to push and one for local playback,
 * with each music track read once per frame into either or both. Tracks that run out are released
 * or dropped inside the frame call, which also posts surround status to the main thread. The start
 * calls open and seek files outside the lock, so a slow open does not stall frames.
 */
package com.dorviria.piplinemomoext.input.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.PipelineLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The audio wrapper of the pushers. A push filter hands it each captured frame
 * (onAudioFrameAvailable) and pushes what it returns: the voice, processed by the voice effects
 * and scaled by the master level, mixed with the surround music (at the slave level) and the KTV
 * music (at the music volume), or silence while the local stream is muted. The music files are
 * decoded with MediaExtractor and MediaCodec (MusicTrack) as the frames need them, so the music
 * advances with the pushed sound. The music (and, with the ear monitor on, the voice) is also
 * played locally through an AudioTrack.
 * <p>
 * The surround-music status listener hears, on the main thread: 1 when the music starts, 2 when
 * it has played to its end, -1 when it cannot be played (extra -1: not opened, -2: decoding
 * failed). The headset listener hears, on the main thread, the wired headset being plugged or
 * unplugged.
 */
public class ExtAudioWrapper implements ISurroundMusicExt {
    private static final String TAG = "ExtAudioWrapper";

    /**
     * Values posted to the surround status listener as what and extra. ERROR_OPEN comes only from
     * startSurroundMusic; ERROR_DECODE comes from the frame path and from seekToSurroundMusic.
     */
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_FINISHED = 2;
    public static final int STATUS_ERROR = -1;
    public static final int ERROR_OPEN = -1;
    public static final int ERROR_DECODE = -2;

    /**
     * How the push filter that took the wrapper answers it.
     */
    public interface PushFilterAudioWrapperListener {
        void OnStartSurroundMusic(String path);

        void OnStopSurroundMusic();

        int getStreamerType();

        void setHeadSet(boolean headSet);
    }

    protected Context mContext;
    /**
     * Moves surround status callbacks onto the main thread, whichever thread produced the event.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every effect setter runs under the object lock, the same lock the frame path holds while
     * processing, so a setting applies from the next frame on.
     */
    private final VoiceEffects mEffects = new VoiceEffects();

    /**
     * These are read without the lock, and each use copies the field into a local first. A
     * concurrent set to null therefore cannot slip in between the null check and the call.
     */
    private volatile PushFilterAudioWrapperListener mWrapperListener;
    private volatile AudioInput.OnSurroundMusicStatusListener mStatusListener;
    private volatile AudioInput.OnWiredHeadsetStatusListener mHeadsetListener;
    private volatile AudioInput.OnAudioFrameAvailabel mFrameCallback;

    /**
     * These are defaults until setAudioRecorderBuffSize or setChannelNum supply positive values.
     * mBuffSize, in bytes per frame, only sizes the monitor's buffer.
     */
    private int mBuffSize = 2048;
    private int mSampleRate = 44100;
    private int mChannels = 1;
    /**
     * These are plain float gains: master multiplies the voice, slave multiplies the surround
     * music, and music volume multiplies the KTV music.
     */
    private float mMasterLevel = 1.0f;
    private float mSlaveLevel = 1.0f;
    private float mMusicVolume = 1.0f;
    /**
     * Muting silences only the pushed buffer; local playback still plays.
     */
    private boolean mMuted;
    private boolean mVoicebackwards;
    /**
     * KTV music is read only when this is 1. With any other value, mKtv stays loaded but is never
     * read, so its position does not advance.
     */
    private int mExtAudioProvider;

    private MusicTrack mSurround;
    private boolean mSurroundPaused;
    /**
     * The pitch is kept here so that a newly started surround track inherits it.
     */
    private int mSurroundPitch;

    private String mMusicPath;
    private MusicTrack mKtv;
    private boolean mKtvPaused;
    /**
     * When false, KTV music goes to local playback only and stays out of the pushed sound.
     */
    private boolean mKtvMixOutput = true;
    private int mKtvPitch;

    /** Other sounds mixed into the pushed sound (the sound of media inputs), at their own volume. */
    private final List<MusicTrack> mMixTracks = new ArrayList<>();

    /**
     * The AudioTrack is created lazily on the first frame that has something to play locally. It
     * is rebuilt whenever the rate or channel count it was made for changes.
     */
    private AudioTrack mMonitor;
    private int mMonitorRate;
    private int mMonitorChannels;

    private BroadcastReceiver mHeadsetReceiver;
    /**
     * Written by the receiver on the main thread and read by getIsWiredHeadset from any thread,
     * hence volatile.
     */
    private volatile boolean mWiredHeadset;

    public ExtAudioWrapper(Context context) {
        mContext = context;
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Seeds the state from AudioManager. With a null context it stays false, because
        // registerHeadsetPlugReceiver also needs the context.
        mWiredHeadset = am != null && am.isWiredHeadsetOn();
    }

    public void setAudioWrapperListener(PushFilterAudioWrapperListener listener) {
        mWrapperListener = listener;
        if (listener != null) {
            PipelineLog.getInstance().d(TAG, "taken by a push filter of streamer type " + listener.getStreamerType());
        }
    }

    /**
     * The format of the captured frames: bytes per frame, rate, channels; tag names the push.
     */
    public synchronized void setAudioRecorderBuffSize(int size, int sampleRate, int channels, String tag) {
        mBuffSize = size;
        // A zero or negative rate or channel count keeps the previous value; size is taken as
        // given.
        if (sampleRate > 0) {
            mSampleRate = sampleRate;
        }
        if (channels > 0) {
            mChannels = channels;
        }
    }

    /**
     * One captured frame in, the frame to push out (see the class comment).
     */
    public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
        // A null frame, or a frame without data, passes through unmixed, so no music advances for
        // it.
        if (frames == null || frames.getFrameBytesData() == null) {
            return frames;
        }
        // The frame's own channel count wins; mChannels is only the fallback when the frame
        // reports none.
        int channels = frames.getChannels() > 0 ? frames.getChannels() : mChannels;
        SavedFrames out;
        synchronized (this) {
            // The voice is worked on as floats, so effects and gains can act before the single
            // conversion back to bytes at the end.
            short[] captured = MixAudioWrap.toShorts(frames.getFrameBytesData(), frames.getframeSize());
            float[] voice = new float[captured.length];
            for (int i = 0; i < captured.length; i++) {
                voice[i] = captured[i];
            }
            mEffects.process(voice, channels, mSampleRate);
            for (int i = 0; i < voice.length; i++) {
                voice[i] *= mMasterLevel;
            }
            // pushed starts as a copy of the processed voice. local starts silent and receives the
            // voice only later, with the ear monitor on.
            float[] pushed = voice.clone();
            float[] local = new float[voice.length];
            // count is the number of frames per channel that each track is asked for. For example,
            // 2048 stereo samples give 1024; Math.max keeps the divisor at least 1.
            int count = voice.length / Math.max(1, channels);
            // hasMusic decides, together with the ear monitor, whether anything is written to
            // local playback this frame.
            boolean hasMusic = false;
            if (mSurround != null && !mSurroundPaused) {
                int read = readTrack(mSurround, count, channels, mSlaveLevel, pushed, local);
                if (read > 0) {
                    hasMusic = true;
                }
                // A short read ends the track only if the track also reports isEnd; otherwise the
                // missing samples stay silent and the track is read again next frame. An error
                // held by the track posts ERROR/ERROR_DECODE; a clean end posts FINISHED/0.
                if (read < count && mSurround.isEnd()) {
                    postStatus(mSurround.getError() != null ? STATUS_ERROR : STATUS_FINISHED,
                            mSurround.getError() != null ? ERROR_DECODE : 0);
                    mSurround.release();
                    mSurround = null;
                    // The push filter is told about the stop here, while the lock is still held.
                    notifyStop();
                }
            }
            // KTV music needs provider 1. With mKtvMixOutput false, pushed is passed as null so
            // the music reaches local playback only.
            if (mKtv != null && !mKtvPaused && mExtAudioProvider == 1) {
                int read = readTrack(mKtv, count, channels, mMusicVolume, mKtvMixOutput ? pushed : null, local);
                if (read > 0) {
                    hasMusic = true;
                }
                // An ended KTV track is released silently: no status is posted and no listener is
                // called.
                if (read < count && mKtv.isEnd()) {
                    mKtv.release();
                    mKtv = null;
                }
            }
            // The loop walks backward so that removing index t does not shift tracks still to be
            // visited. Mix tracks go only to pushed, never to local, and do not set hasMusic.
            for (int t = mMixTracks.size() - 1; t >= 0; t--) {
                MusicTrack track = mMixTracks.get(t);
                if (track.isPaused()) {
                    continue;
                }
                int read = readTrack(track, count, channels, track.getVolume(), pushed, null);
                // An ended mix track is only removed from the list; its owner still holds it.
                if (read < count && track.isEnd()) {
                    mMixTracks.remove(t);
                }
            }
            // The voice is added after the music, so local playback hears the processed, scaled
            // voice but never the mix tracks.
            if (mVoicebackwards) {
                add(local, voice);
            }
            // Frames with no music and no ear monitor write nothing, and the AudioTrack stays open
            // until releaseMonitorIfIdle runs.
            if (hasMusic || mVoicebackwards) {
                monitor(local, channels);
            }
            // Silence replaces pushed only after every track has been read, so tracks keep
            // advancing while muted and local playback is unaffected.
            if (mMuted) {
                pushed = new float[pushed.length];
            }
            // The input's time stamp is kept, with the channel count used for mixing.
            out = new SavedFrames(MixAudioWrap.toBytes(pushed), frames.getTimeStamp(), channels);
        }
        // The tap runs outside the lock and may replace the frame; if it returns null, the mixed
        // frame is kept.
        AudioInput.OnAudioFrameAvailabel callback = mFrameCallback;
        if (callback != null) {
            SavedFrames tapped = callback.onAudioFrameAvailable(out);
            if (tapped != null) {
                out = tapped;
            }
        }
        return out;
    }

    private static void add(float[] into, float[] from) {
        // The loop runs over into's length, so from must be at least as long.
        for (int i = 0; i < into.length; i++) {
            into[i] += from[i];
        }
    }

    /**
     * Adds level times count frames of the track into pushed and into local (each unless null);
     * returns the frames read.
     */
    private int readTrack(MusicTrack track, int count, int channels, float level, float[] pushed, float[] local) {
        // The buffer holds count frames, but only read*channels samples are added; a short read
        // leaves the rest of pushed and local unchanged. For example, count 1024 in stereo asks
        // for up to 2048 samples at mSampleRate.
        short[] pcm = new short[count * channels];
        int read = track.read(pcm, count, mSampleRate, channels);
        if (pushed != null) {
            MixAudioWrap.addScaled(pushed, pcm, read * channels, level);
        }
        if (local != null) {
            MixAudioWrap.addScaled(local, pcm, read * channels, level);
        }
        return read;
    }

    /**
     * Plays the local sound (the music and, with the ear monitor, the voice).
     */
    private void monitor(float[] local, int channels) {
        // The track is rebuilt when none exists or when the rate or channel count has changed, for
        // example when frames switch from mono to stereo. Any channel count other than 2 is played
        // as mono.
        if (mMonitor == null || mMonitorRate != mSampleRate || mMonitorChannels != channels) {
            releaseMonitor();
            int mask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
            int min = AudioTrack.getMinBufferSize(mSampleRate, mask, AudioFormat.ENCODING_PCM_16BIT);
            mMonitor = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(mSampleRate)
                            .setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(min, mBuffSize * 4))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            mMonitorRate = mSampleRate;
            mMonitorChannels = channels;
            mMonitor.play();
        }
        byte[] bytes = MixAudioWrap.toBytes(local);
        // A non-blocking write keeps the frame path from waiting on playback. When the buffer is
        // full, only part of the frame is queued.
        mMonitor.write(bytes, 0, bytes.length, AudioTrack.WRITE_NON_BLOCKING);
    }

    private void releaseMonitor() {
        if (mMonitor != null) {
            mMonitor.release();
            mMonitor = null;
        }
    }

    private void releaseMonitorIfIdle() {
        // The monitor is kept while any source that feeds local playback remains; mix tracks never
        // feed it, so they are not checked.
        if (mSurround == null && mKtv == null && !mVoicebackwards) {
            releaseMonitor();
        }
    }

    private void postStatus(final int what, final int extra) {
        // The listener is captured now, so the posted call reaches the one set when the event
        // happened, even if it is replaced before the main thread runs. With no listener, the
        // event is dropped.
        final AudioInput.OnSurroundMusicStatusListener listener = mStatusListener;
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnSurroundMusicStatus(ExtAudioWrapper.this, what, extra);
            }
        });
    }

    private void notifyStop() {
        PushFilterAudioWrapperListener listener = mWrapperListener;
        if (listener != null) {
            listener.OnStopSurroundMusic();
        }
    }

    /**
     * Mixes the track into the pushed sound (at its volume, unless paused) until it ends or is
     * removed. The wrapper does not release it.
     */
    public synchronized void addMixTrack(MusicTrack track) {
        // Duplicates are ignored, so a track is read at most once per frame.
        if (track != null && !mMixTracks.contains(track)) {
            mMixTracks.add(track);
        }
    }

    public synchronized void removeMixTrack(MusicTrack track) {
        mMixTracks.remove(track);
    }

    public boolean getIsWiredHeadset() {
        return mWiredHeadset;
    }

    /**
     * The local playback drops what it has not played yet.
     */
    public synchronized void surroundClear() {
        // AudioTrack.flush discards queued data only while the track is paused or stopped, hence
        // the pause first. play then resumes the stream for later frames.
        if (mMonitor != null) {
            mMonitor.pause();
            mMonitor.flush();
            mMonitor.play();
        }
    }

    @Override
    public boolean startSurroundMusic(String path) {
        // The file is opened before the lock is taken, so a slow open does not hold up frames.
        MusicTrack track = new MusicTrack(path);
        boolean opened = track.open();
        synchronized (this) {
            if (!opened) {
                PipelineLog.getInstance().e(TAG, "surround music not played: " + track.getError());
                // On failure, the current surround track, if any, keeps playing.
                postStatus(STATUS_ERROR, ERROR_OPEN);
                return false;
            }
            if (mSurround != null) {
                // The replaced track is released without an OnStopSurroundMusic call.
                mSurround.release();
            }
            track.setPitch(mSurroundPitch);
            mSurround = track;
            mSurroundPaused = false;
        }
        // The push filter and the status listener are told outside the lock.
        PushFilterAudioWrapperListener listener = mWrapperListener;
        if (listener != null) {
            listener.OnStartSurroundMusic(path);
        }
        postStatus(STATUS_STARTED, 0);
        return true;
    }

    @Override
    public void stopSurroundMusic() {
        boolean stopped;
        synchronized (this) {
            // stopped records whether a track existed, so OnStopSurroundMusic is sent only when
            // something was stopped, and outside the lock.
            stopped = mSurround != null;
            if (stopped) {
                mSurround.release();
                mSurround = null;
            }
            releaseMonitorIfIdle();
        }
        if (stopped) {
            notifyStop();
        }
    }

    @Override
    public synchronized void pauseSurroundMusic() {
        mSurroundPaused = true;
    }

    @Override
    public synchronized void resumeSurroundMusic() {
        mSurroundPaused = false;
    }

    @Override
    public synchronized void seekToSurroundMusic(long msec) {
        // A failed seek drops the track and posts ERROR/ERROR_DECODE, but does not call
        // OnStopSurroundMusic.
        if (mSurround != null && !mSurround.seek(msec)) {
            mSurround.release();
            mSurround = null;
            postStatus(STATUS_ERROR, ERROR_DECODE);
        }
    }

    @Override
    public synchronized long getSurroundMusicPos() {
        return mSurround == null ? 0 : mSurround.getPositionMs();
    }

    @Override
    public synchronized long getSurroundMusicDuration() {
        return mSurround == null ? 0 : mSurround.getDurationMs();
    }

    @Override
    public void setOnSurroundMusicStatusListener(AudioInput.OnSurroundMusicStatusListener listener) {
        mStatusListener = listener;
    }

    @Override
    public AudioInput.OnSurroundMusicStatusListener getOnSurroundMusicStatusListener() {
        return mStatusListener;
    }

    @Override
    public void setOnWiredHeadsetStatusListener(AudioInput.OnWiredHeadsetStatusListener listener) {
        mHeadsetListener = listener;
    }

    @Override
    public void setOnFrameAvailabelCallback(AudioInput.OnAudioFrameAvailabel callback) {
        mFrameCallback = callback;
    }

    @Override
    public synchronized void setMasterAudioLevel(float level) {
        mMasterLevel = level;
    }

    @Override
    public synchronized float getMasterAudioLevel() {
        return mMasterLevel;
    }

    @Override
    public synchronized void setSlaveAudioLevel(float level) {
        mSlaveLevel = level;
    }

    @Override
    public synchronized float getSlaveAudioLevel() {
        return mSlaveLevel;
    }

    @Override
    public synchronized void setAudioMixingPitch(int pitch) {
        mSurroundPitch = pitch;
        // The pitch is also applied to the track that is playing now, not only to later ones.
        if (mSurround != null) {
            mSurround.setPitch(pitch);
        }
    }

    @Override
    public synchronized boolean isMusicPlaying() {
        // mExtAudioProvider is not checked, so a loaded, unpaused KTV track counts as playing even
        // while it is not being read.
        return (mSurround != null && !mSurroundPaused) || (mKtv != null && !mKtvPaused);
    }

    /**
     * The KTV music is played from path; its decoded PCM (outPath) is KtvPlayer's.
     */
    @Override
    public synchronized void setMusicPath(String path, String outPath) {
        // Only path is kept, and it takes effect on the next startPlayMusic.
        mMusicPath = path;
    }

    @Override
    public void startPlayMusic(long msec) {
        // With no flag given, the music is mixed into the pushed sound.
        startPlayMusic(msec, true);
    }

    @Override
    public void startPlayMusic(long msec, boolean mixOutput) {
        MusicTrack track;
        synchronized (this) {
            // With no path set, the call returns without logging.
            if (mMusicPath == null) {
                return;
            }
            track = new MusicTrack(mMusicPath);
        }
        // Open and seek run outside the lock; msec of 0 or less starts from the beginning without
        // seeking. Either failure logs and keeps any current KTV track.
        boolean opened = track.open() && (msec <= 0 || track.seek(msec));
        synchronized (this) {
            if (!opened) {
                PipelineLog.getInstance().e(TAG, "KTV music not played: " + track.getError());
                return;
            }
            if (mKtv != null) {
                // The replaced KTV track is released before the new one takes its place.
                mKtv.release();
            }
            track.setPitch(mKtvPitch);
            mKtv = track;
            mKtvPaused = false;
            mKtvMixOutput = mixOutput;
        }
    }

    @Override
    public synchronized void seekMusic(long msec) {
        // A failed seek drops the KTV track without any status or listener call.
        if (mKtv != null && !mKtv.seek(msec)) {
            mKtv.release();
            mKtv = null;
        }
    }

    @Override
    public synchronized long getCurrentPos() {
        return mKtv == null ? 0 : mKtv.getPositionMs();
    }

    @Override
    public synchronized long getMusicDuration() {
        if (mKtv != null) {
            return mKtv.getDurationMs();
        }
        return 0;
    }

    @Override
    public synchronized void pasePlayMusic() {
        mKtvPaused = true;
    }

    @Override
    public synchronized void resumePlayMusic() {
        mKtvPaused = false;
    }

    @Override
    public synchronized void setMusicPitch(int pitch) {
        mKtvPitch = pitch;
        if (mKtv != null) {
            mKtv.setPitch(pitch);
        }
    }

    @Override
    public synchronized void setMusicVolume(float volume) {
        mMusicVolume = volume;
    }

    @Override
    public synchronized float getMusicVolume() {
        return mMusicVolume;
    }

    @Override
    public synchronized void stopPlayMusic() {
        if (mKtv != null) {
            mKtv.release();
            mKtv = null;
        }
        // The monitor is released only if no surround music or ear monitor still needs it.
        releaseMonitorIfIdle();
    }

    /**
     * Stops the KTV music and forgets its file.
     */
    @Override
    public synchronized void releasePlayMusic() {
        // stopPlayMusic re-enters the same lock, which Java allows.
        stopPlayMusic();
        mMusicPath = null;
    }

    @Override
    public synchronized void setExtAudioProvider(int provider) {
        mExtAudioProvider = provider;
    }

    @Override
    public synchronized void setChannelNum(int channels) {
        // This is only a fallback: frames that report their own channel count override it.
        if (channels > 0) {
            mChannels = channels;
        }
    }

    @Override
    public synchronized void muteLocalAudioStream(boolean mute) {
        mMuted = mute;
    }

    @Override
    public synchronized void setVoicebackwardsEnable(boolean enable) {
        mVoicebackwards = enable;
        // Turning this off releases the monitor when no music remains; turning it on builds the
        // monitor on the next frame that needs it.
        releaseMonitorIfIdle();
    }

    /**
     * Listens for ACTION_HEADSET_PLUG; with manualInputHeadset the receiver is removed and the
     * headset state is left as it is.
     */
    @Override
    public synchronized void registerHeadsetPlugReceiver(boolean manualInputHeadset) {
        // Without a context, nothing is registered or removed.
        if (mContext == null) {
            return;
        }
        if (manualInputHeadset) {
            // In manual mode, mWiredHeadset keeps its last value and is no longer updated.
            if (mHeadsetReceiver != null) {
                mContext.unregisterReceiver(mHeadsetReceiver);
                mHeadsetReceiver = null;
            }
            return;
        }
        // At most one receiver is registered at a time.
        if (mHeadsetReceiver != null) {
            return;
        }
        mHeadsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    return;
                }
                // A state extra of 1 means plugged; any other value, including a missing extra,
                // means unplugged.
                boolean plugged = intent.getIntExtra("state", 0) == 1;
                // Registered without a handler, onReceive runs on the main thread, so both
                // listeners are called there.
                mWiredHeadset = plugged;
                PushFilterAudioWrapperListener wrapperListener = mWrapperListener;
                if (wrapperListener != null) {
                    wrapperListener.setHeadSet(plugged);
                }
                AudioInput.OnWiredHeadsetStatusListener listener = mHeadsetListener;
                if (listener != null) {
                    listener.onWiredHeadsetStatus(plugged);
                }
            }
        };
        mContext.registerReceiver(mHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public synchronized void adjustTune(int tune, boolean enable) {
        // Each effect setter only changes mEffects under the lock; the change applies from the
        // next frame's process call.
        mEffects.setTune(tune, enable);
    }

    @Override
    public synchronized void adjustAef(int classification, boolean enable) {
        mEffects.setReverbPreset(classification, enable);
    }

    @Override
    public synchronized void adjustEQ(int mode, boolean enable) {
        mEffects.setEqPreset(mode, enable);
    }

    @Override
    public synchronized void adjustEf(int mode, int value) {
        mEffects.setEffectValue(mode, value);
    }

    @Override
    public synchronized void sabineEffectReset() {
        mEffects.reset();
    }

    @Override
    public synchronized void sabineEffectSet(int effectClass, int tag, float value) {
        mEffects.set(effectClass, tag, value);
    }

    @Override
    public synchronized void SabineEffectReset_ex() {
        mEffects.resetAll();
    }

    @Override
    public synchronized void SabineEffectSet_ans(float value) {
        mEffects.setAns(value);
    }

    @Override
    public synchronized void SabineEffectSet_peq_peak(int band, float frequency, float q, float gain) {
        mEffects.setPeak(band, frequency, q, gain);
    }

    @Override
    public synchronized void SabineEffectSet_peq_Shelving(int band, float frequency, float gain) {
        mEffects.setShelving(band, frequency, gain);
    }

    @Override
    public synchronized void SabineEffectSet_peq_fliter(int band, float frequency, int onOff) {
        mEffects.setFilter(band, frequency, onOff);
    }

    @Override
    public synchronized void SabineEffectSet_reverb(int type, float gain) {
        mEffects.setReverbType(type, gain);
    }
}
