package com.dorviria.piplineext.input;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.input.SurfaceTextureInput;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

/**
 * A remote link-mic user's video as a source. Once started it makes (on the render thread) a
 * SurfaceTexture and hands its Surface to what decodes the user's video: the ijk player of the
 * user (setSurfaceH) or the link-mic glue (setVideoSurface under the uid). Each picture the
 * decoder draws is handed on with the next frame pulled (at most fps a second); no picture, no
 * frame. When no picture has come for longer than the over time, the over-time listener hears it
 * once (on the main thread), until pictures come again.
 */
public class TextureInput extends SurfaceTextureInput implements ISourceInput {

    /**
     * Told when no picture came for longer than the over time.
     */
    public interface OnFrameAvailableOverTimeListener {
        /**
         * elapsed: milliseconds since the last picture (or since the start).
         */
        void onFrameAvailableOverTime(long uid, long elapsed);
    }

    protected long mUid;
    private final IjkConfMediaPlayer mPlayer;
    private final CongressUtil mCongressUtil;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile OnFrameAvailableOverTimeListener mOverTimeListener;
    private volatile long mOverTime;
    private volatile boolean mStarted;
    private long mLastPicture;
    private boolean mOverTimeTold;

    public TextureInput(long uid, int width, int height, IjkConfMediaPlayer player) {
        mUid = uid;
        mPlayer = player;
        mCongressUtil = null;
        setRenderSize(width, height);
    }

    public TextureInput(long uid, int width, int height, CongressUtil congressUtil) {
        mUid = uid;
        mPlayer = null;
        mCongressUtil = congressUtil;
        setRenderSize(width, height);
    }

    /**
     * Milliseconds without a picture before the over-time listener is told; 0 never tells it.
     */
    public void setOverTime(long overTime) {
        mOverTime = overTime;
    }

    public void setOnFrameAvailableOverTimeListener(OnFrameAvailableOverTimeListener listener) {
        mOverTimeListener = listener;
    }

    public synchronized void start() {
        mStarted = true;
        mLastPicture = SystemClock.uptimeMillis();
        mOverTimeTold = false;
    }

    /**
     * Takes the surface back from the decoder and lets it go.
     */
    public synchronized void stop() {
        mStarted = false;
        if (mSurface != null) {
            if (mPlayer != null) {
                mPlayer.setSurfaceH(null);
            } else if (mCongressUtil != null) {
                mCongressUtil.setVideoSurface((int) mUid, null);
            }
        }
        releaseSurface();
    }

    /**
     * Runs on the render thread.
     */
    @Override
    public void onDrawFrame() {
        if (!mStarted) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (!mGate.pass(now)) {
            return;
        }
        boolean picture = false;
        synchronized (this) {
            if (!mStarted) {
                return;
            }
            if (mSurfaceTexture == null) {
                makeSurface();
            }
            if (updatePicture()) {
                mLastPicture = now;
                mOverTimeTold = false;
                picture = true;
            } else if (mOverTime > 0 && !mOverTimeTold && now - mLastPicture > mOverTime) {
                mOverTimeTold = true;
                tellOverTime(now - mLastPicture);
            }
        }
        if (picture) {
            super.onDrawFrame();
        }
    }

    private void tellOverTime(final long elapsed) {
        final OnFrameAvailableOverTimeListener listener = mOverTimeListener;
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFrameAvailableOverTime(mUid, elapsed);
            }
        });
    }

    @Override
    protected void makeSurface() {
        super.makeSurface();
        mSurfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
        if (mPlayer != null) {
            mPlayer.setSurfaceH(mSurface);
        } else if (mCongressUtil != null) {
            mCongressUtil.setVideoSurface((int) mUid, mSurface);
        }
    }
}
