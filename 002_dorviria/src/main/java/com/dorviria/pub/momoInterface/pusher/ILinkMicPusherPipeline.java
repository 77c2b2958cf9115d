package com.dorviria.pub.momoInterface.pusher;

import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.pub.implement.input.TexturePipeline;

import io.agora.rtc.RtcEngine;

/**
 * Link-mic pusher contract. It adds channel, role, effect and mixing calls to every
 * IPusherPipeline method.
 */
public interface ILinkMicPusherPipeline extends  IPusherPipeline{

    /**
     * Channel callbacks keyed by a long uid. An added channel arrives as a TexturePipeline with
     * its width and height.
     */
    public interface OnVideoTextureListener {
        public void onVideoChannelAdded(long uid, TexturePipeline pipeline, int width, int height);
        public void onVideoChannelRemove(long uid, int recoveryState);
    }

    /**
     * Member callbacks keyed by an int uid, unlike the long uids used by OnVideoTextureListener
     * and the remote calls. A uid outside int range cannot be reported through this listener.
     */
    public interface OnMemberState {
        public void onChannelAdded(int _uid, SurfaceView surface, int _width, int _height);
        public void onChannelRemoved(int _uid);
        public void onConnectUserJoin(int _uid, int joinReason);
        public void onConnectUserOffline(int _reason, int joinReason);
    }

    public void setVideoChannelListener(VideoChannelListener videoTextureCallback);

    public void setVideoChannelListenerExt(OnVideoTextureListener videoTextureListener);

    public void setVideoTexturelistener(VideoTextureListener videoTextureCallback);

    /**
     * Returns an int result, while most setters here return void.
     */
    public int setEnableSpeakerphone(boolean enable);

    public void setAttachedMode(boolean b);

    public void setStreamReplaceMode(boolean b);

    public void setSendFramesForPublised(int send_frames_for_published);

    public void addEventHandler(MRtcEventHandler handler);

    public void addMRtcChannelHandler(MRtcChannelHandler handler);

	public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle mRtcStatsUpdataHandle);

	public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle mRtcLocalRemoteUpdataHandle);

	public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander mRtcAnchorStatusHander);

	public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander mRtcAudioStatsUpdataHander);

    public void addMRtcQualityHandler(MRtcQualityHandler mRtcQualityHandler);

	public void enableConfLog(boolean enable,String file);

    public void addMRtcConnectHandler(MRtcConnectHandler handeler);

    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handeler);

    //视频丢包的回调
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle handler);

	//token即将失效的回调
	public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander handler);

	public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander handler);
	
    public void enableMulPusherInRoom (boolean enable);

    public void adjustRemoteUserVolumeScale(long uid, float volumeScale);

    public void setForceChangeAudioRouter(boolean forceChange, boolean isSpeaker);

    public void setOnMemberStateListener(OnMemberState onMemberStateListener);

    public void pauseRecording();

    public void resumeRecording();
    
    public void setRoom24hMode(boolean enable);

    public void setRoomMode(int mode);
    
    /**
     * Overload with an extra keepAdvance flag. setRoomMode(int) takes the mode alone.
     */
    public void setRoomMode(int mode,boolean keepAdvance);
    
    public void enableCommMode(boolean enable);

    public void setParameters(String parameters);

    public void enableAudio(boolean enable);

    public void enableVideo(boolean enable);

    public void setChannelkey(String key);

    public void setEncryptionSecret(String secret);

    public void setEncryptionMode(String encryptionMode);

    public void updateChannelkey(String key);

    /**
     * Ex variant next to muteLocalAudioStream from IPusherPipeline. Both take a single boolean.
     */
    public void muteLocalAudioStreamEx(boolean reason);

    public void startSurroundMusicEx(String fileName, boolean projectToStream,boolean projectToHeadphone, int volume);

    /**
     * Returns a boolean result. The sound id is an int, while pitch, pan and gain are doubles.
     */
    public boolean playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, boolean projectToStream,double gain);

    public void stopEffect(int soundId);

    public void resumeEffect(int soundId);

    public void pauseEffect(int soundId);

    public void resumeAllEffects();

    public void pauseAllEffects();

    public void stopAllEffects();

    /**
     * Sets the volume for one effect id. setEffectsVolume takes a volume with no id.
     */
    public void setVolumeOfEffects(int effectId, double volume);

    public  double getVolumeOfEffects(int effectId);

    public void setEffectsVolume(double volume);

    public double getEffectsVolume();

    public void setAudioProfile(int profile, int scenario);

    /**
     * Returns nothing. Use changeRole when the caller needs a result.
     */
    public void setRole(int role);

    /**
     * Returns an int result for the caller to check.
     */
    public int changeRole(int role);

    public void enableExternStream(boolean enable);

    public void requestExpectStream(int width, int height);

    public void	setDefaultAudioRoutetoSpeakerphone(boolean routetoSpeakerphone) ;

    /**
     * The return type ties callers of this method directly to the Agora SDK RtcEngine.
     */
    public RtcEngine getAgoraEngine();

    /**
     * Both ids are long, matching the other remote calls.
     */
    public void linkOtherAnchor(long uid, long otherAnchorUid);

    public void unlinkOtherAnchor(long uid, long otherAnchorUid);

    public void subscribeOhterRoom(long uid, int roomMode);

    public void unSubscribeOtherRoom(long uid);

    public void setAudioHighQualityParameters(boolean enable);

    public void setRoomType(int roomType);

    public void sendConferenceDate (String data);

    public void setCustZoomFlag(boolean enable);

    public void setVideoMixerBitrate(int actualWidth, int actualHeight, int fps, int bitrate);

    public void uploadLocalVideo(boolean upload);
    
    public void mixAndSetSubVideoPos(long uid,String driection,boolean isMaster);
    
    public void setVideoMixerBackgroundImgUrl(String backgroundImgUrl);

    public void changeVideoEncodeSize();
    
    public void enablePcmDataCallBack(boolean enable);

    public void setReconnectTimeoutSeconds(int time);

    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler mRtcReceiveSeiHandler);
}
