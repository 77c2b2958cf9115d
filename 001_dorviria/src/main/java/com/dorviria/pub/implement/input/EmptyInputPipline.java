/*
 * Input pipeline whose source is an EmptyInput. Its render calls and fps changes do nothing, and
 * checkError reports 0.
 */
package com.dorviria.pub.implement.input;

import androidx.annotation.NonNull;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.EmptyInput;
import com.dorviria.pub.momoInterface.input.IEmptyInputPipline;

public class EmptyInputPipline extends BaseInputPipline implements IEmptyInputPipline {
	EmptyInput mInput = new EmptyInput();

	public void pauseRendering() {

	}

	public void resumeRendering(Object window) {

	}

	public void startRenderer(Object window) {

	}

	/**
	 * Drops the EmptyInput before the base cleanup, so getSourceInput returns null afterwards.
	 */
	@Override
	public void stopRenderer() {
		mInput = null;
		super.stopRenderer();
	}

	/**
	 * The field initializer has already created mInput, which becomes mSourceInput here.
	 */
	public EmptyInputPipline(@NonNull MRRecordParameters parameters, @NonNull MomoPipeline momoPipeline) {
        mSourceInput = mInput;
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
	public void changeFps(int fps) {

	}

}
