/*
 * Declares an audio input stage that holds a replaceable IAudioCodecInput and exposes start and
 * stop calls.
 */
package com.dorviria.pub.momoInterface.input;

import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;

public interface IAudioInputPipeline {

    void setAudioCodecInput(IAudioCodecInput input);

    IAudioCodecInput getAudioCodecInput();

    void startAudio();

    void stopAudio();

}
