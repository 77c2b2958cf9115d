package com.dorviria.piplineext.input;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.input.FrameRateGate;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

/**
 * A remote link-mic user's video as a source. Once started it makes (on the render thread) a
 * SurfaceTexture and hands its Surface to what decodes the user's video: the ijk player of the
 * user (setSurfaceH) or the link-mic glue (setVideoSurface under the uid). Each picture the
 * decoder draws is handed on with the next frame pulled (at most fps a second); no picture, no
 * frame. When no picture has come for longer than the over time, the over-time listener hears it
 * once (on the main thread), until pictures come again.
 */
public class TextureInput extends GLTextureOutputRenderer implements ISourceInput,
        SurfaceTexture.OnFrameAvailableListener {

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
    private final FrameRateGate mGate = new FrameRateGate();
    private volatile boolean mStarted;
    private volatile boolean mFrameAvailable;
    private long mLastPicture;
    private boolean mOverTimeTold;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private int mTexture;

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

    public void setFps(int fps) {
        mGate.setFps(fps);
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
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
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
            if (mFrameAvailable) {
                mFrameAvailable = false;
                mSurfaceTexture.updateTexImage();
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

    private void makeSurface() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTexture = ids[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        mSurfaceTexture = new SurfaceTexture(mTexture);
        mSurfaceTexture.setDefaultBufferSize(getWidth(), getHeight());
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        if (mTexture != 0) {
            texture_out = mTexture;
        }
        if (mPlayer != null) {
            mPlayer.setSurfaceH(mSurface);
        } else if (mCongressUtil != null) {
            mCongressUtil.setVideoSurface((int) mUid, mSurface);
        }
    }
}
