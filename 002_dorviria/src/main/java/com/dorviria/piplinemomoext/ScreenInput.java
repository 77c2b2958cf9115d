package com.dorviria.piplinemomoext;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import com.dorviria.pipline.MomoInterface.input.IScreenInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.SurfaceTextureInput;
import com.dorviria.pipline.logger.PipelineLog;

/**
 * The screen as a source: a virtual display of the MediaProjection renders into a SurfaceTexture
 * (made on the render thread), at the capture size of the parameters (videoWidth x videoHeight,
 * swapped in landscape). While recording, each frame pulled from it (at most fps a second) takes
 * the newest screen picture, or repeats the last one when the screen has not changed.
 */
public class ScreenInput extends SurfaceTextureInput implements IScreenInput {
    private static final String TAG = "ScreenInput";

    private volatile boolean mRecording;
    private MediaProjection mProjection;
    private int mCaptureWidth;
    private int mCaptureHeight;
    private int mDpi;
    private boolean mDisplayChanged;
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
        releaseSurface();
        mProjection = null;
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
            updatePicture();
        }
        super.onDrawFrame();
    }

    private void makeDisplay() {
        mDisplayChanged = false;
        if (mSurfaceTexture == null) {
            makeSurface();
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
