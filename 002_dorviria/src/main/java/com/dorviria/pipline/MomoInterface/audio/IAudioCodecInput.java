package com.dorviria.pipline.MomoInterface.audio;

import com.immomo.baseutil.SavedFrames;

/**
 * A sound source: once started, every captured frame goes to its callback.
 */
public interface IAudioCodecInput {

    interface AudioFrameAvailabelCallback {
        /**
         * Returns the frame, possibly processed, that goes on.
         */
        SavedFrames onAudioFrameAvailable(SavedFrames frames);
    }

    /**
     * 开始接收音频数据
     */
    void startAudioRecord();

    /**
     * 停止接收音频数据
     */
    void stopAudioRecord();

    /**
     * 注册一个监听
     */
    void setOnFrameAvailabelCallback(AudioFrameAvailabelCallback callback);

    boolean getIsStart();
}
