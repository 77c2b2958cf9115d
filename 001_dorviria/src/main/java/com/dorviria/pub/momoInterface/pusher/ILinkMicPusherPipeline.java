/*
 * Declares the contract for a link-mic pusher pipeline. It extends IPusherPipeline with room and
 * channel-key setup, encryption, role changes, audio effect playback, cross-room anchor linking,
 * video mixer layout and many add methods that register RTC callback handlers. Two nested listener
 * interfaces define the callbacks a caller supplies through setOnMemberStateListener and
 * setVideoChannelListenerExt. getAgoraEngine returns the underlying io.agora.rtc RtcEngine, so
 * code holding this interface can also reach the engine itself.
 */
package com.dorviria.pub.momoInterface.pusher;

import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.pub.implement.input.TexturePipeline;

import io.agora.rtc.RtcEngine;

/**
 * Because it extends IPusherPipeline, which in turn extends ISurroundMusic, an implementation must
 * also provide every push, SEI, mute and local recording method declared there.
 */
public interface ILinkMicPusherPipeline extends IPusherPipeline {

    //是否是多人conf 相关接口
    public interface OnMemberState {
        /**
         * User ids here are int, while OnVideoTextureListener and the remote-user methods below
         * take long ids, so callers bridging the two must convert.
         */
        public void onConnectUserJoin(int uid, int type);

        public void onConnectUserOffline(int uid, int type);

        /**
         * Carries the channel's SurfaceView together with int type and authen codes whose values
         * this interface does not define.
         */
        public void onChannelAdded(int users, SurfaceView view, int type, int authen);

        public void onChannelRemoved(int users);
    }

    public interface OnVideoTextureListener {
        public void onVideoChannelRemove(long uid, int videoLayer);

        /**
         * Texture-based counterpart to onChannelAdded: it passes a TexturePipeline plus the
         * channel's width and height instead of a SurfaceView.
         */
        public void onVideoChannelAdded(long uid, TexturePipeline mViewHandler, int width, int height);
    }


