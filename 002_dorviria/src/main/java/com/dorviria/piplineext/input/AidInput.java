package com.dorviria.piplineext.input;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.immomo.medialog.MediaCfgParams;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.input.SurfaceTextureInput;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.piplinemomoext.input.audio.MusicTrack;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;
import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

/**
 * A media file or stream, played by the ijk player, as a source. The player opens the path at
 * once and plays as soon as it is prepared; its state reaches the callback set with
 * setPlayerStateCallback (on the main thread, an error to open as STATE_ERROR). The picture comes
 * through a SurfaceTexture made on the render thread: while the player plays, each frame pulled
 * (at most fps a second) takes its newest picture. With onlyVideo the sound is not played. With an
 * audio owner (the audio wrapper) the sound of the media is also mixed into the pushed sound, at
 * the volume set, following pause, resume, seek and the audio track chosen.
 */
public class AidInput extends SurfaceTextureInput implements ISourceInput {
    private static final String TAG = "AidInput";

    protected String mPath;
    private final boolean mOnlyVideo;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final IjkConfMediaPlayer mPlayer;
    private volatile OnPlayerStateCallback mCallback;
    private volatile boolean mStopped;

    private float mVolume = 1.0f;
    private boolean mAudioOpen = true;
    private int mAudioTrackIndex;
    private ExtAudioWrapper mAudioOwner;
    private MusicTrack mOwnerTrack;

    public AidInput(Context context, String path, MomoEventHandler.IMomoPostEvent postEvent, int aidType) {
        this(context, path, postEvent, aidType, false);
    }

    public AidInput(Context context, String path, MomoEventHandler.IMomoPostEvent postEvent, int aidType,
                    boolean onlyVideo) {
        this(context, path, postEvent, aidType, onlyVideo, null);
    }

    /**
     * cfgParams: the media configuration the app built; this player takes nothing from it.
     */
    public AidInput(Context context, String path, MomoEventHandler.IMomoPostEvent postEvent, int aidType,
                    boolean onlyVideo, MediaCfgParams cfgParams) {
        mPath = path;
        mOnlyVideo = onlyVideo;
        mPlayer = new IjkConfMediaPlayer(context);
        mPlayer.setOnPlayerStateCallback(new OnPlayerStateCallback() {
            @Override
            public void onPlayerStateChanged(int state, int arg1, int arg2) {
                if (state == STATE_VIDEO_SIZE_CHANGED && arg1 > 0 && arg2 > 0) {
                    setRenderSize(arg1, arg2);
                }
                OnPlayerStateCallback callback = mCallback;
                if (callback != null) {
                    callback.onPlayerStateChanged(state, arg1, arg2);
                }
            }
        });
        if (onlyVideo) {
            mPlayer.openAudioTracks(false);
        }
        try {
            mPlayer.setDataSource(path);
            mPlayer.prepareAsync();
            mPlayer.start();
        } catch (IOException | RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "cannot play " + path + ": " + e);
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnPlayerStateCallback callback = mCallback;
                    if (callback != null && !mStopped) {
                        callback.onPlayerStateChanged(OnPlayerStateCallback.STATE_ERROR, -1, 0);
                    }
                }
            });
        }
        PipelineLog.getInstance().d(TAG, "aid input " + path + " type " + aidType + " onlyVideo " + onlyVideo);
    }

    public void setPlayerStateCallback(OnPlayerStateCallback callback) {
        mCallback = callback;
    }

    /**
     * The PCM format the app asks the sound in (rate, channels, bits per sample). The audio owner
     * mixes the sound at the pushed sound's own format, so the values only go to the log.
     */
    public void setAudioParameters(int sampleRate, int channels, int bits) {
        PipelineLog.getInstance().d(TAG, "audio parameters " + sampleRate + "/" + channels + "/" + bits);
    }

    /**
     * The wrapper that mixes the media's sound into the pushed sound; null stops the mix.
     */
    public synchronized void setAudioOwner(ISurroundMusicExt owner) {
        detachOwnerTrack();
        mAudioOwner = owner instanceof ExtAudioWrapper ? (ExtAudioWrapper) owner : null;
        attachOwnerTrack();
    }

    public synchronized void setVolume(float volume) {
        mVolume = volume;
        mPlayer.setVolume(volume, volume);
        if (mOwnerTrack != null) {
            mOwnerTrack.setVolume(volume);
        }
    }

    public synchronized void pause() {
        mPlayer.pause();
        if (mOwnerTrack != null) {
            mOwnerTrack.setPaused(true);
        }
    }

    public synchronized void resume() {
        mPlayer.start();
        if (mOwnerTrack != null) {
            mOwnerTrack.setPaused(false);
        }
    }

    public synchronized void seek(long msec) {
        mPlayer.seekTo(msec);
        if (mOwnerTrack != null) {
            mOwnerTrack.seek(msec);
        }
    }

    /**
     * Milliseconds; 0 before the player is prepared and after stop.
     */
    public long getCurrentPosition() {
        return mStopped ? 0 : mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mStopped ? 0 : mPlayer.getDuration();
    }

    /**
     * false silences the sound (played and mixed).
     */
    public synchronized void openAudioTracks(boolean open) {
        mAudioOpen = open;
        mPlayer.openAudioTracks(open && !mOnlyVideo);
        detachOwnerTrack();
        attachOwnerTrack();
    }

    /**
     * Plays (and mixes) the index-th audio track of the media.
     */
    public synchronized void setAudioTrackIndex(int index) {
        mAudioTrackIndex = index;
        mPlayer.setAudioTrackIndex(index);
        detachOwnerTrack();
        attachOwnerTrack();
    }

    /**
     * Stops and lets the player go; the input gives no more frames.
     */
    public synchronized void stop() {
        mStopped = true;
        detachOwnerTrack();
        mPlayer.stop();
        mPlayer.release();
        releaseSurface();
    }

    /**
     * Runs on the render thread.
     */
    @Override
    public void onDrawFrame() {
        if (mStopped) {
            return;
        }
        if (!mGate.pass(SystemClock.uptimeMillis())) {
            return;
        }
        boolean newPicture;
        synchronized (this) {
            if (mStopped) {
                return;
            }
            if (mSurfaceTexture == null) {
                makeSurface();
                mPlayer.setSurfaceH(mSurface);
            }
            newPicture = updatePicture();
        }
        if (newPicture || mPlayer.isPlaying()) {
            super.onDrawFrame();
        }
    }

    private void attachOwnerTrack() {
        if (mAudioOwner == null || mOnlyVideo || !mAudioOpen || mStopped) {
            return;
        }
        MusicTrack track = new MusicTrack(mPath, mAudioTrackIndex);
        if (!track.open()) {
            PipelineLog.getInstance().e(TAG, "sound not mixed: " + track.getError());
            return;
        }
        long position = mPlayer.getCurrentPosition();
        if (position > 0) {
            track.seek(position);
        }
        track.setVolume(mVolume);
        track.setPaused(!mPlayer.isPlaying() && position > 0);
        mOwnerTrack = track;
        mAudioOwner.addMixTrack(track);
    }

    private void detachOwnerTrack() {
        if (mOwnerTrack != null) {
            if (mAudioOwner != null) {
                mAudioOwner.removeMixTrack(mOwnerTrack);
            }
            mOwnerTrack.release();
            mOwnerTrack = null;
        }
    }
}
