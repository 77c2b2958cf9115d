/*
 * Exposes the link-mic pusher interface on top of a MoMoRtcPushFilter obtained from
 * MomoPipelineExtFactory. That filter serves as the base class codec, as the pipeline's sound
 * source and as the audio codec input. Most methods forward straight to the filter after a null
 * check, and return a fixed fallback (0, -1, false or a base class value) when it is absent.
 * Settings that recording needs are cached in fields and replayed onto the filter by startRecord
 * before the base class starts: the av flag, room type, business type, attach mode, room mode, the
 * three video listeners and the last event handler. Music playback goes through mWrapper, whose
 * recorder buffer setup startRecord and stopRecord switch back and forth, and remote video
 * channels are wrapped per user id into TexturePipeline objects held in mTextureMap.
 */
package com.dorviria.pub.implement.pusher;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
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
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.codec.MoMoRtcPushFilter;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.implement.input.TexturePipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;

import java.security.InvalidParameterException;

/**
 * After either constructor returns, the base class field momoCodec and momortcPushFilter refer to
 * the same filter object, so calls made through either name reach the same engine state.
 */
public class MoMoRtcPusherPipeline extends BasePusherPipline implements ILinkMicPusherPipeline {

    /**
     * Typed view of momoCodec, assigned once in each constructor after the instanceof check has
     * passed; every forwarding method below tests it for null before use.
     */
    MoMoRtcPushFilter momortcPushFilter;
    /**
     * These cached listeners and the handler are stored by their setters and also forwarded at
     * once. startRecord then hands them to the filter again, so the filter holds them at the
     * moment recording starts.
     */
    VideoChannelListener mVideoChannellistener;
    VideoChannelListenerEx mVideoChannellistenerEx;
    VideoTextureListener mVideoTextureListener;
    MRtcEventHandler mRtcEventHandler;

    /**
     * One TexturePipeline per remote user id, filled by onVideoChannelAdded and cleared per id by
     * onVideoChannelRemove. A second add for the same id overwrites the mapping.
     */
    PipelineConcurrentHashMap<Long, TexturePipeline> mTextureMap = new PipelineConcurrentHashMap<>();
    /**
     * Attach mode as last given to setAttachedMode, replayed onto the filter in startRecord; false
     * until that setter runs.
     */
    boolean mIsAttach = false;

