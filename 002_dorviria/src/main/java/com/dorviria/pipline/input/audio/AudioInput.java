package com.dorviria.pipline.input.audio;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.config.MRRecordParameters;

/**
 * The microphone as the pipeline's sound source, recorded with android.media.AudioRecord.
 */
public class AudioInput implements IAudioCodecInput {

    public interface OnAudioFrameAvailabel {
        SavedFrames onAudioFrameAvailable(SavedFrames frames);
    }

    /**
     * Told what the surround music does; the source is the wrapper that plays it.
     */
    public interface OnSurroundMusicStatusListener {
        void OnSurroundMusicStatus(Object source, int what, int extra);
    }

    public interface OnWiredHeadsetStatusListener {
        void onWiredHeadsetStatus(boolean plugged);
    }

    protected MRRecordParameters mParameters;
    protected MomoEventHandler.IMomoPostEvent mPostEvent;
    private volatile AudioFrameAvailabelCallback mCallback;
    private volatile boolean mIsStart;

    public AudioInput(MRRecordParameters parameters, MomoEventHandler.IMomoPostEvent postEvent) {
        mParameters = parameters;
        mPostEvent = postEvent;
    }

    @Override
    public void startAudioRecord() {
        mIsStart = true;
    }

    @Override
    public void stopAudioRecord() {
        mIsStart = false;
    }

    @Override
    public void setOnFrameAvailabelCallback(AudioFrameAvailabelCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean getIsStart() {
        return mIsStart;
    }
}
