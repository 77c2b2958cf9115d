/*
 * Adapts the link-mic pusher interface onto a WeilaPushFilter that the pipeline factory builds as
 * this pusher's codec. Most calls are forwarded to that filter when it is non-null, and some also
 * update the base class. Music-playback calls go to the ext-audio wrapper mWrapper, and the start
 * and stop of playback also switch the filter's KTV mix. Listeners, the AV flag, business and room
 * type, audio profile, event handler and room mode are cached in fields. startRecord and
 * startRecordWithNotJoinRoom push these onto the filter again before the base class starts, so
 * they can be set before or after construction. The stop methods stop the codec on the pipeline
 * first, then the base class, then restore the wrapper's recorder settings.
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
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.implement.input.TexturePipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;

import java.security.InvalidParameterException;

/**
 * Reads and writes the base-class fields momoCodec, mPipeline, mWrapper, mParameters and
 * mBusinessType. After either constructor returns, momoCodec and weilaPushFilter refer to the same
 * object: one typed as the generic codec, the other as the filter.
 */
public class WeilaPusherPipeline extends BasePusherPipline implements ILinkMicPusherPipeline {

    /**
     * Typed view of momoCodec, assigned once in the constructor. Nearly every method checks it for
     * null before delegating, and with no filter returns a fixed fallback such as 0, -1, true or
     * the base-class value.
     */
    WeilaPushFilter weilaPushFilter;
    /**
     * Kept so that start can hand this listener to the filter again; setVideoChannelListener also
     * forwards it at once.
     */
    VideoChannelListener mVideoChannelListener;
    VideoTextureListener mVideoTextureListener;
    /**
     * Adapter built in setVideoChannelListenerExt, or null once that is called with null. It is
     * replayed onto the filter at start like the other cached listeners.
     */
    VideoChannelListenerEx mVideoChannellistenerEx;
    /**
     * Replayed onto the filter at start. It starts as false until setAttachedMode is called.
     */
    boolean mIsAttach = false;
    boolean mIsStreamReplace =false;
    /**
     * Only the most recent handler passed to addEventHandler is kept here, and start adds it to
     * the filter again.
     */
    MRtcEventHandler mRtcEventHandler;
    /**
     * Starts at 2 and is sent to the filter unchanged at start unless setAvFlag has replaced it.
     */
    private  int mAvFag = 2;
    /**
     * Starts at -1 and is replayed unconditionally at start, so the filter receives -1 if
     * setRoomType was never called.
     */
    private  int mRoomType= -1;
    /**
     * Consulted at start only while mAudioProfile is still -1. Once a profile is set, this flag is
     * not sent at start.
     */
    private boolean mAudioHighQualityFlg = false;
    /**
     * -1 means no profile has been chosen. Any other value makes start call setAudioProfile with
     * mAudioScenario instead of setAudioHighQualityParameters.
     */
    private int mAudioProfile = -1;
    private int mAudioScenario = -1;
    /**
     * -1 means unset. Start and JoinRoom skip setRoomMode in that case, so the filter keeps its
     * own room mode.
     */
    private int mRoomMode =-1;
    /**
     * Sent together with mRoomMode and only when mRoomMode is not -1.
     */
    private boolean mUseServerAudioMixer =false;
    /**
     * Only stored by setRoom24hMode, never forwarded there. A change takes effect on the filter at
     * the next startRecord or startRecordWithNotJoinRoom.
     */
    private boolean mRoom24hMode = false;

