package com.dorviria.pub.implement.input;

import android.support.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.pub.momoInterface.input.ITexturePipeline;

/**
 * Wraps a caller-supplied TextureInput tagged with a uid. getSourceInput returns mInput directly.
 */
public class TexturePipeline extends BaseInputPipline implements ITexturePipeline {

    public TexturePipeline(@NonNull MomoPipeline pipeline, MRRecordParameters paramters, TextureInput textureInput, long uid) {
        this.mPipeline = pipeline;
        this.mInput = textureInput;
        this.mUid = uid;
        // The parameters are read only for the initial fps and are not stored; both changeFps
        // overloads do nothing.
        mInput.setFps(paramters.mRenderRate);
        mPipeline.addSourceRenderer(mInput);
        mPipeline.prepare(mInput);
        mInput.start();
    }

    @Override
    public void setOverTime(long overtime) {
        if (mInput != null) {
            mInput.setOverTime(overtime);
        }
    }

    @Override
    public void setOnFrameAvailableOverTimeListener(TextureInput.OnFrameAvailableOverTimeListener onFrameAvailableOverTimeListener) {
        // The listener is stored in a field as well as forwarded to the input.
        mOverTimeListener = onFrameAvailableOverTimeListener;
        if (mInput != null) {
            mInput.setOnFrameAvailableOverTimeListener(mOverTimeListener);
        }
    }

    @Override
    public ISourceInput getSourceInput() {
        return mInput;
    }

    @Override
    public void stopRenderer() {
        MomoSurfaceRender textureRenderer = null;
        // The renderer lookup tolerates a null pipeline or input.
        if (null != mPipeline && getSourceInput() != null) {
            textureRenderer = mPipeline.getRenderByInput(getSourceInput());
        }
        if (null != textureRenderer) {
            textureRenderer.finishRender();
        }
        // Base cleanup runs before the input is stopped, and mInput is kept, so getSourceInput
        // still returns it after stop.
        super.stopRenderer();
        if (mInput != null) {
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

    @Override
    public void changeFps() {

    }

    @Override
    public void changeFps(int rate) {

    }

    @Override
    public void setUid(long uid) {
        mUid = uid;
    }

    @Override
    public long getUid() {
        return mUid;
    }

    long mUid = 0;
    TextureInput mInput;
    TextureInput.OnFrameAvailableOverTimeListener mOverTimeListener;
}
