package com.dorviria.pub.implement.input;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.IImageInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;

/**
 * Still-image source whose input is started in the constructor, so it renders as soon as it is
 * built.
 */
public class ImageInputPipline extends BaseInputPipline implements IImageInputPipline {

    public ImageInputPipline(@NonNull MomoPipeline pipeline, MRRecordParameters parameters, Context context) {
        this.mPipeline = pipeline;
        mParameters = parameters;

        imageInput = MomoPipelineFactory.createImageInput(context);
        mSourceInput = imageInput;

        imageInput.setFps(parameters.mRenderRate);
        mPipeline.addSourceRenderer(imageInput);
        mPipeline.prepare(imageInput);
        imageInput.start();
    }

    @Override
    public void stopRenderer() {
        if (imageInput != null) {
            imageInput.stop();
            // The input is stopped before its renderer is finished. The lookup still needs
            // imageInput, so it comes before the field is cleared.
            mPipeline.getRenderByInput(imageInput).finishRender();
            imageInput = null;
        }
        super.stopRenderer();
    }


    @Override
    public ISourceInput getSourceInput() {
        return imageInput;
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
        if (imageInput != null) {
            // Always forces 1 fps, ignoring and leaving unchanged mParameters.mRenderRate.
            imageInput.setFps(1);
        }
    }

    @Override
    public void changeFps(int rate) {
        if (imageInput != null) {
            mParameters.mRenderRate = rate;
            imageInput.setFps(rate);
        }
    }

    /**
     * The image accessors use imageInput without a null check, so they must only be called before
     * stopRenderer.
     */
    @Override
    public int getImageHeight() {
        return imageInput.getImageHeight();
    }

    @Override
    public int getImageWidth() {
        return imageInput.getImageWidth();
    }

    @Override
    public void setImage(Bitmap bitmap) {
        imageInput.setImage(bitmap);
    }

    @Override
    public void setImage(int resourceId) {
        imageInput.setImage(resourceId);
    }

    @Override
    public void setImage(String images) {
        imageInput.setImage(images);
    }


    IImageInput imageInput;

}
