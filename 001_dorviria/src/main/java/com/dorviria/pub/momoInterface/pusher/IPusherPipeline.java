/*
 * Declares the base pusher pipeline contract that ILinkMicPusherPipeline builds on. It covers
 * starting, stopping and releasing a push, the push state as a MomoCodec.MomoCodecState, SEI
 * strings, reconnect settings, mute switches for local and remote streams, and local file
 * recording. It extends ISurroundMusic, and its recording listener setter takes an
 * ISurroundMusic.RecordFileListener. startRecordWithNotJoinRoom and stopRecordWithNotLeaveRoom are
 * declared alongside JoinRoom and LeaveRoom, which take a room string and an int role.
 */
package com.dorviria.pub.momoInterface.pusher;

import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.dorviria.pipline.MomoInterface.IReconnectFilter;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;

public interface IPusherPipeline extends ISurroundMusic {

    public void startRecord();
    public void stopRecord();
    public void release();

    public void setStreamerType(int type, String path);
    /**
     * Reports state as a MomoCodecState value rather than as a boolean.
     */
    public MomoCodec.MomoCodecState pushState();
    public void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback mLogStringCb);
    public void setSimpleMediaLogsUpload(int businessType, int subBusinessType, SimpleMediaLogsUpload simpleMediaLogsUpload);

    public void setVideoEncodeingBitRate(int record_bit_rate);
    /**
     * setWatchTime takes an int while getWatchTime returns a long, so the getter does not mirror
     * the setter's type.
     */
    public void setWatchTime(int sendWatchTime);
    public void setWatchCount(int sendWatchCount);
    public void setRunOnSimulators(boolean isDev);


    public void setPushRotate(int orientation);
    public long getWatchTime();
    /**
     * Generic hook with an int key and a String value, returning an int result.
     */
    public int setMomoParms(int key,String value);
    public void setSei(String value);
    /**
     * Overload that adds an ext string to the same SEI value.
     */
    public void setSei(String value, String ext);
    public void setLocalMergeSei(String value);
    public void clearSei();





    public void setNetAnchorTime(long time) ;
    public long getNetAnchorTime();

    /**
     * Reconnect is configured through a switch, a status listener and an int timeout;
     * ILinkMicPusherPipeline adds setReconnectTimeoutSeconds as a second timeout setter.
     */
    public void setAutoReconnect(boolean reconnect);
    public void setReconnectLisener(IReconnectFilter.OnReconnectStatusListener reconnectLisener);
    public void setReconnectTimeOut(int timeout);
    public void interrupt();
    public void reStart();
    /**
     * Takes the audio handler together with the volume indication interval and smooth in one call.
     */
    public void setAudioOnlyModel(MRtcAudioHandler audioHandler, int interval, int smooth);
    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx handler);
    public void addMRtcMixingStatusHandle(MMRtcAudioMixingStatusHandle handler);

    /**
     * Audio and video mutes come in local, per remote account (long id) and all-remote forms;
     * message streams have local and per-account forms but no all-remote one.
     */
    public void muteSingerAudioStream(boolean muted);
    public void muteLocalAudioStream(boolean muted);
    public void muteAllRemoteAudioStream(boolean muted);
    public void muteRemoteAudioStream(long accountID, boolean muted);

    public void muteLocalVideoStream(boolean muted);
    public void muteRemoteVideoStream(long accountID, boolean muted);
    public void muteAllRemoteVideoStream(boolean muted);

    public void muteRemoteMsgStream(long accountID, boolean muted);
    public void muteLocalMsgStream(boolean muted);
    public void adjustPlaybackSignalVolume(int volume);


    public IAudioCodecInput getAudioInput();

    /**
     * Takes a whole MRRecordParameters object rather than individual settings.
     */
    public void resetCodec(MRRecordParameters momoParams);
    /**
     * A separate switch from setAudioOnlyModel, which also takes a handler and indication settings.
     */
    public void setAudioOnly(boolean audioOnly);
    public void ignoreWriterSEI(boolean ignore);
    public void ignoreMonitor(boolean ignore);



    public void setAvFlag(int av_flag);
    public void setBusinessType(int businessType);
    public void setProvider(int provider);
    public void setServiceType(String serviceType);

    /**
     * Read back the recording's duration, width and height as ints.
     */
    public int getRecordDuration();
    public int getRecordWidth();
    public int getRecordHeight();

    public void setRecordPcmDataCallback(pcmDataAvailableCallback record_pcm_data_cb);


    public void updateRtmpUrl(String url);
    public void setReplaceStream(boolean replace);
    //设置直播/连麦是否需要动态分辨率的开关
    public void setDynamicScaling(boolean scaling);

    //清除动态分辨率相关的参数
    public void resetDynamicScaling();
    public void enableWebSdkInteroperability(boolean enable);
    /**
     * Read side with a String key, whereas setMomoParms takes an int key.
     */
    public String getOptByString(String key);
    public int getCurNetState();
    public void startRecordWithNotJoinRoom();
    public void JoinRoom(String room, int role);
    public void LeaveRoom();
    public void stopRecordWithNotLeaveRoom();

    //本地录制
    public void setRecordFileListener(ISurroundMusic.RecordFileListener outputRecordouterStream_listener);
    /**
     * Takes two path strings and returns a boolean, while stopRecordFile returns nothing.
     */
    public boolean startRecordFile(String cameraencodePath, String cameradecodePath);
    public void stopRecordFile();
    public void captureCameraImage(String fileName);

    public boolean isReordFile();
    public boolean isMusicPlaying();


    /**
     * ILinkMicPusherPipeline also declares setRtcEventHandlerAdapter with the same
     * RtcEventHandlerAdapter parameter, so an implementation of that subinterface must provide
     * both.
     */
    public void setRtcHandlerAdapter(RtcEventHandlerAdapter handlerAdapter);
    /**
     * Returns a long, whereas setVideoEncodeingBitRate takes an int.
     */
    public long getRealTimePushBitRate();

}
