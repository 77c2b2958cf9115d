package com.dorviria.pub.implement.input;

import android.content.Context;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.input.AidInput;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.momoInterface.input.IIjkInputPipline;

import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

/**
 * Wraps an AidInput built from parameters.mPlayUrlExt. Once stopRenderer clears the input, control
 * calls are ignored and position and duration read 0.
 */
public class IjkInputPipline extends BaseInputPipline implements IIjkInputPipline {

    public IjkInputPipline(MRRecordParameters parameters, MomoPipeline pipeline, Context context, int dataType) {
        this.mParameters = parameters;
        this.mPipeline = pipeline;
        // The input gets its fps from parameters.mRenderRate and is registered and prepared on the
        // pipeline as soon as it is created.
        mInput = MomoPipelineExtFactory.createAidInput(context, parameters.mPlayUrlExt, mPipeline.getPostEvent(), dataType);
        mSourceInput = mInput;
        mInput.setFps(parameters.mRenderRate);
        mPipeline.addSourceRenderer(mInput);
        mPipeline.prepare(mInput);
        if (mCallback != null) {
            mInput.setPlayerStateCallback(mCallback);
        }
    }

    /**
     * Same setup as the other constructor, with onlyVideo passed on to the factory.
     */
    public IjkInputPipline(MRRecordParameters parameters, MomoPipeline pipeline, Context context, int dataType, boolean onlyVideo) {
        this.mParameters = parameters;
        this.mPipeline = pipeline;
        mInput = MomoPipelineExtFactory.createAidInput(context, parameters.mPlayUrlExt, mPipeline.getPostEvent(), dataType, onlyVideo);
        mSourceInput = mInput;
        mInput.setFps(parameters.mRenderRate);
        mPipeline.addSourceRenderer(mInput);
        mPipeline.prepare(mInput);
        if (mCallback != null) {
            mInput.setPlayerStateCallback(mCallback);
        }
    }


    @Override
    public void setAudioParameters(int resample_rates, int resample_chnl, int resample_chnl_layout) {
        if (mInput != null) {
            mInput.setAudioParameters(resample_rates, resample_chnl, resample_chnl_layout);
        }
    }

    @Override
    public void setAudioOwner(ISurroundMusicExt AudioWrap) {
        if (mInput != null) {
            mInput.setAudioOwner(AudioWrap);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mInput != null) {
            mInput.setVolume(volume);
        }
    }

    @Override
    public void setPlayerStateCallback(OnPlayerStateCallback onPlayerStateCallback) {
        // The callback is kept in a field as well as forwarded, and stopRenderer clears it
        // together with the input.
        mCallback = onPlayerStateCallback;
        if (mInput != null) {
            mInput.setPlayerStateCallback(mCallback);
        }
    }

    @Override
    public void pause() {
        if (mInput != null) {
            mInput.pause();
        }
    }

    @Override
    public void resume() {
        if (mInput != null) {
            mInput.resume();
        }
    }

    @Override
    public void seek(long seekTime) {
        if (mInput != null) {
            mInput.seek(seekTime);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (mInput != null) {
            return mInput.getCurrentPosition();
        } else {
            return 0;
        }
    }

    @Override
    public long getDuration() {
        if (mInput != null) {
            return mInput.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public void stopRenderer() {
        if (mInput != null) {
            // The renderer must be looked up while mInput is still set. It is finished before the
            // input itself is stopped.
            mPipeline.getRenderByInput(mInput).finishRender();
            mInput.stop();
            mCallback = null;
            mInput = null;
        }
        // Base cleanup runs even when the input was already released, so a repeated call only
        // repeats the base step.
        super.stopRenderer();
    }

    @Override
    public ISourceInput getSourceInput() {
        return mInput;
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
        if (mInput != null) {
            // Reapplies the stored rate without changing it.
            mInput.setFps(mParameters.mRenderRate);
        }
    }

    @Override
    public void changeFps(int rate) {
        if (mInput != null) {
            // The rate is written into the shared parameters so that a later changeFps() keeps it.
            // Nothing is recorded once the input is gone.
            mParameters.mRenderRate = rate;
            mInput.setFps(rate);
        }
    }


    @Override
    public void openAudioTracks(boolean state) {
        if (mInput != null) {
            this.mInput.openAudioTracks(state);
        }
    }

    @Override
    public void setAudioTrackIndex(int index) {
        if (mInput != null) {
            this.mInput.setAudioTrackIndex(index);
        }
    }

    OnPlayerStateCallback mCallback;
    AidInput mInput;
}
