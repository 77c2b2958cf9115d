package com.dorviria.piplinemomoext;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.Surface;

import com.dorviria.pipline.MomoInterface.input.IScreenInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.FrameRateGate;
import com.dorviria.pipline.logger.PipelineLog;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * The screen as a source: a virtual display of the MediaProjection renders into a SurfaceTexture
 * (made on the render thread), at the capture size of the parameters (videoWidth x videoHeight,
 * swapped in landscape). While recording, each frame pulled from it (at most fps a second) takes
 * the newest screen picture, or repeats the last one when the screen has not changed.
 */
public class ScreenInput extends GLTextureOutputRenderer implements IScreenInput,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "ScreenInput";

    private final FrameRateGate mGate = new FrameRateGate();
    private volatile boolean mRecording;
    private volatile boolean mFrameAvailable;
    private MediaProjection mProjection;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private int mDpi;
    private boolean mDisplayChanged;
    private int mTexture;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private VirtualDisplay mDisplay;

    @Override
    public synchronized void startScreenRecord(MRRecordParameters parameters, MediaProjection mediaProjection) {
        mProjection = mediaProjection;
        int shorter = Math.min(parameters.videoWidth, parameters.videoHeight);
        int longer = Math.max(parameters.videoWidth, parameters.videoHeight);
        boolean landscape = Resources.getSystem().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        mCaptureWidth = landscape ? longer : shorter;
        mCaptureHeight = landscape ? shorter : longer;
        mDpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        mDisplayChanged = true;
        mRecording = true;
        setRenderSize(mCaptureWidth, mCaptureHeight);
    }

    /**
     * orientation: a Configuration.ORIENTATION_* value; the capture size turns with it.
     */
    @Override
    public synchronized void updateScreenOrientation(int orientation, MediaProjection mediaProjection) {
        int shorter = Math.min(mCaptureWidth, mCaptureHeight);
        int longer = Math.max(mCaptureWidth, mCaptureHeight);
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        mCaptureWidth = landscape ? longer : shorter;
        mCaptureHeight = landscape ? shorter : longer;
        if (mediaProjection != null && mediaProjection != mProjection) {
            // A new projection gets a display of its own.
            if (mDisplay != null) {
                mDisplay.release();
                mDisplay = null;
            }
            mProjection = mediaProjection;
        }
        mDisplayChanged = true;
        setRenderSize(mCaptureWidth, mCaptureHeight);
    }

    @Override
    public synchronized void stopScreenRecord() {
        mRecording = false;
        if (mDisplay != null) {
            mDisplay.release();
            mDisplay = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        mProjection = null;
    }

    @Override
    public void setFps(int fps) {
        mGate.setFps(fps);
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
        if (!mRecording) {
            return;
        }
        if (!mGate.pass(SystemClock.uptimeMillis())) {
            return;
        }
        synchronized (this) {
            if (!mRecording) {
                return;
            }
            if (mDisplayChanged) {
                makeDisplay();
            }
            if (mFrameAvailable && mSurfaceTexture != null) {
                mFrameAvailable = false;
                mSurfaceTexture.updateTexImage();
            }
        }
        super.onDrawFrame();
    }

    private void makeDisplay() {
        mDisplayChanged = false;
        if (mSurfaceTexture == null) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            mTexture = ids[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            mSurfaceTexture = new SurfaceTexture(mTexture);
            mSurfaceTexture.setOnFrameAvailableListener(this);
            mSurface = new Surface(mSurfaceTexture);
            if (mTexture != 0) {
                texture_out = mTexture;
            }
        }
        mSurfaceTexture.setDefaultBufferSize(mCaptureWidth, mCaptureHeight);
        if (mDisplay != null) {
            mDisplay.resize(mCaptureWidth, mCaptureHeight, mDpi);
        } else if (mProjection != null) {
            mDisplay = mProjection.createVirtualDisplay(TAG, mCaptureWidth, mCaptureHeight, mDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mSurface, null, null);
            if (mDisplay == null) {
                PipelineLog.getInstance().e(TAG, "no virtual display for the screen");
            }
        }
    }
}
