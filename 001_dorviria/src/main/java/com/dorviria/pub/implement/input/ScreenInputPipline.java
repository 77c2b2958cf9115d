/*
 * Turns screen capture into a pipeline source. The constructor creates the screen input, applies
 * the frame rate, registers it and prepares it. Capture only starts when startScreenRecord
 * receives a MediaProjection. Start, orientation updates, stop and the fps changes are all
 * synchronized on this object, so a stop cannot run in the middle of one of them. stopRenderer
 * finishes the render, stops capture and clears the input.
 */
package com.dorviria.pub.implement.input;

import android.media.projection.MediaProjection;

import androidx.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.IScreenInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.momoInterface.input.IScreenInputPipline;

public class ScreenInputPipline extends BaseInputPipline implements IScreenInputPipline {

    private IScreenInput mScreenInput;
    /**
     * True only between a startScreenRecord that returned normally and the next stopRenderer.
     */
    boolean mScreenEnabled = false;

    public ScreenInputPipline(MRRecordParameters parameters , MomoPipeline pipeline) {

        mParameters = parameters;
        mPipeline = pipeline;
        mScreenInput = MomoPipelineFactory.createScreenInput();

        mSourceInput = mScreenInput;

        mScreenInput.setFps(mParameters.mRenderRate);
        mPipeline.addSourceRenderer(mScreenInput);
        mPipeline.prepare(mScreenInput);
    }

    @Override
    public synchronized void startScreenRecord( @NonNull MediaProjection mediaProjection) {
        mScreenInput.startScreenRecord(mParameters , mediaProjection);
        // Set after the capture call, so the flag stays false if startScreenRecord throws.
        mScreenEnabled = true;
    }

    @Override
    public synchronized void updateScreenOrientation(int orientation , @NonNull MediaProjection mediaProjection) {

        mScreenInput.updateScreenOrientation(orientation,mediaProjection);
    }

    @Override
    public synchronized void stopRenderer() {
        // Cleared before the null check, so the flag ends up false even on a repeated stop.
        mScreenEnabled = false;

        // A second stop returns here and does not call super.stopRenderer again.
        if( mScreenInput == null ) return;

        // The render is found through the input, so the lookup has to happen before mScreenInput
        // is cleared.
        MomoSurfaceRender render = mPipeline.getRenderByInput(mScreenInput);
        render.finishRender();
        mScreenInput.stopScreenRecord();

        mScreenInput = null;

        super.stopRenderer();
    }

    @Override
    public ISourceInput getSourceInput(){
        return mScreenInput;
    }

    /**
     * 检测错误
     */
    @Override
    public int checkError() {
        return 0;
    }

    @Override
    public synchronized void changeFps() {
        // Synchronized with stopRenderer; the null check makes these calls no-ops after stop.
        if (mScreenInput != null){
            mScreenInput.setFps(mParameters.mRenderRate);
        }
    }

    @Override
    public synchronized void changeFps(int fps) {
        if (mScreenInput != null){
            // The shared parameters change only while capture input exists.
            mParameters.mRenderRate = fps;
            mScreenInput.setFps(fps);
        }
    }
}
