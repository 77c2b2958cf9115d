/*
 * Extends the base pipeline and the active-log interface with audio monitoring, volume indication,
 * push size changes, an audio frame callback and local audio mute.
 */
package com.dorviria.piplineext;

import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.piplineext.logger.IActiveLog;

public interface MomoPipelineExt extends MomoPipeline,IActiveLog{

    /**
     * Rtc 信息监控消息
     */
    void addMRtcAudioHandler(MRtcAudioHandler handler);
    /**
     * This interface fixes only the signature; each implementation decides what interval and
     * smooth mean and which values they accept.
     */
    void enableAudioVolumeIndication(int interval, int smooth);

    /**
     * 改变推流大小
     * */
    void changeMomoPushSize(MRRecordParameters mRRecordParameters);

    void changeMomoPushSizeEx(MRRecordParameters mRRecordParameters);

    void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback callback);

    /**
     * 静音本地音频
     */
    void muteLocalAudioStream(boolean isMute);

}
