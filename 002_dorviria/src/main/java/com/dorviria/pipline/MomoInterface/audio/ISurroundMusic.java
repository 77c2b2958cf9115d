package com.dorviria.pipline.MomoInterface.audio;

import com.dorviria.pipline.input.audio.AudioInput;

/**
 * Surround-music side of a pusher or of the audio wrapper: its status, headset and frame
 * listeners and the level of the music against the voice.
 */
public interface ISurroundMusic {

    /**
     * Told where a local recording file stands.
     */
    interface RecordFileListener {
    }

    void setOnSurroundMusicStatusListener(AudioInput.OnSurroundMusicStatusListener listener);

    void setOnWiredHeadsetStatusListener(AudioInput.OnWiredHeadsetStatusListener listener);

    void setOnFrameAvailabelCallback(AudioInput.OnAudioFrameAvailabel callback);

    void setSlaveAudioLevel(float level);
}
