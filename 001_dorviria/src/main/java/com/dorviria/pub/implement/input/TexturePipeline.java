/*
 * Wraps a TextureInput supplied by the caller as a pipeline source and tags it with a uid. The
 * constructor sets the input's frame rate, registers it, prepares it and starts it. The overtime
 * value and the over-time listener are passed to the input. stopRenderer finishes the input's
 * render if one is found, runs the base stop and then stops the input. It keeps mInput, so
 * getSourceInput still returns the input afterwards. Both fps methods are empty.
 */
package com.dorviria.pub.implement.input;

import androidx.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.pub.momoInterface.input.ITexturePipeline;

public class TexturePipeline extends BaseInputPipline implements ITexturePipeline {

    TextureInput mInput = null;
    TextureInput.OnFrameAvailableOverTimeListener mOverTimeListener;

    /**
     * Only stored and returned through setUid and getUid; nothing else here reads it.
     */
    long mUid = 0;

    public TexturePipeline(@NonNull MomoPipeline momoPipeline, MRRecordParameters parameters, TextureInput textureInput , long uid) {
        mPipeline = momoPipeline;
        mInput = textureInput;
        mUid = uid;
        mInput.setFps(parameters.mRenderRate);
        mPipeline.addSourceRenderer(mInput);
        mPipeline.prepare(mInput);
        mInput.start();
    }

    @Override
    public void  setOverTime(long overtime){
        if (mInput!=null){
            mInput.setOverTime(overtime);
        }
    }

    @Override
    public void setOnFrameAvailableOverTimeListener(TextureInput.OnFrameAvailableOverTimeListener listener){
        // The listener is stored even if there is no input.
        mOverTimeListener = listener;
        if ( mInput != null ){
            mInput.setOnFrameAvailableOverTimeListener(mOverTimeListener);
        }
    }

    @Override
    public ISourceInput getSourceInput(){
        return mInput;
    }
    @Override
    public void stopRenderer(){

        // The render is only looked up when both the pipeline and the input exist, and
        // finishRender is skipped if no render is found.
        MomoSurfaceRender surfaceRender = null;
        if (null != mPipeline && null != getSourceInput()) {
            surfaceRender = mPipeline.getRenderByInput(getSourceInput());
        }

        if (null != surfaceRender){
            surfaceRender.finishRender();
        }

        super.stopRenderer();

        // The input is stopped after the base stop and is not cleared, so calling stopRenderer
        // again runs the same sequence again on the same input.
        if ( mInput != null ) {
            mInput.stop();
        }
    }

    /**
     * 检测错误
     */
    @Override
    public int checkError() {
        return 0;
    }

    /**
     * The frame rate stays at the value set in the constructor.
     */
    @Override
    public void changeFps() {
    }

    @Override
    public void changeFps(int fps) {
    }

    @Override
    public void setUid(long uid) {
        mUid = uid;
    }

    @Override
    public long getUid() {
        return mUid;
    }
}
