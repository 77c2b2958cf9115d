package com.dorviria.pub.implement.input;

import android.media.projection.MediaProjection;
import android.support.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.IScreenInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.momoInterface.input.IScreenInputPipline;

/**
 * Screen capture source; frames only start once startScreenRecord is given a MediaProjection.
 */
public class ScreenInputPipline extends BaseInputPipline implements IScreenInputPipline {

    public ScreenInputPipline(MRRecordParameters parameters, MomoPipeline pipeline) {
        this.mParameters = parameters;
        this.mPipeline = pipeline;
        mScreenInput = MomoPipelineFactory.createScreenInput();
        mSourceInput = mScreenInput;
        mScreenInput.setFps(mParameters.mRenderRate);
        mPipeline.addSourceRenderer(mScreenInput);
        mPipeline.prepare(mScreenInput);
    }


    /**
     * Synchronized with updateScreenOrientation and stopRenderer, so a stop cannot interleave with
     * a start or an orientation change.
     */
    @Override
    public synchronized void startScreenRecord(@NonNull MediaProjection mediaProjection) {
        mScreenInput.startScreenRecord(mParameters, mediaProjection);
        mScreenEnabled = true;
    }

    @Override
    public synchronized void updateScreenOrientation(int orientation, @NonNull MediaProjection mediaProjection) {
        mScreenInput.updateScreenOrientation(orientation, mediaProjection);
    }

    @Override
    public synchronized void stopRenderer() {
        // Must run only once: mScreenInput is used without a null check and then cleared.
        mScreenEnabled = false;
        mPipeline.getRenderByInput(mScreenInput).finishRender();
        mScreenInput.stopScreenRecord();
        mScreenInput = null;
        super.stopRenderer();
    }

    @Override
    public ISourceInput getSourceInput() {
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
    public void changeFps() {
        // Not synchronized; the null check makes these calls no-ops after stop.
        if (mScreenInput != null) {
            mScreenInput.setFps(mParameters.mRenderRate);
        }
    }

    @Override
    public void changeFps(int rate) {
        if (mScreenInput != null) {
            mParameters.mRenderRate = rate;
            mScreenInput.setFps(rate);
        }
    }

    boolean mScreenEnabled = false;
    private IScreenInput mScreenInput;
}