    /**
     * Variant that also passes AppID to the factory. The base constructor must already have set
     * mPipeline, because its root render and post-event object are passed to the factory.
     */
    public MoMoRtcPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline
            , @NonNull ISourceInput input, @NonNull MRRecordParameters parameters,
                                 @NonNull ISurroundMusicExt surroundMusic, String AppID) {
        super(activity, momoPipline, input, parameters,surroundMusic);
        momoCodec= MomoPipelineExtFactory.createMoMoRtcPushFilter(getContext(),mPipeline,mPipeline.getRootRender()
                , mPipeline.getPostEvent(), parameters,AppID);
        // Any factory result that is not a MoMoRtcPushFilter, including null, since null fails
        // instanceof, raises InvalidParameterException, so the cast below never throws
        // ClassCastException.
        if(!(momoCodec instanceof MoMoRtcPushFilter)){
            throw new InvalidParameterException
                    ("createmomortcPushFilter create must instanceof momortcPushFilter");
        }
        momortcPushFilter =(MoMoRtcPushFilter) momoCodec;
    }

    /**
     * Same as the constructor above, except that the factory is called without an AppID.
     */
    public MoMoRtcPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline
            , @NonNull ISourceInput input, @NonNull MRRecordParameters parameters,
                                 @NonNull ISurroundMusicExt surroundMusic) {
        super(activity, momoPipline, input, parameters,surroundMusic);
        momoCodec=MomoPipelineExtFactory.createMoMoRtcPushFilter(getContext(),mPipeline,mPipeline.getRootRender()
                , mPipeline.getPostEvent(), parameters);
        if(!(momoCodec instanceof MoMoRtcPushFilter)){
            throw new InvalidParameterException
                    ("createmomortcPushFilter create must instanceof momortcPushFilter");
        }
        momortcPushFilter =(MoMoRtcPushFilter) momoCodec;

    }

    /**
     * Has no effect in this pipeline; video is switched through enableVideo or
     * muteLocalVideoStream instead.
     */
    @Override
    public void setVideoEnable(boolean isOpen) {

    }

    /**
     * Returns true whenever a filter exists, whatever the filter then does with the sound id and
     * path; false only when there is no filter.
     */
    @Override
    public boolean playEffect(int soundId, String filePath, int loopCycles,
                              double pitch, double gain, boolean loopback, double pan) {
        if(momortcPushFilter!=null){
            momortcPushFilter.playEffect(soundId, filePath, loopCycles, pitch, gain, loopback, pan);
            return true;
        }
       return  false ;
    }

    @Override
    public void stopEffect(int soundId) {
        if(momortcPushFilter!=null){
            momortcPushFilter.stopEffect(soundId);
        }
    }

    @Override
    public void pauseEffect(int soundId) {
        if(momortcPushFilter!=null){
            momortcPushFilter.pauseEffect(soundId);
        }
    }

    @Override
    public void resumeEffect(int soundId) {
        if(momortcPushFilter!=null){
            momortcPushFilter.resumeEffect(soundId);
        }
    }

    @Override
    public void resumeAllEffects() {
        if(momortcPushFilter!=null){
            momortcPushFilter.resumeAllEffects();
        }
    }

    @Override
    public void pauseAllEffects() {
        if(momortcPushFilter!=null){
            momortcPushFilter.pauseAllEffects();
        }
    }

    @Override
    public void setNsStatus(boolean enable, int nsmode) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setNsStatus(enable, nsmode);
        }
    }

    /**
     * Answers two keys. v3.imWatch returns the filter's logGetIMWatch text, and hashCode returns
     * the filter's hash code as a decimal string. Any other key, including null, yields null,
     * because the string literals call equals on the argument.
     */
    @Override
    public String getOptByString(String key) {
        if("v3.imWatch".equals(key)){
            return momortcPushFilter.logGetIMWatch();
        }
        if("hashCode".equals(key) && momortcPushFilter!=null){
            return String.valueOf(momortcPushFilter.hashCode());
        }
        return null;
    }

    @Override
    public void stopAllEffects() {
        if(momortcPushFilter!=null){
            momortcPushFilter.stopAllEffects();
        }
    }

    @Override
    public void setVolumeOfEffects(int soundId, double volume) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setVolumeOfEffects(soundId, volume);
        }
    }

    @Override
    public void setEffectsVolume(double volume) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setEffectsVolume(volume);
        }
    }

    /**
     * Reports 0 as the effects volume when there is no filter.
     */
    @Override
    public double getEffectsVolume() {
        if(momortcPushFilter!=null){
            return momortcPushFilter.getEffectsVolume();
        }
        return 0;
    }

    @Override
    public void sendConferenceDate(String Json) {
        if(momortcPushFilter!=null){
            momortcPushFilter.sendConferenceDate(Json);
        }
    }

    /**
     * Shares the conference data path: the JSON string goes to the filter's sendConferenceDate,
     * exactly as sendConferenceDate above sends it.
     */
    @Override
    public void sendCommenMessage(String Json) {
        if(momortcPushFilter!=null){
            momortcPushFilter.sendConferenceDate(Json);
        }
    }

    @Override
    public void setRecordPcmDataCallback(pcmDataAvailableCallback pcmDataCallback) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setRecordPcmDataCallback(pcmDataCallback);
        }
    }

    @Override
    public void setVideoMixerBackgroundImgUrl(String url) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setVideoMixerBackgroundImgUrl(url);
        }
    }

    @Override
    public void setReconnectTimeoutSeconds(int seconds) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setReconnectTimeoutSeconds(seconds);
        }
    }

    /**
     * The base class state is updated before the filter, so the local audio path and the push
     * filter end up holding the same flag.
     */
    @Override
    public void setVoicebackwardsEnable(boolean enable) {
        super.setVoicebackwardsEnable(enable);
        if(momortcPushFilter!=null){
            momortcPushFilter.setVoicebackwardsEnable(enable);
        }
    }

    @Override
    public void setAudioProfile(int profile, int scenario) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setAudioProfile(profile,scenario);
        }
    }

    @Override
    public void setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
        }
    }

    /**
     * Has no effect here; PCM callbacks are registered through setRecordPcmDataCallback, which
     * forwards to the filter.
     */
    @Override
    public void enablePcmDataCallBack(boolean enable) {

    }

    @Override
    public void enableMiddleGroundSignal(boolean enable) {
        if(momortcPushFilter!=null){
            momortcPushFilter.enableMiddleGroundSignal(enable);
        }
    }

    @Override
    public void setAudioCodecOPUS() {

    }

    @Override
    public void setRunOnSimulators(boolean Simulators) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setRunOnSimulators(Simulators);
        }
    }


    /**
     * Returns 0 whether or not a filter exists; the result of the filter's setMomoParms is not
     * passed back to the caller.
     */
    @Override
    public int setMomoParms(int paramId, String parma) {
        if(momortcPushFilter!=null){
              momortcPushFilter.setMomoParms(paramId,parma);
        }
        return  0 ;
    }

    /**
     * Goes to the filter's muteLocalAudioStreamForEx. This differs from muteLocalAudioStream
     * further down, which mutes by setting the master audio level.
     */
    @Override
    public void muteLocalAudioStreamEx(boolean mute) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteLocalAudioStreamForEx(mute);
        }
    }

    @Override
    public void muteRemoteMsgStream(long uid, boolean mute) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteRemoteMsgStream(uid ,mute);
        }
    }

    @Override
    public void muteLocalMsgStream(boolean mute) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteLocalMsgStream(mute);
        }
    }

    @Override
    public void enableMulPusherInRoom(boolean enable) {
        if(momortcPushFilter!=null){
            momortcPushFilter.enableMulPusherInRoom(enable);
        }
    }

    @Override
    public void linkOtherAnchor(long room, long uid) {
        if(momortcPushFilter!=null){
            momortcPushFilter.linkOtherAnchor(room,uid);
        }
    }

    @Override
    public void unlinkOtherAnchor(long room, long uid) {
        if(momortcPushFilter!=null){
            momortcPushFilter.unlinkOtherAnchor(room,uid);
        }
    }

    @Override
    public void updateRtmpUrl(String rtmpUrl) {
        if(momortcPushFilter!=null){
            momortcPushFilter.updateRtmpUrl(rtmpUrl);
        }
    }

    @Override
    public void subscribeOhterRoom(long room, int uid) {
        if(momortcPushFilter!=null){
            momortcPushFilter.subscribeOhterRoom(room,uid);
        }
    }

    @Override
    public void unSubscribeOtherRoom(long room) {
        if(momortcPushFilter!=null){
            momortcPushFilter.unSubscribeOtherRoom(room);
        }
    }

    @Override
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handle) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcAnchorStatusHandle(handle);
        }
    }

    @Override
    public void enableConfLog(boolean flg, String confLogTag) {
        if(momortcPushFilter!=null){
            momortcPushFilter.enableConfLog(flg,confLogTag);
        }
    }

    @Override
    public void enableWebSdkInteroperability(boolean flg) {

    }

    @Override
    public void startSurroundMusicEx(String Surround, boolean loopback, boolean replace, int cycle) {
        if(momortcPushFilter!=null){
            momortcPushFilter.startSurroundMusicEx(Surround,loopback,replace,cycle);
        }
    }

    @Override
    public void setCustZoomFlag(boolean isOpen) {

    }

    /**
     * A null parameter string is dropped here and never reaches the filter's setEngineParameters.
     */
    @Override
    public void setParameters(String parameters) {
        if(momortcPushFilter!=null && parameters!=null){
            momortcPushFilter.setEngineParameters(parameters);
        }
    }

    @Override
    public void enableCommMode(boolean enable) {
        if(momortcPushFilter!=null ){
            momortcPushFilter.enableCommMode(enable);
        }
    }

    @Override
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        if (momortcPushFilter!=null){
            momortcPushFilter.setVideoMixerBitrate(bitrate, fps, width, height);
        }
    }

    @Override
    public void enableAudio(boolean enable) {
        if(momortcPushFilter!=null){
            momortcPushFilter.enableAudio(enable);
        }
    }

    @Override
    public void enableVideo(boolean enable) {
        if(momortcPushFilter!=null){
            momortcPushFilter.enableVideo(enable);
        }
    }

    @Override
    public void setChannelkey(String key) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setChannelkey(key);
        }
    }

    /**
     * The base class is updated first, then the filter, so both agree on audio-only mode.
     */
    @Override
    public void setAudioOnly(boolean is) {
        super.setAudioOnly(is);
        if(momortcPushFilter!=null){
            momortcPushFilter.setAudioOnly(is);
        }
    }

    @Override
    public void setEncryptionSecret(String secret) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setEncryptionSecret(secret);
        }
    }

    @Override
    public void setEncryptionMode(String mode) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setEncryptionMode(mode);
        }
    }

    @Override
    public void updateChannelkey(String key) {
        if(momortcPushFilter!=null){
            momortcPushFilter.updateChannelkey(key);
        }
    }

    @Override
    public void setRole(int role) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setRole(role);
        }
    }

    /**
     * Passes the filter's own result through; -1 means no filter was available.
     */
    @Override
    public int changeRole(int role) {
        if(momortcPushFilter!=null){
           return momortcPushFilter.changeRole(role);
        }
        return -1;
    }

    /**
     * The interface name differs from the engine call: an extern stream request switches the
     * filter's dual stream mode.
     */
    @Override
    public void enableExternStream(boolean enable) {
        if(momortcPushFilter!=null){
            momortcPushFilter.enableDualStreamMode(enable);
        }
    }

    @Override
    public void requestExpectStream(int id, int index) {
        if(momortcPushFilter!=null){
            momortcPushFilter.requestExpectStream(id,index);
        }
    }

    @Override
    public void adjustRemoteUserVolumeScale(long uid, float scale) {
        if(momortcPushFilter!=null){
            momortcPushFilter.adjustRemoteUserVolumeScale(uid,scale);
        }
    }

    @Override
    public void setForceChangeAudioRouter(boolean defaultToSpeaker, boolean isvoip) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setForceChangeAudioRouter(defaultToSpeaker,isvoip);
        }
    }

    /**
     * Replays the cached av flag, room type, business type, the three video listeners, the last
     * event handler and attach mode onto the filter. When no setter has run, the defaults go out:
     * av flag 2 and room type -1.
     */
    @Override
    public void startRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA",
                getClass().getSimpleName()+" startRecord");
        if(momortcPushFilter!=null){
            momortcPushFilter.setAvFlag(mAvFag);
            momortcPushFilter.setRoomType(mRoomType);
            momortcPushFilter.setBusinessType(mBusinessType);
            momortcPushFilter.setVideoChannellistener(mVideoChannellistener);
            momortcPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
            momortcPushFilter.setVideoTexturelistener(mVideoTextureListener);
            momortcPushFilter.addEventHandler(mRtcEventHandler);
            momortcPushFilter.setAttachedMode(mIsAttach);
        }
        // -1 is the unset room mode from the field initializer. Only a mode chosen through
        // setRoomMode is applied, together with the server mixer flag, which stays false unless
        // the two-argument setRoomMode set it.
        if (mRoomMode != -1) {
            momortcPushFilter.setRoomMode(mRoomMode, mUseServerAudioMixer);
        }

        // The filter becomes the pipeline's sound source before the external audio is attached and
        // before super.startRecord runs.
        mPipeline.setSourceSound(momortcPushFilter);
        // With no codec there is nothing to attach the wrapper to, and recording is not started
        // through super.
        if(momoCodec ==null)return;
        momoCodec.addExtAudio(mWrapper);
        // The wrapper is cast to ExtAudioWrapper, so it must be that type. While pushing, its
        // recorder uses a 2048 buffer at the configured sample rate with a channel value of 1;
        // stopRecord puts back the configured channel setting.
        if(mWrapper!=null){
            ((ExtAudioWrapper)mWrapper).setAudioRecorderBuffSize(2048,
                    mParameters.audioRecoderSampleRate,1,"MomoRtc");
        }
        // The base class starts recording last, once the filter, sound source and wrapper are all
        // in place.
        super.startRecord();
    }


    /**
     * The base class gets the handler, emitInterval and smooth; the filter only gets the handler,
     * added to its audio handler list.
     */
    @Override
    public void setAudioOnlyModel(MRtcAudioHandler handler,int emitInterval, int smooth) {
        super.setAudioOnlyModel(handler,emitInterval,smooth);
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcAudioHandler(handler);
        }
    }

    @Override
    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcAudioHandlerEx(handler);
        }
    }

    @Override
    public void addMRtcQualityHandler(MRtcQualityHandler handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcQualityHandler(handler);
        }
    }

    @Override
    public void addMRtcConnectHandler(MRtcConnectHandler handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcConnectHandler(handler);
        }
    }

    @Override
    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcMRtcClientRoleChangedHandler(handler);
        }
    }

    /**
     * Has no effect in this pipeline; the handler is neither stored nor forwarded. The surround
     * music and exit room handler setters below behave the same way.
     */
    @Override
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle handler) {

    }

    @Override
    public void addMRtcChannelHandler(MRtcChannelHandler handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcChannelHandler(handler);
        }
    }

    @Override
    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hander) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcTokenWillExpireHander(hander);
        }
    }

    @Override
    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander hander) {

    }

    @Override
    public void addMRtcExitRoomHandler(MRtcExitRoomHandler handler) {

    }

    @Override
    public void addMRtcPusherHandler(MRtcPusherHandler handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcPusherHandler(handler);
        }
    }

    @Override
    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcReceiveSeiHandler(handler);
        }
    }

    @Override
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander handler) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcRealLayloutHandler(handler);
        }
    }



    @Override
    public void forwardDownlinkAudio(long userID, boolean audioFlg) {
        if(momortcPushFilter!=null){
            momortcPushFilter.forwardDownlinkAudio( userID,  audioFlg);
        }
    }

    /**
     * Only the base class handles the bitrate; the filter is not told. The annotation limits
     * callers to API level 19 and above.
     */
    @RequiresApi(api = 19)
    @Override
    public void setVideoEncodeingBitRate(int bitRate) {
        super.setVideoEncodeingBitRate(bitRate);
    }

    /**
     * Passes the filter's result through, or -1 when there is no filter.
     */
    @Override
    public int setEnableSpeakerphone(boolean enable) {
        if(momortcPushFilter!=null)return momortcPushFilter.setEnableSpeakerphone(enable);
        return -1;
    }

    /**
     * Muting sets the filter's master level to 0 instead of calling its
     * muteLocalAudioStream(true). Unmuting sets level 1 and also calls
     * muteLocalAudioStream(false). For example, after setMasterAudioLevel(0.5f), a mute followed
     * by an unmute leaves the filter's master level at 1, not 0.5.
     */
    @Override
    public void muteLocalAudioStream(boolean mute) {
        super.muteLocalAudioStream(mute);
        if(momortcPushFilter!=null){
            if(mute){
                momortcPushFilter.setMasterAudioLevel(0);
            }else {
                momortcPushFilter.setMasterAudioLevel(1);
                momortcPushFilter.muteLocalAudioStream(false);
            }
        }
    }

    @Override
    public void muteSingerAudioStream(boolean muted) {
        if (momortcPushFilter != null) {
            momortcPushFilter.muteSingerAudioStream(muted);
        }
    }


    /**
     * Holds the av flag given to setAvFlag, 2 until then; startRecord pushes it to the filter.
     */
    private  int mAvFag = 2;
    @Override
    public void setAvFlag(int flag) {
        mAvFag = flag;
        if(momortcPushFilter!=null){
            momortcPushFilter.setAvFlag(flag);
        }
    }


    /**
     * The base class receives the flag first; mBusinessType, declared in the base class, then
     * holds it for the replay in startRecord.
     */
    @Override
    public void setBusinessType(int flag) {
        super.setBusinessType(flag);
        mBusinessType = flag;
        if(momortcPushFilter!=null){
            momortcPushFilter.setBusinessType(mBusinessType);
        }
    }

    /**
     * Holds the room type given to setRoomType, -1 until then; startRecord sends it to the filter
     * even when it is still -1.
     */
    private int mRoomType = -1;
    @Override
    public void setRoomType(int flag) {
        mRoomType = flag;
        if(momortcPushFilter!=null){
            momortcPushFilter.setRoomType(mRoomType);
        }
    }

    @Override
    public void muteAllRemoteAudioStream(boolean muted) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteAllRemoteAudioStream(muted);
        }
    }

    @Override
    public void muteRemoteAudioStream(long miUid, boolean muted) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteRemoteAudioStream(miUid,muted);
        }
    }

    @Override
    public void muteLocalVideoStream(boolean mute) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteLocalVideoStream(mute);
        }
    }

    @Override
    public void muteRemoteVideoStream(long miUid, boolean muted) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteRemoteVideoStream(miUid,muted);
        }
    }

    @Override
    public void muteAllRemoteVideoStream(boolean muted) {
        if(momortcPushFilter!=null){
            momortcPushFilter.muteAllRemoteVideoStream(muted);
        }
    }


    @Override
    public void setAudioMixingPitch(int pitch) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setAudioMixingPitch(pitch);
        }
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if(momortcPushFilter!=null){
            momortcPushFilter.adjustPlaybackSignalVolume(volume);
        }
    }


    /**
     * Tear-down runs in the reverse order of startRecord. The codec is stopped inside the
     * pipeline, then the base recording stops, then the wrapper is returned to its standalone
     * setup.
     */
    @Override
    public void stopRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA",
                getClass().getSimpleName()+" stopRecord");
        if(mPipeline != null){
            mPipeline.stopRecord(momoCodec);
        }
        super.stopRecord();
        // The headset plug receiver is registered again with the manual headset setting. The
        // recorder buffer goes back to 2048 with the configured sample rate and channel config,
        // undoing the single-channel value set in startRecord.
        if(mWrapper!=null){
            mWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
            ((ExtAudioWrapper)mWrapper).setAudioRecorderBuffSize(2048,
                    mParameters.audioRecoderSampleRate,mParameters.audioRecoderChannelConfig,"Momo");
        }
    }

    /**
     * Stored as well as forwarded, so startRecord can hand the same listener to the filter again.
     */
    @Override
    public void setVideoChannelListener(VideoChannelListener videoChannellistener) {
        mVideoChannellistener =  videoChannellistener;
        if(momortcPushFilter!=null){
            momortcPushFilter.setVideoChannellistener(videoChannellistener);
        }
    }

    @Override
    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener) {
        mVideoTextureListener = videoTexturelistener;
        if(momortcPushFilter!=null){
            momortcPushFilter.setVideoTexturelistener(videoTexturelistener);
        }
    }


    /**
     * Wraps the caller's OnVideoTextureListener in a VideoChannelListenerEx that turns each remote
     * TextureInput into a TexturePipeline before notifying the caller. Each call builds a fresh
     * wrapper and replaces the cached one.
     */
    @Override
    public void setVideoChannelListenerExt(OnVideoTextureListener videoChannellistener) {
        // A null listener clears both the cached wrapper and the filter's listener, then returns,
        // so later channel events no longer reach this map.
        if( videoChannellistener == null) {
            mVideoChannellistenerEx = null;
            if (momortcPushFilter != null) {
                momortcPushFilter.setVideoChannellistenerEx(null);
            }
            return;
        }
        mVideoChannellistenerEx = new VideoChannelListenerEx() {
            @Override
            public void onVideoChannelAdded(long userID, TextureInput textureInput, int width, int height) {
                // Each new remote channel gets its own TexturePipeline over the shared pipeline
                // and parameters. It is keyed by user id so the removal callback can find it, and
                // the caller receives this pipeline in place of the raw TextureInput.
                TexturePipeline tmp = new TexturePipeline(mPipeline,mParameters,textureInput,userID);
                mTextureMap.put(userID,tmp);
                // Inside the anonymous listener, this refers to the listener object rather than
                // the pipeline, so the tag names the listener class.
                String tag = this.getClass().getSimpleName();
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA",tag+"----"
                        +"onVideoChannelAddedExt: userID="+userID);
                if( videoChannellistener != null){
                    videoChannellistener.onVideoChannelAdded(userID, tmp, width, height);
                }
            }

            @Override
            public void onVideoChannelRemove(long userId, int reason) {
                // The renderer is stopped before the map entry goes. An id with no entry is still
                // removed without effect, and the caller is still told about the removal along
                // with the engine's reason code.
                TexturePipeline tmp = mTextureMap.get(userId);
                if(tmp!=null){
                    tmp.stopRenderer();
                }
                mTextureMap.remove(userId);
                String tag = this.getClass().getSimpleName();
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA"
                        ,tag+"----"+"onVideoChannelRemoveExt: userID="+userId);
                if( videoChannellistener != null){
                    videoChannellistener.onVideoChannelRemove(userId, reason);
                }
            }
        };
        if (momortcPushFilter!=null){
            momortcPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
        }


    }

    /**
     * Stored in mIsAttach as well as forwarded, so startRecord sets the filter's attached mode
     * again.
     */
    @Override
    public void setAttachedMode(boolean is) {
        String tag = this.getClass().getSimpleName();
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA",tag+"setAttachedMode:"+is);
        mIsAttach = is;
        if (momortcPushFilter!=null){
            momortcPushFilter.setAttachedMode(is);
        }
    }

    /**
     * Unlike attach mode, the replace mode is not cached; startRecord does not replay it, so it
     * only reaches the filter when this method is called.
     */
    @Override
    public void setStreamReplaceMode(boolean replaceMode) {
        String tag = this.getClass().getSimpleName();
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA",tag+"setStreamReplaceMode:"+replaceMode);
        if (momortcPushFilter!=null){
            momortcPushFilter.setStreamReplaceMode(replaceMode);
        }
    }



    @Override
    public void setSendFramesForPublised(int publishedFrame) {

    }

    @Override
    public void addMRtcMixingStatusHandle(MMRtcAudioMixingStatusHandle handle) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcMixingStatusHandle(handle);
        }
    }

    @Override
    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle handle) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcLRemoteStatsUpdataHandle(handle);
        }
    }

    @Override
    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander hl) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcAudioStatsUpdataHandler(hl);
        }
    }

    @Override
    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle handle) {
        if(momortcPushFilter!=null){
            momortcPushFilter.addMRtcStatsUpdataHandle(handle);
        }
    }

    /**
     * Every call is forwarded to the filter's addEventHandler, but only the most recent handler is
     * kept for the replay in startRecord.
     */
    @Override
    public void addEventHandler(MRtcEventHandler handler) {
        mRtcEventHandler = handler;
        if(momortcPushFilter!=null){
            momortcPushFilter.addEventHandler(handler);
        }
    }

    /**
     * Does the same as setRtcHandlerAdapter below: both pass the adapter to the filter's
     * setRtcHandlerAdapter.
     */
    @Override
    public void setRtcEventHandlerAdapter(RtcEventHandlerAdapter adapter) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setRtcHandlerAdapter(adapter);
        }
    }

    @Override
    public void setRtcHandlerAdapter(RtcEventHandlerAdapter adapter) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setRtcHandlerAdapter(adapter);
        }
    }

    private boolean mAudioHighQualityFlg = false;
    /**
     * -1 means no room mode was chosen, and startRecord then skips setRoomMode on the filter.
     */
    private int mRoomMode = -1;
    /**
     * Server mixer choice, false by default; only the two-argument setRoomMode changes it, and it
     * reaches the filter together with the room mode in startRecord.
     */
    private boolean mUseServerAudioMixer = false;
    @Override
    public void setAudioHighQualityParameters(boolean isOpen) {
        mAudioHighQualityFlg = isOpen;
        if(momortcPushFilter!=null){
            momortcPushFilter.setAudioHighQualityParameters(isOpen);
        }
    }

    @Override
    public void changeVideoEncodeSize() {
        if(momortcPushFilter!=null){
            momortcPushFilter.changeVideoEncodeSize();
        }
    }

    @Override
    public void setOnMemberStateListener(OnMemberState stateListener) {

    }

    @Override
    public void pauseRecording() {
        if(momortcPushFilter!=null){
            momortcPushFilter.pauseRecording();
        }
    }

    @Override
    public void resumeRecording() {
        if(momortcPushFilter!=null){
            momortcPushFilter.resumeRecording();
        }
    }

    /**
     * The filter resumes first and the base class second; pause, seek and stop below use the same
     * order.
     */
    @Override
    public void resumeSurroundMusic() {
        if(momortcPushFilter!=null){
            momortcPushFilter.resumeSurroundMusic();
        }
        super.resumeSurroundMusic();
    }

    @Override
    public void pauseSurroundMusic() {
        if(momortcPushFilter!=null){
            momortcPushFilter.pauseSurroundMusic();
        }
        super.pauseSurroundMusic();
    }

    /**
     * The long position is narrowed to int for the filter, so values above Integer.MAX_VALUE wrap:
     * 2147483648 becomes -2147483648. The base class still receives the full long value.
     */
    @Override
    public void seekToSurroundMusic(long seekTime) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setSurroundMusicPos((int) seekTime);
        }
        super.seekToSurroundMusic(seekTime);
    }

    /**
     * Returns 0 when there is no filter. Duration and the level getters below fall back to the
     * base class instead.
     */
    @Override
    public long getSurroundMusicPos() {
        if(momortcPushFilter!=null){
            return momortcPushFilter.getSurroundMusicPos();
        }
        return 0;
    }

    /**
     * Only stores the mode and keeps the previous server mixer flag; the filter sees the mode at
     * the next startRecord, not now.
     */
    @Override
    public void setRoomMode(int roomMode) {
        mRoomMode = roomMode;
    }

    /**
     * Stores both values for the next startRecord; nothing is forwarded to the filter here.
     */
    @Override
    public void setRoomMode(int roomMode, boolean useServerAudioMixer) {
        mRoomMode = roomMode;
        mUseServerAudioMixer = useServerAudioMixer;
    }

    /**
     * Returns true whenever a filter exists; the base class is not involved in starting surround
     * music.
     */
    @Override
    public boolean startSurroundMusic(String path) {
        if(momortcPushFilter!=null){
            momortcPushFilter.startSurroundMusic(path);
            return true;
        }
        return false;
    }

    @Override
    public void stopSurroundMusic() {
        if(momortcPushFilter!=null){
            momortcPushFilter.stopSurroundMusic();
        }
        super.stopSurroundMusic();
    }

    @Override
    public void stopSurroundMusic_NoDelay() {

    }

    /**
     * The filter's duration wins when it exists; otherwise the base class answers.
     */
    @Override
    public long getSurroundMusicDuration(){
        if(momortcPushFilter!=null){
            return momortcPushFilter.getSurroundMusicDuration();
        }
        return super.getSurroundMusicDuration();
    }

    /**
     * Both the filter and the base class take the level, so their getters agree as long as neither
     * changes it on its own.
     */
    @Override
    public void setMasterAudioLevel(float level) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setMasterAudioLevel(level);
        }
        super.setMasterAudioLevel(level);
    }

    @Override
    public void setSlaveAudioLevel(float level) {
        if(momortcPushFilter!=null){
            momortcPushFilter.setSlaveAudioLevel(level);
        }
        super.setSlaveAudioLevel(level);
    }

    /**
     * Reads from the filter when present; otherwise the base class value is returned.
     */
    @Override
    public float getSlaveAudioLevel() {
        if(momortcPushFilter!=null){
            return momortcPushFilter.getSlaveAudioLevel();
        }
        return super.getSlaveAudioLevel();
    }

    @Override
    public float getMasterAudioLevel() {
        if(momortcPushFilter!=null){
            return momortcPushFilter.getMasterAudioLevel();
        }
        return super.getMasterAudioLevel();
    }

    /**
     * The push filter itself serves as the audio codec input.
     */
    @Override
    public IAudioCodecInput getAudioInput() {
        return momortcPushFilter;
    }

    /**
     * The base class callback is always cleared here, so captured audio frames reach the listener
     * only through the pipeline's callback.
     */
    @Override
    public void setOnFrameAvailabelCallback(AudioInput.OnAudioFrameAvailabel l) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA",
          "Screen recording setOnFrameAvailabelCallback >>>>>>>>>>>>>>"+l);
        if(momortcPushFilter!=null){
            // A non-null listener switches on the filter's audio frame observer, then installs an
            // adapter. The adapter passes each SavedFrames to the listener and returns whatever
            // the listener returns.
            if(l!=null) {
                momortcPushFilter.registerAudioFrameObserver(true);
                mPipeline.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
                    @Override
                    public SavedFrames onAudioFrameAvailable(SavedFrames savedFrames) {
                        return l.onAudioFrameAvailable(savedFrames);
                    }
                });
            }else {
                // Null only removes the pipeline's callback.
                mPipeline.setOnFrameAvailabelCallback(null);
            }
            super.setOnFrameAvailabelCallback(null);
        }
    }

    @Override
    public void setReplaceStream(boolean isrep) { }

    @Override
    public void setDynamicScaling(boolean isOpen) {

    }

    @Override
    public void resetDynamicScaling() {

    }

    private String mSurroundMusicURL = "";

    /**
     * The path is kept locally and handed to the base class. The wrapper is then set to external
     * audio provider 1 before it gets the path and temp dir, so it plays from that file.
     */
    @Override
    public void setMusicPath(String musicPath,String tempDir) {
        mSurroundMusicURL = musicPath;
        super.setMusicPath(musicPath,tempDir);
        if (mWrapper!=null){
            mWrapper.setExtAudioProvider(1);
            mWrapper.setMusicPath(musicPath,tempDir);
        }
    }

    /**
     * The filter's KTV mix starts before the wrapper begins playback at timeoffset; stopPlayMusic
     * undoes both in the same order.
     */
    @Override
    public void startPlayMusic(long timeoffset) {
        if (momortcPushFilter != null) {
            momortcPushFilter.startMix_KTV();
        }
        if (mWrapper!=null){
            mWrapper.startPlayMusic(timeoffset);
        }
    }

    @Override
    public void seekMusic(long offsetTimeMs) {
        if (mWrapper!=null){
            mWrapper.seekMusic(offsetTimeMs);
        }
    }

    /**
     * Position and duration come only from the wrapper; both read 0 when there is no wrapper.
     */
    @Override
    public long getCurrentPos() {
        if(mWrapper!=null){
            return  mWrapper.getCurrentPos();
        }
        return 0;
    }

    @Override
    public long getMusicDuration() {
        if(mWrapper!=null){
            return  mWrapper.getMusicDuration();
        }
        return 0;
    }

    @Override
    public void pasePlayMusic() {
        if (mWrapper!=null){
            mWrapper.pasePlayMusic();
        }
    }


    @Override
    public void resumePlayMusic() {
        if (mWrapper!=null){
            mWrapper.resumePlayMusic();
        }
    }

    @Override
    public void setMusicPitch(int sound) {
        if (mWrapper!=null){
            mWrapper.setMusicPitch(sound);
        }
    }


    @Override
    public void setMusicVolume(float volume) {
        if(mWrapper!=null){
            mWrapper.setMusicVolume(volume);
        }
    }

    /**
     * Reports 1f when there is no wrapper.
     */
    @Override
    public float getMusicVolume() {
        if(mWrapper!=null){
            return mWrapper.getMusicVolume();
        }
        return 1f;
    }

    @Override
    public void stopPlayMusic() {
        if (momortcPushFilter != null) {
            momortcPushFilter.stopMix_KTV();
        }
        if(mWrapper!=null){
            mWrapper.stopPlayMusic();
        }
    }

    /**
     * Unlike stopPlayMusic, this leaves the filter's KTV mix alone and only releases the wrapper's
     * player.
     */
    @Override
    public void releasePlayMusic() {
        if(mWrapper!=null){
            mWrapper.releasePlayMusic();
        }
    }

    /**
     * Always reports 0 here; the filter is not asked.
     */
    @Override
    public int getCurNetState() { return 0; }

    /**
     * Has no effect in this pipeline; recording is ended through stopRecord.
     */
    @Override
    public void LeaveRoom() { }

    /**
     * Forwarded to the filter only; the base class is not told about stereo.
     */
    @Override
    public void enableAudioStereo(boolean enable){
        if(momortcPushFilter!=null){
            momortcPushFilter.enableAudioStereo(enable);
        }
    }


}
