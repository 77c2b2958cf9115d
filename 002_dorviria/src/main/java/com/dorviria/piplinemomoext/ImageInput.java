/*
 * Each setImage call ends in the Bitmap overload, which stores the bitmap, marks it new and takes
 * its size as the render size; a path or resource is decoded first. On the render thread
 * onDrawFrame uploads a marked bitmap into one texture, reused for every later image, and then
 * passes the frame on. start and stop only flip the flag that lets frames out; the bitmap and
 * texture stay for a later start.
 */
package com.dorviria.piplinemomoext;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;

import com.dorviria.pipline.MomoInterface.input.IImageInput;
import com.dorviria.pipline.input.FrameRateGate;
import com.dorviria.pipline.logger.PipelineLog;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * A still image as a source: once started, each frame pulled from it (at most fps a second) is
 * the image, uploaded to a GL texture on the render thread when it was set or changed. Its size is
 * the image's.
 */
public class ImageInput extends GLTextureOutputRenderer implements IImageInput {
    private static final String TAG = "ImageInput";

    private final Context mContext;
    /**
     * Volatile so the render thread can read the newest bitmap outside the lock.
     */
    private volatile Bitmap mBitmap;
    /**
     * Set on every setImage, even a null one, and cleared only after an upload.
     */
    private volatile boolean mNewImage;
    private volatile boolean mStarted;
    private final FrameRateGate mGate = new FrameRateGate();
    /**
     * Touched only on the render thread; 0 until the first upload.
     */
    private int mTexture;

    public ImageInput(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void setImage(Bitmap bitmap) {
        mBitmap = bitmap;
        mNewImage = true;
        // A null bitmap keeps the old render size, and onDrawFrame then gives no frames.
        if (bitmap != null) {
            setRenderSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

    @Override
    public void setImage(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A failed decode still goes on with null, so it clears the image shown.
        if (bitmap == null) {
            PipelineLog.getInstance().e(TAG, "image not decoded: " + path);
        }
        setImage(bitmap);
    }

    @Override
    public void setImage(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
        if (bitmap == null) {
            PipelineLog.getInstance().e(TAG, "image not decoded: resource " + resId);
        }
        setImage(bitmap);
    }

    @Override
    public int getImageWidth() {
        Bitmap bitmap = mBitmap;
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    @Override
    public int getImageHeight() {
        Bitmap bitmap = mBitmap;
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    public void setFps(int fps) {
        mGate.setFps(fps);
    }

    @Override
    public void start() {
        mStarted = true;
    }

    @Override
    public void stop() {
        mStarted = false;
    }

    /**
     * Runs on the render thread.
     */
    @Override
    public void onDrawFrame() {
        Bitmap bitmap = mBitmap;
        // Returning here, before the gate, means a frame slot is only spent when there is an image
        // to give.
        if (!mStarted || bitmap == null) {
            return;
        }
        if (!mGate.pass(SystemClock.uptimeMillis())) {
            return;
        }
        synchronized (this) {
            // A recycled bitmap is not uploaded and mNewImage stays set, so each frame tries again
            // until setImage gives another bitmap.
            if (mNewImage && !bitmap.isRecycled()) {
                if (mTexture == 0) {
                    int[] ids = new int[1];
                    GLES20.glGenTextures(1, ids, 0);
                    mTexture = ids[0];
                }
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
                // Linear filtering without mipmaps and clamped edges are what GLES 2.0 accepts for
                // textures whose sides are not powers of two.
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
                // texture_out is only pointed at a texture that glGenTextures actually named.
                if (mTexture != 0) {
                    texture_out = mTexture;
                }
                mNewImage = false;
            }
        }
        // Runs on every frame that passed the gate, new upload or not, so the last image keeps
        // repeating.
        super.onDrawFrame();
    }
}
