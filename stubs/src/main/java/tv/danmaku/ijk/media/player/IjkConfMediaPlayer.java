package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's ijkplayer build (tv.danmaku.ijk.media.player, not served). It works in
 * one of two ways:
 * <ul>
 * <li>given a path or URL (setDataSource), it plays it with Android's
 * android.media.MediaPlayer: prepareAsync, start, pause, stop, seekTo, position, duration, volume,
 * audio track and the state callbacks come from the framework player;</li>
 * <li>fed a remote user's H.264 stream (_writeVideoExtradata, then writeVideoPacket), it decodes
 * nothing but follows the video size and the pts; each packet taken draws a (blank) picture into
 * the surface given (setSurfaceH / setDisplay), as a decoder would. Until an I-frame comes (at
 * first and again after checkIFrameStart) other packets are dropped, as a decoder must wait for
 * one.</li>
 * </ul>
 * State callbacks (OnPlayerStateCallback) are posted to the main looper through an
 * android.os.Handler; none is delivered after release().
 */
public class IjkConfMediaPlayer {
    private static final int TYPE_IDR = 2;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnPlayerStateCallback mCallback;
    private MediaPlayer mPlayer;
    private Surface mSurface;
    private boolean mPrepared;
    private boolean mStartRequested;
    private boolean mReleased;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;
    private boolean mAudioTracksOpen = true;
    private int mAudioTrackIndex = -1;
    private int mVideoWidth;
    private int mVideoHeight;

    private boolean mHasExtradata;
    private boolean mWaitIFrame = true;
    private boolean mRenderingStarted;
    private long mPacketCount;
    private long mLastPts;

    public IjkConfMediaPlayer(Context context) {
        mContext = context;
    }

    public synchronized void setOnPlayerStateCallback(OnPlayerStateCallback callback) {
        mCallback = callback;
    }

    /** A file path or a network URL; a content:// or android.resource:// URI is opened through the context. */
    public synchronized void setDataSource(String path) throws IOException {
        MediaPlayer player = createPlayer();
        if (mContext != null && path != null
                && (path.startsWith("content://") || path.startsWith("android.resource://"))) {
            player.setDataSource(mContext, Uri.parse(path));
        } else {
            player.setDataSource(path);
        }
    }

    /** Hardware decoding on or off; this stand-in decodes nothing itself, so it changes nothing. */
    public void setMediaCodecEnabled(boolean enabled) {
    }

    public synchronized void setDisplay(Surface surface) {
        setOutputSurface(surface);
    }

    public synchronized void setSurfaceH(Surface surface) {
        setOutputSurface(surface);
    }

    private void setOutputSurface(Surface surface) {
        mSurface = surface;
        if (mPlayer != null && !mReleased) {
            mPlayer.setSurface(surface);
        }
    }

