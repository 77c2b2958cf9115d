package com.dorviria.pub.implement.input;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pub.momoInterface.input.IInputPipline;

/**
 * Base of the input pipelines. A subclass sets the pipeline, the parameters and its source input;
 * the render calls here act on the render the pipeline keeps for that input (getRenderByInput),
 * which draws the input's frames to an output surface. Before the input is prepared and after
 * stopRenderer there is no render, and these calls do nothing.
 */
public abstract class BaseInputPipline implements IInputPipline {

    protected MomoPipeline mPipeline;
    protected MRRecordParameters mParameters;
    protected ISourceInput mSourceInput;

    /**
     * The render the pipeline keeps for this input's source, or null.
     */
    private MomoSurfaceRender getRender() {
        ISourceInput input = getSourceInput();
        if (mPipeline == null || input == null) {
            return null;
        }
        return mPipeline.getRenderByInput(input);
    }

    /**
     * Starts drawing the input's frames to the surface (a Surface, SurfaceTexture or
     * SurfaceHolder).
     */
    @Override
    public void startRenderer(Object surface) {
        MomoSurfaceRender render = getRender();
        if (render != null) {
            render.startRenderer(surface);
        }
    }

    /**
     * Stops drawing to the surface; the input keeps feeding the pipeline and its codecs.
     */
    @Override
    public void pauseRendering() {
        MomoSurfaceRender render = getRender();
        if (render != null) {
            render.pauseRendering();
        }
    }

    /**
     * Draws to the surface again, which may be a new one (e.g. after the old one was destroyed).
     */
    @Override
    public void resumeRendering(Object surface) {
        MomoSurfaceRender render = getRender();
        if (render != null) {
            render.resumeRendering(surface);
        }
    }

    /**
     * Like resumeRendering; the Ex form hands the render the object it draws through as given
     * (e.g. a SurfaceTexture listener's texture).
     */
    @Override
    public void resumeRenderingEx(Object listener) {
        MomoSurfaceRender render = getRender();
        if (render != null) {
            render.resumeRenderingEx(listener);
        }
    }

    /**
     * Whether the output surface is given a fixed size equal to the render size.
     */
    @Override
    public void setIsChangeFixSize(boolean isChangeFiexSize) {
        MomoSurfaceRender render = getRender();
        if (render != null) {
            render.setIsChangeFixSize(isChangeFiexSize);
        }
    }

    /**
     * Subclasses finish their render and stop their input first, then call this. The base drops
     * its source reference; a subclass's own getSourceInput decides what it returns afterwards.
     */
    @Override
    public void stopRenderer() {
        mSourceInput = null;
    }
}
