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

/**
 * Base contract for every pusher. It extends ISurroundMusic, so each implementation must also
 * provide the surround music calls.
 */
public interface  IPusherPipeline extends ISurroundMusic{
    public void startRecord();
    public void stopRecord();
    public void release();
    public void setStreamerType(int type,String url);
    public MomoCodec.MomoCodecState pushState();
    public void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback logStringCallback);
    public void setSimpleMediaLogsUpload(int period, int specific, SimpleMediaLogsUpload simpleMediaLogsUpload);
    public void setVideoEncodeingBitRate(int limit);
    public void setWatchTime(int time);
    public void setWatchCount(int count);
    public void setRunOnSimulators(boolean runOnSimulators);
    public void setPushRotate(int rotate);
    /**
     * Returns a long, while setWatchTime takes an int.
     */
    public long getWatchTime ();
    /**
     * Takes an int key and a string value and returns an int result.
     */
    public int setMomoParms(int k, String v);
    public void setAutoReconnect(boolean enable);
    public void setReconnectLisener(IReconnectFilter.OnReconnectStatusListener reconnectLisener);
    public void setReconnectTimeOut(int timeout);
    public void interrupt();
    public void reStart();
    public void setSei(String sei);
    public void setLocalMergeSei(String sei);
    public void clearSei();
    /**
     * The net anchor time is a long, written here and read back through getNetAnchorTime.
     */
    public void setNetAnchorTime(long netTime);
    public long getNetAnchorTime();
    /**
     * Audio-only setup still takes a width and height along with the handler.
     */
    public void setAudioOnlyModel(MRtcAudioHandler mRtcAudioHandler, int width, int height);
	public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx mRtcAudioHandlerEx);
	public void muteSingerAudioStream(boolean reason);
	public void muteLocalAudioStream(boolean reason);
	public void muteAllRemoteAudioStream(boolean reason);
	/**
	 * Remote mute calls take a long uid, the same width the link-mic remote calls use.
	 */
	public void muteRemoteAudioStream(long uid,boolean reason);
	public void muteLocalVideoStream(boolean reason);
	public void muteRemoteVideoStream(long uid,boolean reason);
	public void muteAllRemoteVideoStream(boolean reason);
	public void adjustPlaybackSignalVolume(int volume);


	/**
	 * Exposes the audio input as IAudioCodecInput rather than through methods on this interface.
	 */
	public IAudioCodecInput  getAudioInput();
	public void resetCodec(MRRecordParameters mrRecordParameters);
	public void setAudioOnly(boolean enable);
	public void ignoreWriterSEI(boolean enable);
	public void ignoreMonitor(boolean enable);
	public void setAvFlag(int flag);
	public void setBusinessType(int businessType);
	public int getRecordDuration();
	public int getRecordWidth();
	public int getRecordHeight();
	public void setRecordPcmDataCallback(pcmDataAvailableCallback recordPcmDataCallback);
	public void updateRtmpUrl(String rememberPushUrl);

    public void setReplaceStream(boolean degradeStream);
    //设置直播/连麦是否需要动态分辨率的开关
    public void setDynamicScaling(boolean enableDynamicScaling);

    //清除动态分辨率相关的参数
    public void resetDynamicScaling();
}