    /**
     * Three separate setters for video channel callbacks: the core VideoChannelListener, the
     * nested OnVideoTextureListener and the piplineext VideoTextureListener.
     */
    public void setVideoChannelListener(VideoChannelListener videoChannelListener);
    public void setVideoChannelListenerExt(OnVideoTextureListener listener);
    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener);
    /**
     * Returns an int status, unlike the void setters around it.
     */
    public int setEnableSpeakerphone(boolean isSpeaker);
    public void setAttachedMode(boolean attached);
    public void setStreamReplaceMode(boolean replace);
    public void setSendFramesForPublised(int nSend);
    public void addEventHandler(MRtcEventHandler eventHandler);
    public void addMRtcChannelHandler(MRtcChannelHandler handler);
    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle handle);
    public  void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle handle);
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handler);
    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander handler);
    public void addMRtcQualityHandler(MRtcQualityHandler handler);
    public void enableConfLog(boolean log, String logPath);
    public void addMRtcConnectHandler(MRtcConnectHandler handler);
    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler);


    //视频丢包的回调
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle handler);
    //token即将失效的回调
    public void  addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander handler);
    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander handler);
    public void addMRtcExitRoomHandler(MRtcExitRoomHandler handler);
    public void addMRtcPusherHandler(MRtcPusherHandler handler);
    public void enableMulPusherInRoom(boolean pusher);
    public void adjustRemoteUserVolumeScale(long remote, float scale);
    public void setForceChangeAudioRouter(boolean set, boolean value);
    public void setNsStatus(boolean enabled,int mode);
    public void setRtcEventHandlerAdapter(RtcEventHandlerAdapter adapter);
    public void setOnMemberStateListener(OnMemberState onMemberStateListener);
    public void pauseRecording();
    public void resumeRecording();

    public void setRoom24hMode(boolean enable);
    public void setRoomMode(int mode);
    /**
     * Overload of setRoomMode that adds a record flag to the same int mode.
     */
    public void setRoomMode(int mode, boolean record);
    public void enableCommMode(boolean comm);
    public void setParameters(String param);
    public void enableAudio(boolean audio);
    public void enableVideo(boolean video);

    /**
     * setChannelkey and updateChannelkey both take the key as a String, separate from the
     * encryption secret and mode strings.
     */
    public void setChannelkey(String key);
    public void setEncryptionSecret(String secret);
    public void setEncryptionMode(String mode);
    public void updateChannelkey(String key);


    public void muteLocalAudioStreamEx(boolean mute);
    public void startSurroundMusicEx(String fileName, boolean loop, boolean replace, int playTime);

    /**
     * soundId is the key that stopEffect, pauseEffect, resumeEffect and the per-effect volume
     * calls take; this is the only effect control that returns a boolean, and pitch, pan and
     * volume are doubles.
     */
    public boolean playEffect(int soundId,String filepath,int loop,double pitch,double pan,boolean publish, double volume);
    public void stopEffect(int soundId);
    public void resumeEffect(int soundId);
    public void pauseEffect(int soundId);
    public void resumeAllEffects();
    public void pauseAllEffects();
    public void stopAllEffects();
    /**
     * Per-effect volume is keyed by soundId, while setEffectsVolume and getEffectsVolume take no
     * id; all of them use double values.
     */
    public void setVolumeOfEffects(int soundId, double volume);
    public double getVolumeOfEffects(int soundId);
    public void setEffectsVolume(double volume);
    public double getEffectsVolume();

    public void setAudioProfile(int audioProfile, int audioScenario);

    public void setRole(int role);
    /**
     * setRole returns nothing, while changeRole returns an int, so only changeRole reports a
     * result to the caller.
     */
    public int changeRole(int role);
    public void enableExternStream(boolean stream);
    public void requestExpectStream(int num, int flag);


    public void setDefaultAudioRoutetoSpeakerphone(boolean speaker);
    /**
     * Handing out the engine lets callers act on it directly, outside the methods declared here.
     */
    RtcEngine getAgoraEngine();

    /**
     * Anchor linking takes both a remote room id and a remote account id, while subscribing to
     * another room needs only the room id plus an int mode.
     */
    public void linkOtherAnchor(long remoteRoomID, long remoteAccoutd);
    public void unlinkOtherAnchor(long remoteRoomID, long remoteAccoutd);
    public void subscribeOhterRoom(long remoteRoomID, int mode);
    public void unSubscribeOtherRoom(long remoteRoomID);
    public void setAudioHighQualityParameters(boolean hight);
    public void setRoomType(int type);
    public void sendConferenceDate(String data);
    public void sendCommenMessage(String msg);
    public void setCustZoomFlag(boolean useable);
    /**
     * Bitrate, frame rate and output size are set together in one call, in that argument order.
     */
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height);
    public void uploadLocalVideo(boolean upload);
    /**
     * extInfo is a free-form String passed with the remote account id and the mix flag.
     */
    public void mixAndSetSubVideoPos(long remoteAccout, String extInfo, boolean mix);
    public void setVideoMixerBackgroundImgUrl(String url);

    public void changeVideoEncodeSize();
    public void enablePcmDataCallBack(boolean enabled);
    public void setReconnectTimeoutSeconds(int seconds);



    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler handler);
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander handler);
    public void enableAudioStereo(boolean enable);

    /**
     * A per-account switch keyed by a long id, like muteRemoteAudioStream in IPusherPipeline.
     */
    public void forwardDownlinkAudio(long remoteAccout, boolean forward);
    public void setVideoEnable(boolean enable);

    void enableMiddleGroundSignal(boolean accompany);

    /**
     * Takes no arguments, unlike the other codec and audio settings here.
     */
    public void setAudioCodecOPUS();


}
