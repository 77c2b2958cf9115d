/*
 * Links an audio codec input to a pipeline. Starting makes the input the pipeline's sound source
 * and begins recording. Stopping clears that source and then stops recording.
 */
package com.dorviria.pub.implement.input;

import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pub.momoInterface.input.IAudioInputPipeline;

public class AudioInputPipeline implements IAudioInputPipeline {
    private IAudioCodecInput mAudioCodecInput;
    private MomoPipeline mPipeline;

    public AudioInputPipeline(MomoPipeline pipeline) {
        mPipeline = pipeline;
    }

    @Override
    public void startAudio() {
        // With no input set, start does nothing, not even on the pipeline, so set the input before
        // starting.
        if (mAudioCodecInput != null) {
            if (mPipeline != null) {
                mPipeline.setSourceSound(mAudioCodecInput);
            }
            mAudioCodecInput.startAudioRecord();
        }
    }

    @Override
    public void stopAudio() {
        if (mAudioCodecInput != null) {
            if (mPipeline != null) {
                // The source is cleared before recording stops, the reverse of the start order.
                mPipeline.setSourceSound(null);
            }
            mAudioCodecInput.stopAudioRecord();
        }
    }

    @Override
    public void setAudioCodecInput(IAudioCodecInput input) {
        mAudioCodecInput = input;
    }

    @Override
    public IAudioCodecInput getAudioCodecInput() {
        return mAudioCodecInput;
    }

}