    /**
     * With a data source: the framework player's prepareAsync (STATE_PREPARED follows). With a
     * stream: prepared once its SPS/PPS has been written; without one it throws
     * IllegalStateException, as a player with nothing to play does.
     */
    public synchronized void prepareAsync() {
        if (mReleased) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.prepareAsync();
            return;
        }
        if (!mHasExtradata) {
            throw new IllegalStateException("prepareAsync: no data source and no stream extradata");
        }
        if (!mPrepared) {
            mPrepared = true;
            post(OnPlayerStateCallback.STATE_PREPARED, 0, 0);
        }
        checkRenderingStart();
    }

    /** Starts, or resumes after pause; before the player is prepared it starts once prepared. */
    public synchronized void start() {
        if (mReleased) {
            return;
        }
        mStartRequested = true;
        if (mPlayer != null) {
            if (mPrepared) {
                mPlayer.start();
            }
            return;
        }
        checkRenderingStart();
    }

    public synchronized void pause() {
        mStartRequested = false;
        if (mPlayer != null && mPrepared && !mReleased) {
            mPlayer.pause();
        }
    }

    /** Stops; the player must be prepared again before it can start. */
    public synchronized void stop() {
        mStartRequested = false;
        if (mPlayer != null && !mReleased && mPrepared) {
            mPlayer.stop();
        }
        mPrepared = false;
    }

    public synchronized boolean isPlaying() {
        if (mReleased || !mPrepared) {
            return false;
        }
        if (mPlayer != null) {
            return mPlayer.isPlaying();
        }
        return mStartRequested;
    }

    public synchronized void seekTo(long msec) {
        if (mPlayer != null && mPrepared && !mReleased) {
            mPlayer.seekTo((int) msec);
        }
    }

    /** Position in ms; for a stream the pts of the last packet taken; 0 before prepared. */
    public synchronized long getCurrentPosition() {
        if (mReleased || !mPrepared) {
            return 0;
        }
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        }
        return mLastPts;
    }

    /** Duration in ms; 0 before prepared and for a stream. */
    public synchronized long getDuration() {
        if (mReleased || !mPrepared || mPlayer == null) {
            return 0;
        }
        return mPlayer.getDuration();
    }

    public synchronized void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        applyVolume();
    }

    /** false silences the audio tracks (the volume set is kept for when they are opened again). */
    public synchronized void openAudioTracks(boolean enable) {
        mAudioTracksOpen = enable;
        applyVolume();
    }

    /** Plays the index-th audio track of the source (0 = first); applied once prepared. */
    public synchronized void setAudioTrackIndex(int index) {
        mAudioTrackIndex = index;
        applyAudioTrack();
    }

    /** Stream SPS/PPS and size; the size also comes from the stream's frames via updateScreenRec. */
    public synchronized void _writeVideoExtradata(ByteBuffer data, int len, int width, int height) {
        if (mReleased || data == null) {
            return;
        }
        mHasExtradata = true;
        setVideoSize(width, height);
    }

    public synchronized void updateScreenRec(int width, int height) {
        if (mReleased) {
            return;
        }
        setVideoSize(width, height);
    }

    /** Tells whether the coming packet is an I-frame; an I-frame ends the wait for one. */
    public synchronized void checkIFrame(boolean isIFrame) {
        if (isIFrame) {
            mWaitIFrame = false;
        }
    }

    /** From now on packets are dropped until the next I-frame (used on resume). */
    public synchronized void checkIFrameStart() {
        mWaitIFrame = true;
    }

    /**
     * One access unit of len bytes, type 1 SPS/PPS, 2 IDR, 3 P. Taken, or dropped while an
     * I-frame is awaited.
     */
    public synchronized void writeVideoPacket(long pts, ByteBuffer data, int len, int type) {
        if (mReleased || data == null) {
            return;
        }
        if (type == TYPE_IDR) {
            mWaitIFrame = false;
        }
        if (mWaitIFrame) {
            return;
        }
        mPacketCount++;
        mLastPts = pts;
        if (mPlayer == null && mSurface != null && mSurface.isValid()) {
            // The picture of the packet, drawn into the output: its SurfaceTexture hears a frame.
            mSurface.unlockCanvasAndPost(mSurface.lockCanvas(null));
        }
        checkRenderingStart();
    }

    /** Frees the framework player; afterwards nothing is accepted and no callback is delivered. */
    public synchronized void release() {
        if (mReleased) {
            return;
        }
        mReleased = true;
        mPrepared = false;
        mStartRequested = false;
        mMainHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    private MediaPlayer createPlayer() {
        if (mReleased) {
            throw new IllegalStateException("player released");
        }
        if (mPlayer != null) {
            mPlayer.reset();
            mPrepared = false;
            if (mSurface != null) {
                mPlayer.setSurface(mSurface);
            }
            return mPlayer;
        }
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (IjkConfMediaPlayer.this) {
                    if (mReleased || mp != mPlayer) {
                        return;
                    }
                    mPrepared = true;
                    setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
                    applyVolume();
                    applyAudioTrack();
                    post(OnPlayerStateCallback.STATE_PREPARED, 0, 0);
                    if (mStartRequested) {
                        mp.start();
                    }
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                post(OnPlayerStateCallback.STATE_COMPLETED, 0, 0);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                post(OnPlayerStateCallback.STATE_ERROR, what, extra);
                return true;
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    post(OnPlayerStateCallback.STATE_RENDERING_START, 0, 0);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    post(OnPlayerStateCallback.STATE_BUFFERING_START, 0, 0);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    post(OnPlayerStateCallback.STATE_BUFFERING_END, 0, 0);
                }
                return false;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                post(OnPlayerStateCallback.STATE_SEEK_COMPLETE, 0, 0);
            }
        });
        player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                synchronized (IjkConfMediaPlayer.this) {
                    setVideoSize(width, height);
                }
            }
        });
        if (mSurface != null) {
            player.setSurface(mSurface);
        }
        mPlayer = player;
        return player;
    }

    private void setVideoSize(int width, int height) {
        if (width == mVideoWidth && height == mVideoHeight) {
            return;
        }
        mVideoWidth = width;
        mVideoHeight = height;
        post(OnPlayerStateCallback.STATE_VIDEO_SIZE_CHANGED, width, height);
    }

    private void applyVolume() {
        if (mPlayer != null && !mReleased) {
            if (mAudioTracksOpen) {
                mPlayer.setVolume(mLeftVolume, mRightVolume);
            } else {
                mPlayer.setVolume(0f, 0f);
            }
        }
    }

    private void applyAudioTrack() {
        if (mPlayer == null || mReleased || !mPrepared || mAudioTrackIndex < 0) {
            return;
        }
        MediaPlayer.TrackInfo[] tracks = mPlayer.getTrackInfo();
        int audio = 0;
        for (int i = 0; tracks != null && i < tracks.length; i++) {
            if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                if (audio == mAudioTrackIndex) {
                    mPlayer.selectTrack(i);
                    return;
                }
                audio++;
            }
        }
    }

    /** A stream's first frame is out once it is prepared, started and has a packet. */
    private void checkRenderingStart() {
        if (mPlayer == null && !mRenderingStarted && mPrepared && mStartRequested && mPacketCount > 0) {
            mRenderingStarted = true;
            post(OnPlayerStateCallback.STATE_RENDERING_START, 0, 0);
        }
    }

    private void post(final int state, final int arg1, final int arg2) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnPlayerStateCallback callback;
                synchronized (IjkConfMediaPlayer.this) {
                    if (mReleased) {
                        return;
                    }
                    callback = mCallback;
                }
                if (callback != null) {
                    callback.onPlayerStateChanged(state, arg1, arg2);
                }
            }
        });
    }
}