    /**
     * Builds the codec through the factory overload that also takes AppID. If the result is not a
     * WeilaPushFilter, the constructor throws InvalidParameterException; a null result also fails
     * the instanceof test and throws.
     */
    public WeilaPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline, @NonNull ISourceInput input
            , @NonNull MRRecordParameters parameters, @NonNull ISurroundMusicExt surroundMusic,String AppID) {
        super(activity, momoPipline, input, parameters,surroundMusic);
        // Passes the pipeline's root render and post-event objects so the filter draws and posts
        // through the same pipeline this pusher wraps.
        momoCodec = MomoPipelineExtFactory.createWeilaPushjFilter(getContext(), mPipeline, mPipeline.getRootRender(), mPipeline.getPostEvent(), parameters,AppID);
        if(!(momoCodec instanceof WeilaPushFilter ) ){
            throw new InvalidParameterException("createWeilaPushFilter create must instanceof WeilaPushFilter");
        }
        // The cast cannot fail here, because the instanceof check above has already rejected any
        // other type.
        weilaPushFilter = (WeilaPushFilter)momoCodec;
    }

    /**
     * Same as the AppID constructor, but uses the factory overload without an application id.
     */
    public WeilaPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline, @NonNull ISourceInput input
            , @NonNull MRRecordParameters parameters, @NonNull ISurroundMusicExt surroundMusic) {
        super(activity, momoPipline, input, parameters,surroundMusic);
        momoCodec = MomoPipelineExtFactory.createWeilaPushjFilter(getContext(), mPipeline, mPipeline.getRootRender(), mPipeline.getPostEvent(), parameters);
        if(!(momoCodec instanceof WeilaPushFilter ) ){
            throw new InvalidParameterException("createWeilaPushFilter create must instanceof WeilaPushFilter");
        }
        weilaPushFilter = (WeilaPushFilter)momoCodec;
    }

    /**
     * Like most setters below, it delegates only when the filter exists and otherwise does
     * nothing.
     */
    @Override
    public void setRecordPcmDataCallback(pcmDataAvailableCallback pcmDataCallback){
        if(weilaPushFilter != null) {
            weilaPushFilter.setRecordPcmDataCallback(pcmDataCallback);
        }
    }

    /**
     * Has no effect in this pipeline; the call is accepted and ignored.
     */
    @Override
    public void setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {

    }
    @Override
    public void forwardDownlinkAudio( long uid ,boolean forward){
        if(weilaPushFilter != null) {
            weilaPushFilter.forwardDownlinkAudio(uid,forward);
        }
    }

    @Override
    public void setVideoEnable(boolean bVideoEnable) {

    }

    @Override
    public void setAudioCodecOPUS() {

    }
    @Override
    public void setReconnectTimeoutSeconds(int second) {
        if(weilaPushFilter != null) {
            weilaPushFilter.setReconnectTimeoutSeconds(second);
        }
    }

    @Override
    public void setRunOnSimulators(boolean onSimulators) {
        if(weilaPushFilter != null) {
            weilaPushFilter.setRunOnSimulators(onSimulators);
        }
    }
    @Override
    public void setNsStatus(boolean useNs, int ns){
        if(weilaPushFilter != null) {
            weilaPushFilter.setNsStatus(useNs,ns);
        }
    }

    /**
     * Always returns 0, whatever the filter does with the parameters.
     */
    @Override
    public int setMomoParms(int behavId, String paramsData){
        if(weilaPushFilter != null) {
            weilaPushFilter.setMomoParms(behavId,paramsData);
        }
        return 0;
    }

    /**
     * Only records the flag. See mRoom24hMode for when the filter receives it.
     */
    @Override
    public void setRoom24hMode(boolean room24hMode) {
        mRoom24hMode = room24hMode;
    }

    /**
     * Stores the mode without forwarding it and leaves mUseServerAudioMixer as it was. The filter
     * receives both at the next start or JoinRoom.
     */
    @Override
    public void setRoomMode(int mode) {
        mRoomMode = mode;
    }

    /**
     * Stores both values for start and JoinRoom to send. The filter is not told now.
     */
    @Override
    public void setRoomMode(int mode, boolean useServerAudioMixer) {
        mRoomMode = mode;
        mUseServerAudioMixer = useServerAudioMixer;
    }

    @Override
    public void enableWebSdkInteroperability(boolean enable) {

    }

    /**
     * Answers two keys: "v3.imWatch" returns the filter's IM-watch log text, and "hashCode"
     * returns the filter's hashCode as a decimal string. Any other key, or "hashCode" with no
     * filter, returns null.
     */
    @Override
    public String getOptByString(String key){
        if ("v3.imWatch".equals(key) ) {//im消息
            return weilaPushFilter.logGetIMWatch();
        }else if("hashCode".equals(key)){
            if(weilaPushFilter != null){
                return String.valueOf(weilaPushFilter.hashCode());
            }
        }

        return null;
    }
    @Override
    public void setCustZoomFlag(boolean flag){
        if(weilaPushFilter != null) {
            weilaPushFilter.setCustZoomFlag(flag);
        }
    }

    @Override
    public void enableConfLog(boolean enable, String logFilePath){
        if(weilaPushFilter != null) {
            weilaPushFilter.enableConfLog(enable,logFilePath);
        }
    }
    @Override
    public void enablePcmDataCallBack(boolean enable){
        if(weilaPushFilter != null) {
            weilaPushFilter.enablePcmDataCallBack(enable);
        }
    }
    @Override
    public void enableMulPusherInRoom(boolean enable){
        if (weilaPushFilter != null) {
            weilaPushFilter.enableMulPusherInRoom(enable);
        }
    }

    @Override
    public void subscribeOhterRoom(long linkId,int forwardUid) {
        if (weilaPushFilter != null) {
            weilaPushFilter.subscribeOhterRoom(linkId);
        }
    }

    @Override
    public void unSubscribeOtherRoom(long linkId) {
        if (weilaPushFilter != null) {
            weilaPushFilter.unSubscribeOtherRoom(linkId);
        }
    }

    @Override
    public void linkOtherAnchor(long linkId, long forwardUid) {
        if (weilaPushFilter != null) {
            weilaPushFilter.linkOtherAnchor(linkId,forwardUid);
        }
    }
    @Override
    public void unlinkOtherAnchor(long linkId, long anchorId) {
        if (weilaPushFilter != null) {
            weilaPushFilter.unlinkOtherAnchor(linkId,anchorId);
        }
    }

    @Override
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander anchorStatusHandler) {
        if (weilaPushFilter != null) {
            weilaPushFilter.addMRtcAnchorStatusHandle(anchorStatusHandler);
        }
    }

    /**
     * Updates the base class first, then the filter, so both see the same voice-backwards setting.
     */
    @Override
    public void setVoicebackwardsEnable(boolean bEnable) {
        super.setVoicebackwardsEnable(bEnable);
        if(weilaPushFilter != null){
            weilaPushFilter.setVoicebackwardsEnable(bEnable);
        }
    }

    @Override
    public void startSurroundMusicEx(String filePath, boolean loopback, boolean replace, int cycleTimes) {
        if(weilaPushFilter != null){
            weilaPushFilter.startSurroundMusicEx(filePath,loopback,replace,cycleTimes);
        }
    }

    /**
     * Returns the filter's result. With no filter it reports true.
     */
    @Override
    public boolean playEffect(int sound_id, String filePath, int loopCount, double pitch, double gain, boolean publish, double pan) {
        if(weilaPushFilter != null){
            return weilaPushFilter.playEffect(sound_id,filePath,loopCount,pitch,gain,publish);
        }
        return true;
    }

    @Override
    public void stopEffect(int sound_id) {
        if(weilaPushFilter != null){
            weilaPushFilter.stopEffect(sound_id);
        }
    }

    @Override
    public void resumeEffect(int sound_id) {
        if(weilaPushFilter != null){
            weilaPushFilter.resumeEffect(sound_id);
        }
    }

    @Override
    public void pauseEffect(int sound_id) {
        if(weilaPushFilter != null){
            weilaPushFilter.pauseEffect(sound_id);
        }
    }

    @Override
    public void resumeAllEffects() {
        if(weilaPushFilter != null){
            weilaPushFilter.resumeAllEffects();
        }
    }

    @Override
    public void pauseAllEffects() {
        if(weilaPushFilter != null){
            weilaPushFilter.pauseAllEffects();
        }
    }

    @Override
    public void stopAllEffects() {
        if(weilaPushFilter != null){
            weilaPushFilter.stopAllEffects();
        }
    }

    @Override
    public void setVolumeOfEffects(int id, double volume) {
        if(weilaPushFilter != null){
            weilaPushFilter.setVolumeOfEffects(id,volume);
        }
    }

    /**
     * Returns 0 when there is no filter to ask.
     */
    @Override
    public double getVolumeOfEffects(int sound_id) {
        if(weilaPushFilter != null){
            return weilaPushFilter.getVolumeOfEffects(sound_id);
        }
        return 0;
    }

    @Override
    public void setEffectsVolume(double volume) {
        if(weilaPushFilter != null){
            weilaPushFilter.setEffectsVolume(volume);
        }
    }

    @Override
    public double getEffectsVolume() {
        if(weilaPushFilter != null){
            return weilaPushFilter.getEffectsVolume();
        }
        return 0;
    }

    @Override
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        if(weilaPushFilter != null) {
            weilaPushFilter.setVideoMixerBitrate(bitrate, fps, width, height);
        }
    }

    @Override
    public void enableAudio(boolean on) {
        if(weilaPushFilter != null) {
            weilaPushFilter.enableAudio(on);
        }
    }

    @Override
    public void uploadLocalVideo(boolean upload) {
        if (weilaPushFilter != null) {
            weilaPushFilter.uploadLocalVideo(upload);
        }
    }

    @Override
    public void mixAndSetSubVideoPos(long sessionId, String pic, boolean bChat) {
        if (weilaPushFilter != null) {
            weilaPushFilter.mixAndSetSubVideoPos(sessionId, pic, bChat);
        }
    }

    @Override
    public void enableVideo(boolean on) {
        if(weilaPushFilter != null) {
            weilaPushFilter.enableVideo(on);
        }
    }

    @Override
    public void setChannelkey(String key) {
        if(weilaPushFilter != null) {
            weilaPushFilter.setChannelkey(key);
        }
    }

    @Override
    public void setEncryptionSecret(String secret){
        if (weilaPushFilter != null) {
            weilaPushFilter.setEncryptionSecret(secret);
        }
    }

    @Override
    public void setEncryptionMode(String mode){
        if (weilaPushFilter != null) {
            weilaPushFilter.setEncryptionMode(mode);
        }
    }

    @Override
    public void updateChannelkey(String key) {
        if(weilaPushFilter != null) {
            weilaPushFilter.updateChannelkey(key);
        }
    }

    @Override
    public void setRole(int audioRole) {
        if(weilaPushFilter != null) {
            weilaPushFilter.setRole(audioRole);
        }
    }

    /**
     * Returns the filter's result, or -1 when no filter exists.
     */
    @Override
    public int changeRole(int audioRole) {
        if(weilaPushFilter != null) {
            return weilaPushFilter.changeRole(audioRole);
        }
        return -1;
    }

    /**
     * Maps the extern-stream switch onto the filter's dual-stream mode.
     */
    @Override
    public void enableExternStream(boolean enable) {
        if(weilaPushFilter != null) {
            weilaPushFilter.enableDualStreamMode(enable);
        }
    }

    @Override
    public void requestExpectStream(int expectStreamNum,int streamType) {
        if(weilaPushFilter != null) {
            weilaPushFilter.requestExpectStream(expectStreamNum,streamType);
        }
    }

    @Override
    public void sendConferenceDate(String ConferenceData) {
        if(weilaPushFilter != null) {
            weilaPushFilter.sendConferenceDate(ConferenceData);
        }
    }

    @Override
    public void sendCommenMessage(String msg) {

    }

    @Override
    public void setVideoMixerBackgroundImgUrl(String bgUrl) {
        if (weilaPushFilter != null) {
            weilaPushFilter.setVideoMixerBackgroundImgUrl(bgUrl);
        }
    }

    /**
     * Caches the pair as well as forwarding it. Once set, start re-sends this profile and no
     * longer sends the high-quality flag.
     */
    @Override
    public void setAudioProfile(int profile, int scenario) {
        mAudioProfile = profile;
        mAudioScenario = scenario;
        if(weilaPushFilter != null){
            weilaPushFilter.setAudioProfile(profile, scenario);
        }
    }

    @Override
    public void adjustRemoteUserVolumeScale(long uid, float dValue) {
        if (weilaPushFilter != null) {
            weilaPushFilter.adjustRemoteUserVolumeScale(uid,dValue);
        }
    }

    @Override
    public void setForceChangeAudioRouter(boolean useSpeaker, boolean bMorentSetVoip) {
        if (weilaPushFilter != null) {
            weilaPushFilter.setForceChangeAudioRouter(useSpeaker,bMorentSetVoip);
        }
    }

    @Override
    public void updateRtmpUrl(String RtmpUrl){
        if(weilaPushFilter != null){
            weilaPushFilter.updateRtmpUrl(RtmpUrl);
        }
    }

    /**
     * Replays every cached setting onto the filter, makes it the pipeline's sound source, attaches
     * the ext-audio wrapper, then lets the base class start.
     */
    @Override
    public void startRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->WEILA", getClass().getSimpleName() + " startRecord");
        // All three objects must exist. Otherwise the whole method is skipped, including
        // super.startRecord, and nothing starts.
        if (weilaPushFilter != null && mPipeline != null && momoCodec != null) {
            weilaPushFilter.setRoom24hMode(mRoom24hMode);
            weilaPushFilter.setVideoChannellistener(mVideoChannelListener);
            weilaPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
            weilaPushFilter.setVideoTexturelistener(mVideoTextureListener);
            weilaPushFilter.setAvFlag(mAvFag);
            weilaPushFilter.setBusinessType(mBusinessType);
            weilaPushFilter.setAttachedMode(mIsAttach);
            weilaPushFilter.setRoomType(mRoomType);
            // Example: if setAudioHighQualityParameters(true) was the only audio call, the flag is
            // sent. After setAudioProfile(3, 1), the profile 3 and scenario 1 are sent instead.
            if (mAudioProfile == -1){
                weilaPushFilter.setAudioHighQualityParameters(mAudioHighQualityFlg);
            }else {
                weilaPushFilter.setAudioProfile(mAudioProfile,mAudioScenario);
            }
            // Re-adds the latest event handler even though addEventHandler already passed it to
            // the filter when it was set.
            if (mRtcEventHandler != null){
                weilaPushFilter.addEventHandler(mRtcEventHandler);
            }
            if (mRoomMode != -1){
                weilaPushFilter.setRoomMode(mRoomMode,mUseServerAudioMixer);
            }
            // From here the pipeline takes its sound from the filter, so this must come after the
            // filter is configured.
            mPipeline.setSourceSound(weilaPushFilter);
            // Called even when mWrapper is null, so the codec receives whatever the field holds.
            momoCodec.addExtAudio(mWrapper);
            // The wrapper's recorder is set to buffer size 2048, the configured sample rate,
            // channel value 1 and tag "Weila". stopRecord sets it back to the configured channel
            // value with tag "Momo". The cast throws ClassCastException if the wrapper is not an
            // ExtAudioWrapper.
            if (mWrapper != null) {
                ((ExtAudioWrapper)mWrapper).setAudioRecorderBuffSize(2048,mParameters.audioRecoderSampleRate,1,"Weila");
            }
            // Runs last, so the base class starts only after the filter and audio routing are in
            // place.
            super.startRecord();

        }
    }

    /**
     * Base class first, then the filter, keeping both in the same audio-only state.
     */
    @Override
    public void setAudioOnly(boolean is) {
        super.setAudioOnly(is);
        if (weilaPushFilter != null) {
            weilaPushFilter.setAudioOnly(is);
        }
    }

    /**
     * interval and smooth go only to the base class. The handler is also registered on the filter.
     */
    @Override
    public void setAudioOnlyModel(MRtcAudioHandler handler, int interval, int smooth) {
        super.setAudioOnlyModel(handler,interval,smooth);
        if (weilaPushFilter != null) {
            weilaPushFilter.addMRtcAudioHandler(handler);
        }
    }

    @Override
    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx audioPipe) {
        if (weilaPushFilter != null) {
            weilaPushFilter.addMRtcAudioHandlerEx(audioPipe);
        }
    }

    @Override
    public void addMRtcQualityHandler(MRtcQualityHandler qualityHandler) {
        if(weilaPushFilter != null){
        }
    }
    @Override
    public void addMRtcConnectHandler(MRtcConnectHandler connectHandler) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcConnectHandler(connectHandler);
        }
    }
    @Override
    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler mClientRoleChangedHandler) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcMRtcClientRoleChangedHandler(mClientRoleChangedHandler);
        }
    }
    @Override
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle videoLossUpdataHandle){
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcVideoLossHandler(videoLossUpdataHandle);
        }
    }
    @Override
    public void addMRtcChannelHandler(MRtcChannelHandler mRtcChannelHandler){
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcChannelHandler(mRtcChannelHandler);
        }
    }
    @Override
    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander mTokenExpire) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcTokenWillExpireHander(mTokenExpire);
        }
    }
    @Override
    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander musicHandler) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcSurroundMusicHander(musicHandler);
        }
    }
    @Override
    public void addMRtcPusherHandler(MRtcPusherHandler pusherHandler) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcPusherHandler(pusherHandler);
        }
    }
    @Override
    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler mReceiveSeiHandler) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcReceiveSeiHandler(mReceiveSeiHandler);
        }
    }
    @Override
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander mMRtcRealLayoutHandler) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcRealLayloutHandler(mMRtcRealLayoutHandler);
        }
    }
    /**
     * Only calls the base class. The annotation tells lint that callers need API level 19 or
     * higher.
     */
    @Override
    @RequiresApi(api = 19)
    public void setVideoEncodeingBitRate(int bitRate) {
        super.setVideoEncodeingBitRate(bitRate);
    }

    /**
     * Returns the filter's result, or -1 when no filter exists.
     */
    @Override
    public int setEnableSpeakerphone(boolean enable){
        if(weilaPushFilter != null){
            return weilaPushFilter.setEnableSpeakerphone(enable);
        }
        return -1;
    }

    @Override
    public void muteLocalAudioStreamEx(boolean mute){
        if(weilaPushFilter != null){
            weilaPushFilter.muteLocalAudioStreamEx(mute);
        }
    }

    /**
     * Updates the base class first. Muting sets the filter's master level to 0 and its mute
     * status. Unmuting sets the master level to 1.0 and calls muteLocalAudioStream(false). An
     * earlier master level such as 0.6 is therefore replaced by 1.0 after an unmute.
     */
    @Override
    public void muteLocalAudioStream(boolean stop) {
        super.muteLocalAudioStream(stop);
        PipelineLog.getInstance().e("WeilaPush",  "mute >>>>>>" +stop);
        if(weilaPushFilter != null){
            if(stop) {
                weilaPushFilter.setMasterAudioLevel(0.0f);
                weilaPushFilter.setMuteStatus(true);
            } else {
                weilaPushFilter.setMasterAudioLevel(1.0f);
                weilaPushFilter.muteLocalAudioStream(false);
            }
        }

    }
    @Override
    public void muteAllRemoteAudioStream(boolean mute){
        if(weilaPushFilter !=null){
            weilaPushFilter.muteAllRemoteAudioStream(mute);
        }
    }
    @Override
    public void muteRemoteAudioStream(long uid,boolean mute){
        if(weilaPushFilter !=null){
            weilaPushFilter.muteRemoteAudioStream(uid,mute);
        }
    }

    @Override
    public void muteLocalVideoStream(boolean stop) {
        if(weilaPushFilter != null){
            weilaPushFilter.muteLocalVideoStream(stop);
        }
    }
    @Override
    public void muteRemoteVideoStream(long userId,boolean stop){
        if(weilaPushFilter != null){
            weilaPushFilter.muteRemoteVideoStream(userId, stop);
        }
    }
    @Override
    public void muteAllRemoteVideoStream(boolean stop){
        if(weilaPushFilter != null){
            weilaPushFilter.muteAllRemoteVideoStream(stop);
        }
    }
    @Override
    public void adjustPlaybackSignalVolume(int dValue) {
        if (weilaPushFilter != null) {
            weilaPushFilter.adjustPlaybackSignalVolume(dValue);
        }
    }
    /**
     * Order matters: the pipeline stops this codec, then the base class stops, then the wrapper is
     * set back to its normal recording setup.
     */
    @Override
    public void stopRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->WEILA", getClass().getSimpleName() + " stopRecord");
        if (mPipeline != null) {
            mPipeline.stopRecord(momoCodec);
        }
        super.stopRecord();
        if (mWrapper != null) {
            // Re-registers the headset-plug receiver with the manual-headset setting. It then
            // restores the buffer with the configured channel value and tag "Momo", undoing what
            // start set.
            mWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
            ((ExtAudioWrapper)mWrapper).setAudioRecorderBuffSize(2048,mParameters.audioRecoderSampleRate,mParameters.audioRecoderChannelConfig,"Momo");
        }
    }

    /**
     * Cached for the next start and forwarded now.
     */
    @Override
    public void setVideoChannelListener(VideoChannelListener videoChannellistener) {
        mVideoChannelListener=videoChannellistener;
        if(weilaPushFilter != null){
            weilaPushFilter.setVideoChannellistener(videoChannellistener);
        }
    }

    @Override
    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener) {
        mVideoTextureListener=videoTexturelistener;
        if(weilaPushFilter != null){
            weilaPushFilter.setVideoTexturelistener(videoTexturelistener);
        }
    }

    /**
     * Adapts the caller's OnVideoTextureListener into the VideoChannelListenerEx that the filter
     * expects. It caches the adapter and forwards it to the filter.
     */
    @Override
    public void setVideoChannelListenerExt(OnVideoTextureListener videoChannellistener) {
        // A null listener clears both the cached adapter and the filter's listener, then returns
        // before any adapter is built.
        if (videoChannellistener == null) {
            mVideoChannellistenerEx = null;
            if (weilaPushFilter != null) {
                weilaPushFilter.setVideoChannellistenerEx(null);
            }
            return;
        }

        mVideoChannellistenerEx = new VideoChannelListenerEx() {
            @Override
            public void onVideoChannelAdded(long userID, TextureInput ts, int width, int height) {
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->WEILA", getClass().getSimpleName() + "----" + "onVideoChannelAddedExt: userID=" + userID);
                if (videoChannellistener != null) {
                    // Each added channel gets a new TexturePipeline that wraps the filter's
                    // TextureInput together with this pusher's pipeline and parameters, tagged
                    // with the user id.
                    videoChannellistener.onVideoChannelAdded(userID, new TexturePipeline(mPipeline, mParameters, ts, userID), width, height);
                }
            }

            @Override
            public void onVideoChannelRemove(long userID, int reason) {
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->WEILA", getClass().getSimpleName() + "----" + "onVideoChannelRemoveExt: userID=" + userID);
                if (videoChannellistener != null) {
                    // Removal is passed through unchanged, with the same user id and reason.
                    videoChannellistener.onVideoChannelRemove(userID, reason);
                }
            }
        };
        if(weilaPushFilter != null){
            weilaPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
        }
    }

    /**
     * Cached for replay at start and forwarded now.
     */
    @Override
    public void setAttachedMode(boolean AttachedMode){
        mIsAttach = AttachedMode;
        if(weilaPushFilter != null){
            weilaPushFilter.setAttachedMode(AttachedMode);
        }
    }

    /**
     * Stored and forwarded; start does not replay this one.
     */
    @Override
    public void setStreamReplaceMode(boolean StreamReplaceMode){
        mIsStreamReplace = StreamReplaceMode;
        if(weilaPushFilter != null){
            weilaPushFilter.setStreamReplaceMode(StreamReplaceMode);
        }
    }

    @Override
    public void setSendFramesForPublised(int num){
        if(weilaPushFilter != null){
            weilaPushFilter.setSendFramesForPublised(num);
        }
    }

    @Override
    public void muteSingerAudioStream(boolean mute) {
        if(weilaPushFilter != null){
            weilaPushFilter.muteSingerAudioStream(mute);
        }
    }

    /**
     * Replaces the default 2 in the cache and forwards the value.
     */
    @Override
    public void setAvFlag(int avFlag) {
        mAvFag=avFlag;
        if(weilaPushFilter != null){
            weilaPushFilter.setAvFlag(avFlag);
        }
    }

    /**
     * The value goes to three places: the base class, the mBusinessType field that start replays,
     * and the filter.
     */
    @Override
    public void setBusinessType(int BusinessType) {
        super.setBusinessType(BusinessType);
        mBusinessType = BusinessType;
        if( weilaPushFilter != null) {
            weilaPushFilter.setBusinessType(BusinessType);
        }
    }

    @Override
    public void setRoomType(int RoomType) {
        mRoomType=RoomType;
        if(weilaPushFilter != null){
            weilaPushFilter.setRoomType(RoomType);
        }
    }

    @Override
    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle mMRtcLRemoteStatsUpdataHandle) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcLRemoteStatsUpdataHandle(mMRtcLRemoteStatsUpdataHandle);
        }
    }

    @Override
    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander mRtcAudioStatsUpdataHander) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcAudioStatsUpdataHandler(mRtcAudioStatsUpdataHander);
        }
    }
    @Override
    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle mRtcStatsUpdataHandle) {
        if(weilaPushFilter != null){
            weilaPushFilter.addMRtcStatsUpdataHandle(mRtcStatsUpdataHandle);
        }
    }
    /**
     * Overwrites any earlier cached handler, so only the last one is re-added at start.
     */
    @Override
    public void addEventHandler(MRtcEventHandler mRtcEventHandler) {
        this.mRtcEventHandler = mRtcEventHandler;
        if(weilaPushFilter != null){
            weilaPushFilter.addEventHandler(mRtcEventHandler);
        }
    }

    /**
     * Not cached, so the adapter reaches the filter only through this call and is not replayed at
     * start.
     */
    @Override
    public void setRtcEventHandlerAdapter(RtcEventHandlerAdapter mRtcEventHandlerAdapter){
        if(weilaPushFilter != null){
            weilaPushFilter.setRtcHandlerAdapter(mRtcEventHandlerAdapter);
        }
    }

    /**
     * The cached flag matters at start only while no audio profile has been set.
     */
    @Override
    public void setAudioHighQualityParameters(boolean useHighQuality) {
        mAudioHighQualityFlg=useHighQuality;
        if(weilaPushFilter != null){
            weilaPushFilter.setAudioHighQualityParameters(useHighQuality);
        }
    }

    @Override
    public void changeVideoEncodeSize(){}

    @Override
    public void setOnMemberStateListener(OnMemberState OnMemberStateListener){

    }

    /**
     * Filter first, then base class, for pause, resume and stop of surround music alike.
     */
    @Override
    public void pauseSurroundMusic() {
        if (weilaPushFilter != null) {
            weilaPushFilter.pauseSurroundMusic();
        }
        super.pauseSurroundMusic();
    }

    @Override
    public void resumeSurroundMusic() {
        if (weilaPushFilter != null) {
            weilaPushFilter.resumeSurroundMusic();
        }
        super.resumeSurroundMusic();
    }

    /**
     * The filter seeks in whole seconds. The cast to int applies before the division: 90500 ms
     * becomes 90500 / 1000 = 90 s, and the remainder is dropped. The base class gets the original
     * milliseconds.
     */
    @Override
    public void seekToSurroundMusic(long msec) {
        if (weilaPushFilter != null) {
            weilaPushFilter.seekToSurroundMusic((int) msec / 1000);
        }
        super.seekToSurroundMusic(msec);
    }

    /**
     * Converts the filter's seconds back to milliseconds: a position of 42 returns 42000. With no
     * filter it returns 0.
     */
    @Override
    public long getSurroundMusicPos() {
        if (weilaPushFilter != null) {
            return weilaPushFilter.getSurroundMusicPos() * 1000L;
        }
        return 0;
    }

    /**
     * Same seconds-to-milliseconds conversion as the position, and 0 with no filter.
     */
    @Override
    public long getSurroundMusicDuration() {
        if (weilaPushFilter != null) {
            return weilaPushFilter.getSurroundMusicDuration() * 1000L;
        }
        return 0;
    }


    @Override
    public void pauseRecording() {
        if ( weilaPushFilter != null) {
            weilaPushFilter.pauseRecording();
        }
    }

    @Override
    public void resumeRecording() {
        if ( weilaPushFilter != null) {
            weilaPushFilter.resumeRecording();
        }
    }

    /**
     * Returns the filter itself, so audio consumers talk to it directly.
     */
    @Override
    public IAudioCodecInput getAudioInput() {
        return weilaPushFilter;
    }

    /**
     * Always returns true, whether or not a filter existed to start the music.
     */
    @Override
    public boolean startSurroundMusic(String filePath) {
        if (weilaPushFilter != null) {
           weilaPushFilter.startSurroundMusic(filePath);
        }
        return true;
    }

    /**
     * Filter first, then base class, so both hold the same master level.
     */
    @Override
    public void setMasterAudioLevel(float level) {
        if (weilaPushFilter != null) {
            weilaPushFilter.setMasterAudioLevel(level);
        }
        super.setMasterAudioLevel(level);
    }

    @Override
    public void setSlaveAudioLevel(float level) {
        if (weilaPushFilter != null) {
            weilaPushFilter.setSlaveAudioLevel(level);
        }
        super.setSlaveAudioLevel(level);
    }

    /**
     * Prefers the filter's value and falls back to the base class only when there is no filter.
     * getMasterAudioLevel does the same.
     */
    @Override
    public float getSlaveAudioLevel() {
        if (weilaPushFilter != null) {
            return weilaPushFilter.getSlaveAudioLevel();
        }
        return super.getSlaveAudioLevel();
    }

    @Override
    public float getMasterAudioLevel() {
        if (weilaPushFilter != null) {
            return weilaPushFilter.getMasterAudioLevel();
        }
        return super.getMasterAudioLevel();
    }

    /**
     * Installs the callback on the pipeline through an adapter that forwards each SavedFrames to l
     * and returns l's result. Nothing happens at all unless both the filter and the pipeline
     * exist.
     */
    @Override
    public void setOnFrameAvailabelCallback(final AudioInput.OnAudioFrameAvailabel l) {
        if (weilaPushFilter != null && mPipeline != null) {
            if(l != null) {
                mPipeline.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
                    @Override
                    public SavedFrames onAudioFrameAvailable(SavedFrames savedFrames) {
                        return l.onAudioFrameAvailable(savedFrames);
                    }
                });
            } else {
                // Passing null removes the pipeline's callback.
                mPipeline.setOnFrameAvailabelCallback(null);
            }
            // The base class's own callback is set to null, leaving the pipeline adapter as the
            // only path to l.
            super.setOnFrameAvailabelCallback(null);
        }
    }

    @Override
    public void ignoreMonitor(boolean yes) {
        if (weilaPushFilter != null) {
           weilaPushFilter.ignoreMonitor(yes);
        }
    }

    @Override
    public void stopSurroundMusic() {
        if (weilaPushFilter != null) {
          weilaPushFilter.stopSurroundMusic();
        }
        super.stopSurroundMusic();
    }

    /**
     * Unlike stopSurroundMusic, this does not call the base class.
     */
    @Override
    public void stopSurroundMusic_NoDelay() {
        if (weilaPushFilter != null) {
           weilaPushFilter.stopSurroundMusic_NoDelay();
        }
    }

    //设置音调
    @Override
    public void setAudioMixingPitch(int pitch){
        if (weilaPushFilter != null) {
            weilaPushFilter.setAudioMixingPitch(pitch);
        }
    }

    /**
     * Has no effect in this pipeline, and neither do the two dynamic-scaling methods below.
     */
    @Override
    public void setReplaceStream(boolean replace) {
    }

    @Override
    public void setDynamicScaling(boolean enable) {
    }

    @Override
    public void resetDynamicScaling() {
    }


    /**
     * Records the last music path given to setMusicPath.
     */
    private String mSurroundMusicURL = "";
    /**
     * Updates the base class, then switches the wrapper to ext-audio provider 1 and gives it the
     * same path and temp directory.
     */
    @Override
    public void setMusicPath(final String strPlayFile, final String strTempDir){

        mSurroundMusicURL = strPlayFile;
        super.setMusicPath(strPlayFile,strTempDir);
        if (mWrapper != null){
            mWrapper.setExtAudioProvider(1);
            mWrapper.setMusicPath(strPlayFile,strTempDir);
        }
    }
    /**
     * The filter starts its KTV mix before the wrapper starts playback, so the music is mixed from
     * its first frames. stopPlayMusic undoes both in the same order.
     */
    @Override
    public void startPlayMusic(long nStartTime){
        if (weilaPushFilter !=null){
            weilaPushFilter.startMix_KTV();
        }
        if (mWrapper != null){
            mWrapper.startPlayMusic(nStartTime);
        }
    }
    /**
     * Same as the one-argument form, but also passes the mute flag to the wrapper.
     */
    @Override
    public void startPlayMusic(long nStartTime, boolean bPlayMute){
        if (weilaPushFilter !=null){
            weilaPushFilter.startMix_KTV();
        }
        if (mWrapper != null){
            mWrapper.startPlayMusic(nStartTime,bPlayMute);
        }
    }
    /**
     * Seeks only in the wrapper; the filter's surround-music seek is a separate path.
     */
    @Override
    public void seekMusic(final long currentPos){
        if (mWrapper != null){
            mWrapper.seekMusic(currentPos);
        }
    }
    /**
     * Returns 0 when there is no wrapper; getMusicDuration does the same.
     */
    @Override
    public long getCurrentPos() {
        long ret =0;
        if (mWrapper != null) {
            ret = mWrapper.getCurrentPos();
        }
        return ret;
    }

    @Override
    public long getMusicDuration() {
        long ret =0;
        if (mWrapper != null) {
            ret =  mWrapper.getMusicDuration();;
        }
        return ret;
    }

    @Override
    public void pasePlayMusic() {
        if (mWrapper != null) {
            mWrapper.pasePlayMusic();;
        }
    }

    @Override
    public void resumePlayMusic() {
        if (mWrapper != null) {
            mWrapper.resumePlayMusic();
        }
    }
    @Override
    public void setMusicPitch(int pitch) {
        if (mWrapper != null) {
            mWrapper.setMusicPitch(pitch);
        }
    }
    @Override
    public void setMusicVolume(float fVolume) {
        if (mWrapper != null) {
            mWrapper.setMusicVolume(fVolume);
        }

    }

    /**
     * Returns 1 when there is no wrapper.
     */
    @Override
    public float getMusicVolume() {
        float ret =1;
        if (mWrapper != null) {
            ret = mWrapper.getMusicVolume();
        }
        return ret;
    }

    /**
     * Stops the filter's KTV mix, then the wrapper's playback.
     */
    @Override
    public void stopPlayMusic(){
        if (weilaPushFilter != null){
            weilaPushFilter.stopMix_KTV();
        }
        if (mWrapper != null){
            mWrapper.stopPlayMusic();
        }
    }
    /**
     * Releases only the wrapper's player and does not call stopMix_KTV; only stopPlayMusic does
     * that.
     */
    @Override
    public void releasePlayMusic(){
        if (mWrapper != null){
            mWrapper.releasePlayMusic();
        }
}

    @Override
    public void enableAudioStereo(boolean enable) {
    }


    /**
     * Estimates the upload rate in kbit/s from the growth of the filter's written-byte count since
     * the previous call. mPreRtmpSize and mPreTime hold that previous count and time.
     */
    @Override
    public int getCurNetState() {
        // On the first call the timestamp is seeded with now, so the elapsed time is near zero and
        // the result is usually 0.
        if (mPreTime == 0){
            mPreTime = System.currentTimeMillis();
        }
        int ret = 0;
        if (weilaPushFilter != null) {
            // If the count did not grow, this raw difference, zero or negative, is what gets
            // returned.
            ret = (int) (weilaPushFilter.getWriteByte() - mPreRtmpSize);
            if (ret > 0) {
                // Example: 64000 bytes over 2000 ms gives 32 bytes/ms, times 1000 = 32000 B/s,
                // times 8 = 256000 bit/s, and 256000 / 1024 = 250. An elapsed time of 0 returns 0
                // instead of dividing by zero.
                long elapsed = System.currentTimeMillis() - mPreTime;
                // bytes since last call -> kbit/s
                ret = elapsed > 0 ? (int) (((ret * 1.0f) / elapsed) * 1000 * 8) / 1024 : 0;
            }
            // The baseline moves to now on every call, so each result covers only the interval
            // since the last call.
            mPreRtmpSize = weilaPushFilter.getWriteByte();
            mPreTime = System.currentTimeMillis();
        }
        return ret;
    }

    /**
     * Mirrors startRecord step for step, including the replay of cached settings, but ends in the
     * base class's start that does not join a room.
     */
    @Override
    public void startRecordWithNotJoinRoom() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->WEILA", getClass().getSimpleName() + " startRecord");
        if (weilaPushFilter != null && mPipeline != null && momoCodec != null) {
            weilaPushFilter.setRoom24hMode(mRoom24hMode);
            weilaPushFilter.setVideoChannellistener(mVideoChannelListener);
            weilaPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
            weilaPushFilter.setVideoTexturelistener(mVideoTextureListener);
            weilaPushFilter.setAvFlag(mAvFag);
            weilaPushFilter.setBusinessType(mBusinessType);
            weilaPushFilter.setAttachedMode(mIsAttach);
            weilaPushFilter.setRoomType(mRoomType);
            if (mAudioProfile == -1){
                weilaPushFilter.setAudioHighQualityParameters(mAudioHighQualityFlg);
            }else {
                weilaPushFilter.setAudioProfile(mAudioProfile,mAudioScenario);
            }
            if (mRtcEventHandler != null){
                weilaPushFilter.addEventHandler(mRtcEventHandler);
            }
            if (mRoomMode != -1){
                weilaPushFilter.setRoomMode(mRoomMode,mUseServerAudioMixer);
            }
            mPipeline.setSourceSound(weilaPushFilter);
            momoCodec.addExtAudio(mWrapper);
            if (mWrapper != null) {
                ((ExtAudioWrapper)mWrapper).setAudioRecorderBuffSize(2048,mParameters.audioRecoderSampleRate,1,"Weila");
            }
            super.startRecordWithNotJoinRoom();

        }
    }

    /**
     * Re-sends a set room mode just before joining, so a mode changed after start is applied to
     * the room being joined.
     */
    @Override
    public void JoinRoom(String RoomName, int uid) {
        if (mRoomMode != -1 && weilaPushFilter != null){
            weilaPushFilter.setRoomMode(mRoomMode,mUseServerAudioMixer);
        }
        super.JoinRoom(RoomName, uid);
    }

    /**
     * Mirrors stopRecord, but the pipeline and base class stop without leaving the room. The
     * wrapper is restored in the same way.
     */
    @Override
    public void stopRecordWithNotLeaveRoom() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->WEILA", getClass().getSimpleName() + " stopRecord");
        if (mPipeline != null) {
            mPipeline.stopRecordWithNotLeaveRoom(momoCodec);
        }
        super.stopRecordWithNotLeaveRoom();
        if (mWrapper != null) {
            mWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
            ((ExtAudioWrapper)mWrapper).setAudioRecorderBuffSize(2048,mParameters.audioRecoderSampleRate,mParameters.audioRecoderChannelConfig,"Momo");
        }
    }

    /**
     * Delegates only to the pipeline; the wrapper's recorder setup is left as it is.
     */
    @Override
    public void LeaveRoom() {
        if (mPipeline != null) {
            mPipeline.LeaveRoom();
        }
    }

    /**
     * Registers the handler on the filter under its addExitRoomHandler name; it is not cached or
     * replayed at start.
     */
    @Override
    public void addMRtcExitRoomHandler(MRtcExitRoomHandler momoRtcExitRoomHandler){
        if(weilaPushFilter != null){
            weilaPushFilter.addExitRoomHandler(momoRtcExitRoomHandler);
        }
    }
}
