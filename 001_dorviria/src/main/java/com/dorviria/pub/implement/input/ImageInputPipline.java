/*
 * Feeds a still image into the pipeline as a source. The constructor creates an image input, sets
 * its frame rate from the parameters, registers it as a source renderer, prepares it and starts it
 * at once. The image setters and size getters pass straight through to that input. stopRenderer
 * stops the input, finishes its render and clears the reference, after which the fps methods do
 * nothing.
 */
package com.dorviria.pub.implement.input;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.IImageInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplinemomoext.MomoPipelineFactory;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;

public class ImageInputPipline extends BaseInputPipline implements IImageInputPipline  {

    IImageInput imageInput;

    public ImageInputPipline(@NonNull MomoPipeline momoPipeline, MRRecordParameters parameters, Context context) {
        mPipeline = momoPipeline;
        mParameters = parameters;

        imageInput = MomoPipelineFactory.createImageInput(context);
        mSourceInput = imageInput;
        imageInput.setFps(parameters.mRenderRate);
        mPipeline.addSourceRenderer(imageInput);
        mPipeline.prepare(imageInput);
        imageInput.start();
    }

    @Override
    public ISourceInput getSourceInput(){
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
        if (imageInput != null){
            // Sets a fixed rate of 1 and does not read mParameters.mRenderRate, unlike
            // changeFps(int), which uses the value it is given.
            imageInput.setFps(1);
        }
    }

    @Override
    public void changeFps(int fps) {
        if (imageInput != null){
            mParameters.mRenderRate = fps;
            imageInput.setFps(fps);
        }
    }

    @Override
    public void stopRenderer(){

        if ( imageInput != null ) {
            imageInput.stop();
            // The input is stopped first and its render finished second. The render lookup still
            // needs imageInput, so the field is cleared last.
            mPipeline.getRenderByInput(imageInput).finishRender();
            imageInput = null;
        }

        super.stopRenderer();
    }

    /**
     * 获取图片高度
     * @return 图片高度
     */
    @Override
    public int getImageHeight() {
        // Only valid before stopRenderer, which sets imageInput to null.
        return imageInput.getImageHeight();
    }

    /**
     * 获取图片宽度
     * @return 图片宽度
     */
    @Override
    public int getImageWidth() {
        return imageInput.getImageWidth();
    }

    /**
     * 设置输入图片
     * @param bitmap 图片bitmap
     */
    @Override
    public void setImage(final Bitmap bitmap) {
        // Like the other setters, this needs the input that exists until stopRenderer runs.
        imageInput.setImage(bitmap);
    }

    /**
     * 设置图片
     * @param resID 图片id
     */
    @Override
    public void setImage(final int resID){
        imageInput.setImage(resID);
    }

    @Override
    public void setImage(final String path){
        imageInput.setImage(path);
    }
}
