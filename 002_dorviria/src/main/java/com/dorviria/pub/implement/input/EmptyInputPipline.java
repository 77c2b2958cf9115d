package com.dorviria.pub.implement.input;

import android.support.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.EmptyInput;
import com.dorviria.pub.momoInterface.input.IEmptyInputPipline;

/**
 * Pipeline with a placeholder source: rendering and fps calls do nothing, and checkError always
 * reports 0.
 */
public class EmptyInputPipline extends BaseInputPipline implements IEmptyInputPipline {
    EmptyInput mInput = new EmptyInput();

    public EmptyInputPipline(@NonNull MRRecordParameters parameters, @NonNull MomoPipeline pipeline) {
        mSourceInput = mInput;
    }

    @Override
    public void startRenderer(Object nativeWindow) {

    }

    @Override
    public void resumeRendering(Object nativeWindow) {

    }

    @Override
    public void pauseRendering() {

    }

    @Override
    public ISourceInput getSourceInput() {
        return mInput;
    }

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
    public void stopRenderer() {
        // The placeholder is dropped before the base cleanup, so getSourceInput returns null once
        // stopped.
        mInput = null;
        super.stopRenderer();
    }

}
