package com.dorviria.pipline.input;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * A source whose pictures something else draws into a Surface (a virtual display, a player, a
 * decoder). The Surface feeds a SurfaceTexture on an external texture, made on the render thread,
 * which is the source's output texture. Frames go on at most fps a second (mGate).
 */
public abstract class SurfaceTextureInput extends GLTextureOutputRenderer
        implements SurfaceTexture.OnFrameAvailableListener {
    protected final FrameRateGate mGate = new FrameRateGate();
    protected SurfaceTexture mSurfaceTexture;
    protected Surface mSurface;
    private volatile boolean mFrameAvailable;

    public void setFps(int fps) {
        mGate.setFps(fps);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        mFrameAvailable = true;
    }

    /**
     * Makes the texture, the SurfaceTexture and its Surface. Runs on the render thread.
     */
    protected void makeSurface() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        mSurfaceTexture = new SurfaceTexture(ids[0]);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
        if (ids[0] != 0) {
            texture_out = ids[0];
        }
    }

    /**
     * Takes the newest picture into the texture; false when none came since the last one.
     */
    protected boolean updatePicture() {
        if (!mFrameAvailable || mSurfaceTexture == null) {
            return false;
        }
        mFrameAvailable = false;
        mSurfaceTexture.updateTexImage();
        return true;
    }

    protected void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }
}
