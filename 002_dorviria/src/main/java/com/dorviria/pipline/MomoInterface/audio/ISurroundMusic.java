package com.dorviria.pipline.MomoInterface.audio;

import com.dorviria.pipline.input.audio.AudioInput;

/**
 * Surround-music side of a pusher or of the audio wrapper: its status, headset and frame
 * listeners and the level of the music against the voice.
 */
public interface ISurroundMusic {

    /**
     * Told where a local recording file stands: once its files are closed, or when a recording or
     * a captured camera picture can't be written (error, and the path it concerns).
     */
    interface RecordFileListener {
        /** The file can't be opened for writing. */
        int ERROR_OPEN = -1;
        /** The encoders of the recording can't start. */
        int ERROR_ENCODER = -2;
        /** Writing failed while recording. */
        int ERROR_WRITE = -3;
        /** There is no camera picture to capture. */
        int ERROR_NO_PICTURE = -4;

        void onRecordFileFinished(String encodePath, String decodePath);

        void onRecordFileError(String path, int error);
    }

    void setOnSurroundMusicStatusListener(AudioInput.OnSurroundMusicStatusListener listener);

    void setOnWiredHeadsetStatusListener(AudioInput.OnWiredHeadsetStatusListener listener);

    void setOnFrameAvailabelCallback(AudioInput.OnAudioFrameAvailabel callback);

    void setSlaveAudioLevel(float level);
}
