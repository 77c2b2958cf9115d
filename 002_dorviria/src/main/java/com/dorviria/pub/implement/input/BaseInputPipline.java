package com.dorviria.pub.implement.input;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pub.momoInterface.input.IInputPipline;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.output.GLTextureInputRenderer;

/**
 * Base of the input pipelines. A subclass sets the pipeline, the parameters and its source input.
 * The output given to startRenderer becomes a target of the render the pipeline keeps for that
 * input (getRenderByInput), so every frame the render draws reaches it; pausing takes it off the
 * render and resuming puts it (or a new one) back. Without a render (the input not prepared, or
 * stopped) these calls only keep the output for later.
 */
public abstract class BaseInputPipline implements IInputPipline {

    protected MomoPipeline mPipeline;
    protected MRRecordParameters mParameters;
    protected ISourceInput mSourceInput;

    private Object mSurface;
    private GLTextureInputRenderer mOutput;
    private MomoSurfaceRender mOutputRender;
    private boolean mIsChangeFixSize = false;

    private MomoSurfaceRender getRender() {
        ISourceInput input = getSourceInput();
        if (mPipeline == null || input == null) {
            return null;
        }
        return mPipeline.getRenderByInput(input);
    }

    private synchronized void attachOutput(GLTextureInputRenderer output) {
        detachOutput();
        mOutput = output;
        MomoSurfaceRender render = getRender();
        if (render == null || render.isFinished()) {
            return;
        }
        if (mIsChangeFixSize && render.getWidth() > 0 && render.getHeight() > 0) {
            // The surface's buffers take the render size, so frames are not scaled into it.
            if (mSurface instanceof SurfaceHolder) {
                ((SurfaceHolder) mSurface).setFixedSize(render.getWidth(), render.getHeight());
            } else if (mSurface instanceof SurfaceTexture) {
                ((SurfaceTexture) mSurface).setDefaultBufferSize(render.getWidth(), render.getHeight());
            }
        }
        render.addTarget(output);
        mOutputRender = render;
    }

    private synchronized void detachOutput() {
        if (mOutputRender != null && mOutput != null) {
            mOutputRender.removeTarget(mOutput);
        }
        mOutputRender = null;
    }

    /**
     * Starts drawing the input's frames to the surface (a Surface, SurfaceTexture or
     * SurfaceHolder): a renderer for it becomes a target of the input's render.
     */
    @Override
    public void startRenderer(Object surface) {
        mSurface = surface;
        attachOutput(new BasicFilter());
    }

    /**
     * Stops drawing to the surface; the input keeps feeding the pipeline and its codecs.
     */
    @Override
    public void pauseRendering() {
        detachOutput();
    }

    /**
     * Draws to the surface again. A different surface (e.g. after the old one was destroyed)
     * replaces the old one.
     */
    @Override
    public void resumeRendering(Object surface) {
        if (surface != null && surface != mSurface) {
            mSurface = surface;
            attachOutput(new BasicFilter());
        } else if (mOutput != null) {
            attachOutput(mOutput);
        }
    }

    /**
     * Like resumeRendering, but a listener that takes textures (GLTextureInputRenderer) gets the
     * render's frames itself instead of a surface.
     */
    @Override
    public void resumeRenderingEx(Object listener) {
        if (listener instanceof GLTextureInputRenderer) {
            attachOutput((GLTextureInputRenderer) listener);
        } else {
            resumeRendering(listener);
        }
    }

    /**
     * Whether the output surface is given a fixed size equal to the render size when rendering
     * starts or resumes.
     */
    @Override
    public void setIsChangeFixSize(boolean isChangeFixSize) {
        mIsChangeFixSize = isChangeFixSize;
    }

    /**
     * Subclasses finish their render and stop their input first, then call this. The output is
     * taken off the render and forgotten, and the base drops its source reference; a subclass's
     * own getSourceInput decides what it returns afterwards.
     */
    @Override
    public void stopRenderer() {
        detachOutput();
        mOutput = null;
        mSurface = null;
        mSourceInput = null;
    }
}
