/*
 * Adapts the link-mic pusher interface onto an AgoraPushFilter that the constructors obtain from
 * MomoPipelineExtFactory and also store as momoCodec, so the base pipeline and this class drive
 * the same object. Most methods forward a call to that filter when it is non-null. Some settings
 * (AV flag, room type, business type, the three video listeners, event handler, attach mode, room
 * mode) are also kept in fields, and startRecord or startRecordWithNotJoinRoom re-apply them to
 * the filter before handing control to the base class. Starting switches the external audio
 * wrapper's recorder buffer to a mono or stereo layout tagged "Agora"; the two stop paths restore
 * the parameters' channel layout under another tag. Remote video channels are wrapped in
 * TexturePipeline objects tracked per user, and music playback is split between the filter's mix
 * calls and the wrapper.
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
import com.immomo.medialog.MediaConfigsForIJK;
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
import com.dorviria.piplineext.codec.AgoraPushFilter;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.implement.input.TexturePipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;

import io.agora.rtc.RtcEngine;

import java.security.InvalidParameterException;

public class AgoraPusherPipeline extends BasePusherPipline implements ILinkMicPusherPipeline {


    /**
     * Typed view of momoCodec, set only in the constructors, so filter-specific calls need no
     * cast.
     */
    AgoraPushFilter agoraPushFilter;
    /**
     * Cached AV flag, re-sent to the filter by both start methods; it starts at 2 until setAvFlag
     * changes it.
     */
    private int mAvFag = 2;
    /**
     * Cached room type, starting at -1; both start methods forward it whatever its value, unlike
     * mRoomMode.
     */
    private int mRoomType = -1;

    /**
     * Builds the base pipeline first, because the factory call reads mPipeline, its root render
     * and post-event hooks. This overload also passes the given AppID to the factory.
     */
    public AgoraPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline, @NonNull ISourceInput input, @NonNull MRRecordParameters parameters, @NonNull ISurroundMusicExt surroundMusic, String AppID) {
        super(activity, momoPipline, input, parameters, surroundMusic);
        momoCodec = MomoPipelineExtFactory.createAgoraPushFilter(getContext(), mPipeline, mPipeline.getRootRender(), mPipeline.getPostEvent(), parameters, AppID);
        // A null result also fails instanceof, so construction throws rather than leave
        // agoraPushFilter unset.
        if (momoCodec instanceof AgoraPushFilter) {
            agoraPushFilter = (AgoraPushFilter) momoCodec;
        } else {
            throw new InvalidParameterException("createAgoraPushFilter create must instanceof AgoraPushFilter");
        }
    }

    /**
     * Same as the other constructor but lets the factory choose the app ID, since none is passed.
     */
    public AgoraPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline, @NonNull ISourceInput input, @NonNull MRRecordParameters parameters, @NonNull ISurroundMusicExt surroundMusic) {
        super(activity, momoPipline, input, parameters, surroundMusic);
        momoCodec = MomoPipelineExtFactory.createAgoraPushFilter(getContext(), mPipeline, mPipeline.getRootRender(), mPipeline.getPostEvent(), parameters);
        if (momoCodec instanceof AgoraPushFilter) {
            agoraPushFilter = (AgoraPushFilter) momoCodec;
        } else {
            throw new InvalidParameterException("createAgoraPushFilter create must instanceof AgoraPushFilter");
        }
    }

    /**
     * Returns true once the request is forwarded to the filter, not on the filter's own outcome;
     * false only when there is no filter.
     */
    @Override
    public boolean playEffect(int soundId, String filePath,
                              int loopCycles, double pitch, double gain, boolean loopback,
                              double pan) {
        if (agoraPushFilter != null) {
            agoraPushFilter.playEffect(soundId, filePath,
                    loopCycles, pitch, gain, loopback,
                    pan);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void stopEffect(int soundId) {
        if (agoraPushFilter != null) {
            agoraPushFilter.stopEffect(soundId);
        }
    }

    @Override
    public void resumeEffect(int soundId) {
        if (agoraPushFilter != null) {
            agoraPushFilter.resumeEffect(soundId);
        }
    }

    @Override
    public void pauseEffect(int soundId) {
        if (agoraPushFilter != null) {
            agoraPushFilter.pauseEffect(soundId);
        }
    }

    @Override
    public void resumeAllEffects() {
        if (agoraPushFilter != null) {
            agoraPushFilter.resumeAllEffects();
        }
    }

    @Override
    public void pauseAllEffects() {
        if (agoraPushFilter != null) {
            agoraPushFilter.pauseAllEffects();
        }
    }

    @Override
    public void forwardDownlinkAudio(long userid, boolean isForwark) {
        if (agoraPushFilter != null) {
            agoraPushFilter.forwardDownlinkAudio(userid, isForwark);
        }
    }

    @Override
    public void stopAllEffects() {
        if (agoraPushFilter != null) {
            agoraPushFilter.stopAllEffects();
        }
    }

    @Override
    public void setVolumeOfEffects(int soundId, double volume) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setVolumeOfEffects(soundId, volume);
        }
    }

    @Override
    public void setEffectsVolume(double volume) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setEffectsVolume(volume);
        }
    }

    @Override
    public void enableWebSdkInteroperability(boolean enabled) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableWebSdkInteroperability(enabled);
        }
    }

    /**
     * Answers only two keys, "v3.imWatch" (the filter's IM watch log string) and "hashCode" (the
     * filter's hash code as decimal text); any other key gives null.
     */
    @Override
    public String getOptByString(String key) {
        if ("v3.imWatch".equals(key)) {
            return agoraPushFilter.logGetIMWatch();
        } else if ("hashCode".equals(key)) {
            if (null != agoraPushFilter) {
                return String.valueOf(agoraPushFilter.hashCode());
            }
        }

        return null;
    }

    /**
     * Falls back to 0 when there is no filter, so callers cannot tell "no filter" from a silent
     * volume.
     */
    @Override
    public double getEffectsVolume() {
        if (agoraPushFilter != null) {
            return agoraPushFilter.getEffectsVolume();
        } else {
            return 0;
        }
    }

    @Override
    public void sendConferenceDate(String message) {
        if (agoraPushFilter != null) {
            agoraPushFilter.sendConferenceDate(message);
        }
    }

    @Override
    public void sendCommenMessage(String message) {

    }

    @Override
    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setRecordPcmDataCallback(callback);
        }
    }

    @Override
    public void setVideoMixerBackgroundImgUrl(String url) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setVideoMixerBackgroundImgUrl(url);
        }
    }

    @Override
    public void setReconnectTimeoutSeconds(int seconds) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setReconnectTimeoutSeconds(seconds);
        }
    }

    @Override
    public void setNsStatus(boolean enable, int level) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setNsStatus(enable, level);
        }
    }

    /**
     * The base class is updated before the filter, so both layers hold the same setting.
     */
    @Override
    public void setVoicebackwardsEnable(boolean enable) {
        super.setVoicebackwardsEnable(enable);
        if (agoraPushFilter != null) {
            agoraPushFilter.setVoicebackwardsEnable(enable);
        }
    }

    @Override
    public void setAudioProfile(int profile, int scenario) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setAudioProfile(profile, scenario);
        }
    }

    @Override
    public void setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
        }
    }

    @Override
    public void enablePcmDataCallBack(boolean enable) {

    }

    @Override
    public void setRunOnSimulators(boolean isRunOnSimulators) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setRunOnSimulators(isRunOnSimulators);
        }
    }

    /**
     * Always returns 0; the filter's result, if any, is not passed back.
     */
    @Override
    public int setMomoParms(int key, String value) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setMomoParms(key, value);
        }
        return 0;
    }

    /**
     * Routes to the filter's separate muteLocalAudioStreamForEx path, not to muteLocalAudioStream.
     */
    @Override
    public void muteLocalAudioStreamEx(boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteLocalAudioStreamForEx(isMuted);
        }
    }

    @Override
    public void enableMulPusherInRoom(boolean enable) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableMulPusherInRoom(enable);
        }
    }

    @Override
    public void linkOtherAnchor(long sessionId, long userId) {
        if (agoraPushFilter != null) {
            agoraPushFilter.linkOtherAnchor(sessionId, userId);
        }
    }

    @Override
    public void unlinkOtherAnchor(long sessionId, long userId) {
        if (agoraPushFilter != null) {
            agoraPushFilter.unlinkOtherAnchor(sessionId, userId);
        }
    }

    @Override
    public void updateRtmpUrl(String url) {
        if (agoraPushFilter != null) {
            agoraPushFilter.updateRtmpUrl(url);
        }
    }

    @Override
    public void subscribeOhterRoom(long channelId, int uid) {
        if (agoraPushFilter != null) {
            agoraPushFilter.subscribeOhterRoom(channelId, uid);
        }
    }

    @Override
    public void unSubscribeOtherRoom(long channelId) {
        if (agoraPushFilter != null) {
            agoraPushFilter.unSubscribeOtherRoom(channelId);
        }
    }

    @Override
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander statusHander) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcAnchorStatusHandle(statusHander);
        }
    }

    @Override
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander statusHander) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcRealLayloutHandler(statusHander);
        }
    }

    @Override
    public void enableConfLog(boolean enable, String DumpPath) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableConfLog(enable, DumpPath);
        }
    }

    @Override
    public void startSurroundMusicEx(String filePath, boolean filePlay, boolean filePublish, int cycle) {
        if (agoraPushFilter != null) {
            agoraPushFilter.startSurroundMusicEx(filePath, filePlay, filePublish, cycle);
        }
    }

    @Override
    public void setCustZoomFlag(boolean CustZoomFlag) {

    }

    /**
     * A null JSON string is dropped here and never reaches the filter; non-null text goes to the
     * engine parameter setter.
     */
    @Override
    public void setParameters(String jsonStr) {
        if (agoraPushFilter != null && jsonStr != null) {
            agoraPushFilter.setEngineParameters(jsonStr);
        }

    }

    @Override
    public void enableCommMode(boolean enableFlag) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableCommMode(enableFlag);
        }
    }

    @Override
    public void setVideoMixerBitrate(int bitrate, int framerate, int width, int height) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setVideoMixerBitrate(bitrate, framerate, width, height);
        }
    }

    @Override
    public void enableAudio(boolean enable) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableAudio(enable);
        }
    }

    @Override
    public void setVideoEnable(boolean enable) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setVideoEnable(enable);
        }
    }

    @Override
    public void enableVideo(boolean enable) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableVideo(enable);
        }
    }

    @Override
    public void setChannelkey(String channelkey) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setChannelkey(channelkey);
        }
    }

    /**
     * The base class records audio-only mode first, then the filter gets the same value.
     */
    @Override
    public void setAudioOnly(boolean isOnlyAudio) {
        super.setAudioOnly(isOnlyAudio);
        if (agoraPushFilter != null) {
            agoraPushFilter.setAudioOnly(isOnlyAudio);
        }
    }

    @Override
    public void setEncryptionSecret(String enKey) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setEncryptionSecret(enKey);
        }
    }

    @Override
    public void setEncryptionMode(String enMode) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setEncryptionMode(enMode);
        }
    }

    @Override
    public void updateChannelkey(String channelkey) {
        if (agoraPushFilter != null) {
            agoraPushFilter.updateChannelkey(channelkey);
        }
    }

    @Override
    public void setRole(int role) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setRole(role);
        }
    }

    /**
     * Returns the filter's result, or -1 when there is no filter.
     */
    @Override
    public int changeRole(int role) {
        if (agoraPushFilter != null) {
            return agoraPushFilter.changeRole(role);
        }
        return -1;
    }

    /**
     * Maps "extern stream" onto the filter's dual-stream mode.
     */
    @Override
    public void enableExternStream(boolean enable) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableDualStreamMode(enable);
        }
    }

    @Override
    public void requestExpectStream(int uid, int index) {
        if (agoraPushFilter != null) {
            agoraPushFilter.requestExpectStream(uid, index);
        }
    }

    @Override
    public void adjustRemoteUserVolumeScale(long uid, float scale) {
        if (agoraPushFilter != null) {
            agoraPushFilter.adjustRemoteUserVolumeScale(uid, scale);
        }
    }

    @Override
    public void setForceChangeAudioRouter(boolean useDefault, boolean force) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setForceChangeAudioRouter(useDefault, force);
        }
    }

    /**
     * Order matters: all cached settings are pushed into the filter before super.startRecord runs,
     * so values set before the filter was started, or while it was stopped, take effect.
     */
    @Override
    public void startRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " startRecord");
        if (null != agoraPushFilter) {
            agoraPushFilter.setAvFlag(mAvFag);
            agoraPushFilter.setRoomType(mRoomType);
            agoraPushFilter.setBusinessType(mBusinessType);
            agoraPushFilter.setVideoChannellistener(mVideoChannellistener);
            agoraPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
            agoraPushFilter.setVideoTexturelistener(mVideoTextureListener);
            // Only the single most recent handler from addEventHandler is kept, so this re-adds at
            // most that one.
            agoraPushFilter.addEventHandler(mRtcEventHandler);
            agoraPushFilter.setAttachedMode(mIsAttach);
        }

        // Room mode is only sent when setRoomMode was called; -1 is the unset value and leaves the
        // filter's own default.
        if (mRoomMode != -1) {
            agoraPushFilter.setRoomMode(mRoomMode, mUseServerAudioMixer);
        }

        // Makes the filter the pipeline's sound source before the base class starts recording.
        mPipeline.setSourceSound(agoraPushFilter);

        if (momoCodec == null) {
            return;
        }
        // Attaches the base class's external audio wrapper to the codec so its audio is mixed into
        // the pushed stream.
        momoCodec.addExtAudio(mWrapper);
        // Buffer size 2048 at the configured sample rate; channels are 2 when the headset media
        // config is enabled, else 1. The cast needs mWrapper to be an ExtAudioWrapper or it throws
        // ClassCastException.
        if (null != mWrapper) {
            int channels = 1;
            if (MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset()) {
                channels = 2;
            }
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, channels, "Agora");
        }
        super.startRecord();
    }

    /**
     * The base class keeps interval and smooth; the filter only receives the handler.
     */
    @Override
    public void setAudioOnlyModel(MRtcAudioHandler handler, int interval, int smooth) {
        super.setAudioOnlyModel(handler, interval, smooth);
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcAudioHandler(handler);
        }
    }

    @Override
    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcAudioHandlerEx(handler);
        }
    }

    @Override
    public void addMRtcQualityHandler(MRtcQualityHandler handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcQualityHandler(handler);
        }
    }

    @Override
    public void addMRtcConnectHandler(MRtcConnectHandler handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcConnectHandler(handler);
        }
    }

    @Override
    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcMRtcClientRoleChangedHandler(handler);
        }
    }

    @Override
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle handler) {

    }

    @Override
    public void addMRtcChannelHandler(MRtcChannelHandler handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcChannelHandler(handler);
        }
    }

    @Override
    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hander) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcTokenWillExpireHander(hander);
        }
    }

    @Override
    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander hander) {

    }

    @Override
    public void addMRtcPusherHandler(MRtcPusherHandler handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcPusherHandler(handler);
        }
    }

    @Override
    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler handler) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcReceiveSeiHandler(handler);
        }
    }

    /**
     * Exposes the filter's RtcEngine, or null when there is no filter.
     */
    @Override
    public RtcEngine getAgoraEngine() {
        if (agoraPushFilter != null) {
            return agoraPushFilter.getAgoraEngine();
        }
        return null;
    }

    @Override
    @RequiresApi(api = 19)
    public void setVideoEncodeingBitRate(int bitrate) {
        super.setVideoEncodeingBitRate(bitrate);
    }


    /**
     * Returns the filter's result, or -1 when there is no filter.
     */
    @Override
    public int setEnableSpeakerphone(boolean enabled) {
        if (agoraPushFilter != null) {
            return agoraPushFilter.setEnableSpeakerphone(enabled);
        }
        return -1;
    }

    /**
     * Muting only drops the filter's master level to 0 and does not call muteLocalAudioStream on
     * it. Unmuting sets the level to 1 and unmutes the stream, so any earlier custom master level
     * is replaced by 1.
     */
    @Override
    public void muteLocalAudioStream(boolean isMuted) {
        super.muteLocalAudioStream(isMuted);
        if (agoraPushFilter != null) {
            if (isMuted) {
                agoraPushFilter.setMasterAudioLevel(0f);
            } else {
                agoraPushFilter.setMasterAudioLevel(1f);
                agoraPushFilter.muteLocalAudioStream(false);
            }
        }
    }

    @Override
    public void muteSingerAudioStream(boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteSingerAudioStream(isMuted);
        }
    }

    /**
     * Cached as well as forwarded so a later start sends the same flag again.
     */
    @Override
    public void setAvFlag(int flag) {
        mAvFag = flag;
        if (agoraPushFilter != null) {
            agoraPushFilter.setAvFlag(flag);
        }
    }

    /**
     * Writes mBusinessType after the base call so the filter and both start paths use this value.
     */
    @Override
    public void setBusinessType(int flag) {
        super.setBusinessType(flag);
        mBusinessType = flag;
        if (agoraPushFilter != null) {
            agoraPushFilter.setBusinessType(mBusinessType);
        }
    }


    /**
     * Cached as well as forwarded so the next start re-sends it.
     */
    @Override
    public void setRoomType(int RoomType) {
        mRoomType = RoomType;
        if (agoraPushFilter != null) {
            agoraPushFilter.setRoomType(mRoomType);
        }
    }

    @Override
    public void muteAllRemoteAudioStream(boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteAllRemoteAudioStream(isMuted);
        }
    }

    @Override
    public void muteRemoteAudioStream(long uid, boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteRemoteAudioStream(uid, isMuted);
        }
    }

    @Override
    public void muteLocalVideoStream(boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteLocalVideoStream(isMuted);
        }
    }

    @Override
    public void muteRemoteVideoStream(long uid, boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteRemoteVideoStream(uid, isMuted);
        }
    }

    @Override
    public void muteAllRemoteVideoStream(boolean isMuted) {
        if (agoraPushFilter != null) {
            agoraPushFilter.muteAllRemoteVideoStream(isMuted);
        }
    }

    @Override
    public void setAudioMixingPitch(int pitchValue) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setAudioMixingPitch(pitchValue);
        }
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if (agoraPushFilter != null) {
            agoraPushFilter.adjustPlaybackSignalVolume(volume);
        }
    }

    /**
     * The pipeline detaches the codec first, then the base class stops.
     */
    @Override
    public void stopRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " stopRecord");
        if (mPipeline != null)
            mPipeline.stopRecord(momoCodec);
        super.stopRecord();
        // After stopping, the headset receiver is registered again and the recorder buffer goes
        // back to the parameters' own channel config, undoing the layout chosen at start.
        if (mWrapper != null) {
            mWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
        }

    }

    /**
     * The video listeners and event handler below are kept so both start methods can re-attach
     * them to the filter.
     */
    VideoChannelListener mVideoChannellistener;
    VideoTextureListener mVideoTextureListener;
    VideoChannelListenerEx mVideoChannellistenerEx;
    MRtcEventHandler mRtcEventHandler;
    /**
     * Maps remote user ID to the TexturePipeline made for that user's video, filled and emptied by
     * the wrapper built in setVideoChannelListenerExt.
     */
    PipelineConcurrentHashMap<Long, TexturePipeline> mTextureMap = new PipelineConcurrentHashMap<>();


    @Override
    public void setVideoChannelListener(final VideoChannelListener videoChannellistener) {
        mVideoChannellistener = videoChannellistener;
        if (agoraPushFilter != null) {
            agoraPushFilter.setVideoChannellistener(videoChannellistener);
        }
    }


    @Override
    public void setVideoTexturelistener(final VideoTextureListener videoTexturelistener) {
        mVideoTextureListener = videoTexturelistener;
        if (agoraPushFilter != null) {
            agoraPushFilter.setVideoTexturelistener(videoTexturelistener);
        }
    }


    /**
     * A null listener clears both the cached wrapper and the filter's listener. Otherwise the
     * caller's listener is wrapped so the caller receives a TexturePipeline in place of the raw
     * TextureInput.
     */
    @Override
    public void setVideoChannelListenerExt(final OnVideoTextureListener videoChannellistener) {
        if (videoChannellistener == null) {
            mVideoChannellistenerEx = null;
            if (agoraPushFilter != null) {
                agoraPushFilter.setVideoChannellistenerEx(null);
            }
            return;
        }

        mVideoChannellistenerEx = new VideoChannelListenerEx() {
            @Override
            public void onVideoChannelAdded(long userID, TextureInput input, int width, int height) {
                if (null != agoraPushFilter) {
                    // Turns the filter's YUV callback on with each added channel; only the last
                    // removal turns it off.
                    agoraPushFilter.setYuvCallback(1);
                }
                TexturePipeline tmp = new TexturePipeline(mPipeline, mParameters, input, userID);
                // A repeated userID replaces the map entry that was stored for it.
                mTextureMap.put(userID, tmp);
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "----onVideoChannelAddedExt: userID=" + userID);

                videoChannellistener.onVideoChannelAdded(userID, tmp, width, height);
            }

            @Override
            public void onVideoChannelRemove(final long userID, int reason) {
                // The renderer is stopped before the entry is removed, and only when a pipeline
                // was stored for this user.
                TexturePipeline tmp = mTextureMap.get(userID);
                if (tmp != null) {

                    tmp.stopRenderer();
                }
                mTextureMap.remove(userID);
                // Example: users 10 and 20 added, then 10 removed leaves size 1 and the callback
                // stays on; removing 20 makes size 0 and sends 0 to the filter.
                if (mTextureMap.size() == 0 && null != agoraPushFilter) {
                    agoraPushFilter.setYuvCallback(0);
                }

                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "----onVideoChannelRemoveExt: userID=" + userID);
                videoChannellistener.onVideoChannelRemove(userID, reason);
            }
        };
        if (agoraPushFilter != null) {
            agoraPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
        }
    }

    /**
     * Cached attach mode, re-applied to the filter by both start methods.
     */
    boolean mIsAttach = false;

    @Override
    public void setAttachedMode(final boolean is) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + "setAttachedMode:" + is);

        mIsAttach = is;
        if (agoraPushFilter != null) {
            agoraPushFilter.setAttachedMode(is);
        }
    }

    /**
     * Unlike attach mode this value is not cached, so it is not re-applied at the next start.
     */
    @Override
    public void setStreamReplaceMode(final boolean is) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + "setStreamReplaceMode:" + is);

        if (agoraPushFilter != null) {
            agoraPushFilter.setStreamReplaceMode(is);
        }
    }

    @Override
    public void setSendFramesForPublised(int Frames) {

    }

    @Override
    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle hander) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcLRemoteStatsUpdataHandle(hander);
        }
    }

    @Override
    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander hl) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcAudioStatsUpdataHandler(hl);
        }
    }

    @Override
    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle hander) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addMRtcStatsUpdataHandle(hander);
        }
    }

    /**
     * Replaces any handler stored earlier; the filter itself receives every handler passed here.
     */
    @Override
    public void addEventHandler(MRtcEventHandler eventHandler) {
        mRtcEventHandler = eventHandler;
        if (agoraPushFilter != null) {
            agoraPushFilter.addEventHandler(eventHandler);
        }
    }

    @Override
    public void setRtcEventHandlerAdapter(RtcEventHandlerAdapter adapter) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setRtcHandlerAdapter(adapter);
        }
    }

    private boolean mAudioHighQualityFlg = false;

    @Override
    public void setAudioHighQualityParameters(boolean onOff) {
        mAudioHighQualityFlg = onOff;
        if (agoraPushFilter != null) {
            agoraPushFilter.setAudioHighQualityParameters(onOff);
        }
    }

    @Override
    public void changeVideoEncodeSize() {
        if (agoraPushFilter != null) {
            agoraPushFilter.changeVideoEncodeSize();
        }
    }

    @Override
    public void setOnMemberStateListener(OnMemberState stateListener) {
        
    }

    @Override
    public void pauseRecording() {
        if (agoraPushFilter != null) {
            agoraPushFilter.pauseRecording();
        }
    }

    @Override
    public void resumeRecording() {
        if (agoraPushFilter != null) {
            agoraPushFilter.resumeRecording();
        }
    }


    /**
     * The filter resumes before the base class, and pausing uses the same order.
     */
    @Override
    public void resumeSurroundMusic() {
        if (agoraPushFilter != null) {
            agoraPushFilter.resumeSurroundMusic();
        }
        super.resumeSurroundMusic();
    }


    @Override
    public void pauseSurroundMusic() {
        if (agoraPushFilter != null) {
            agoraPushFilter.pauseSurroundMusic();
        }
        super.pauseSurroundMusic();
    }

    /**
     * The position is cast to int for the filter, so values above Integer.MAX_VALUE wrap; the base
     * class gets the full long.
     */
    @Override
    public void seekToSurroundMusic(long pos) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setSurroundMusicPos((int) pos);
        }
        super.seekToSurroundMusic(pos);
    }

    /**
     * Reads the position from the filter only, with 0 when there is no filter.
     */
    @Override
    public long getSurroundMusicPos() {
        if (agoraPushFilter != null) {
            return agoraPushFilter.getSurroundMusicPos();
        }
        return 0;
    }

    /**
     * Room mode and mixer choice are not sent at once; they wait for the next start, where -1
     * means "not set".
     */
    private int mRoomMode = -1;
    private boolean mUseServerAudioMixer = false;
    /**
     * Keeps the previous mUseServerAudioMixer value, which is false unless the two-argument form
     * set it.
     */
    @Override
    public void setRoomMode(int mode) {
        mRoomMode = mode;
    }

    @Override
    public void setRoomMode(int mode, boolean useServerAudioMixer) {
        mRoomMode = mode;
        mUseServerAudioMixer = useServerAudioMixer;
    }

    /**
     * Returns true once forwarded; the base class is not asked to start the music, though
     * stopSurroundMusic does call the base class.
     */
    @Override
    public boolean startSurroundMusic(String filePath) {
        if (agoraPushFilter != null) {
            agoraPushFilter.startSurroundMusic(filePath);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void stopSurroundMusic() {
        if (agoraPushFilter != null) {
            agoraPushFilter.stopSurroundMusic();
        }
        super.stopSurroundMusic();
    }

    @Override
    public void stopSurroundMusic_NoDelay() {

    }

    /**
     * The filter's duration wins, and the base class is used only when there is no filter.
     */
    @Override
    public long getSurroundMusicDuration() {
        if (agoraPushFilter != null) {
            return agoraPushFilter.getSurroundMusicDuration();
        }
        return super.getSurroundMusicDuration();
    }

    /**
     * Sets the level on both the filter and the base class; the getters below read the filter
     * first.
     */
    @Override
    public void setMasterAudioLevel(float level) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setMasterAudioLevel(level);
        }
        super.setMasterAudioLevel(level);
    }

    @Override
    public void setSlaveAudioLevel(float level) {
        if (agoraPushFilter != null) {
            agoraPushFilter.setSlaveAudioLevel(level);
        }
        super.setSlaveAudioLevel(level);
    }

    @Override
    public float getSlaveAudioLevel() {
        if (agoraPushFilter != null) {
            return agoraPushFilter.getSlaveAudioLevel();
        }
        return super.getSlaveAudioLevel();
    }

    @Override
    public float getMasterAudioLevel() {
        if (agoraPushFilter != null) {
            return agoraPushFilter.getMasterAudioLevel();
        }
        return super.getMasterAudioLevel();
    }

    /**
     * Returns the filter as the audio input, or null if it was never set.
     */
    @Override
    public IAudioCodecInput getAudioInput() {
        return agoraPushFilter;
    }

    /**
     * Does nothing at all when there is no filter.
     */
    @Override
    public void setOnFrameAvailabelCallback(final AudioInput.OnAudioFrameAvailabel l) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "Screen recording setOnFrameAvailabelCallback >>>>>>>>>>>>>>" + l);
        if (agoraPushFilter != null){
            if (l != null){
                // A non-null callback turns on the filter's audio frame observer and adapts the
                // caller's callback for the pipeline.
                agoraPushFilter.registerAudioFrameObserver(true);

                mPipeline.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
                    @Override
                    public SavedFrames onAudioFrameAvailable(SavedFrames frame) {
                        return l.onAudioFrameAvailable(frame);
                    }
                });
            }else {
                mPipeline.setOnFrameAvailabelCallback(null);
            }
            // The base class callback is always cleared, so frames reach the caller only through
            // the pipeline path set above.
            super.setOnFrameAvailabelCallback(null);
        }
    }

    @Override
    public void setReplaceStream(boolean bReplace) {

    }

    @Override
    public void setDynamicScaling(boolean bEnable) {

    }

    @Override
    public void resetDynamicScaling() {

    }

    /**
     * Holds the last path given to setMusicPath.
     */
    private String mSurroundMusicURL = "";

    /**
     * The base class is set first, then the wrapper is switched to external audio provider 1 and
     * given the same path and temp directory.
     */
    @Override
    public void setMusicPath(String strPlayFile, String strTempDir) {
        mSurroundMusicURL = strPlayFile;
        super.setMusicPath(strPlayFile, strTempDir);
        if (null != mWrapper) {
            mWrapper.setExtAudioProvider(1);
            mWrapper.setMusicPath(strPlayFile, strTempDir);
        }
    }

    /**
     * The filter's KTV mix starts before the wrapper starts playback from startPos.
     */
    @Override
    public void startPlayMusic(long startPos) {
        if (agoraPushFilter != null) {
            agoraPushFilter.startMix_KTV();
        }
        if (null != mWrapper) {
            mWrapper.startPlayMusic(startPos);
        }
    }

    @Override
    public void startPlayMusic(long startPos, boolean bMixOuput) {
        if (agoraPushFilter != null) {
            agoraPushFilter.startMix_KTV();
        }
        if (null != mWrapper) {
            mWrapper.startPlayMusic(startPos, bMixOuput);
        }
    }

    @Override
    public void seekMusic(long seekPos) {
        if (null != mWrapper) {
            mWrapper.seekMusic(seekPos);
        }
    }

    /**
     * Returns 0 when there is no wrapper.
     */
    @Override
    public long getCurrentPos() {
        long pos = 0;
        if (null != mWrapper) {
            pos = mWrapper.getCurrentPos();
        }
        return pos;
    }

    @Override
    public long getMusicDuration() {
        long duration = 0;
        if (null != mWrapper) {
            duration = mWrapper.getMusicDuration();
        }
        return duration;
    }

    @Override
    public void pasePlayMusic() {
        if (null != mWrapper) {
            mWrapper.pasePlayMusic();
        }
    }

    @Override
    public void resumePlayMusic() {
        if (null != mWrapper) {
            mWrapper.resumePlayMusic();
        }
    }

    @Override
    public void setMusicPitch(int sound) {
        if (null != mWrapper) {
            mWrapper.setMusicPitch(sound);
        }
    }

    @Override
    public void setMusicVolume(float volume) {
        if (null != mWrapper) {
            mWrapper.setMusicVolume(volume);
        }
    }

    /**
     * Defaults to 1 rather than 0 when there is no wrapper.
     */
    @Override
    public float getMusicVolume() {
        float volume = 1;
        if (null != mWrapper) {
            volume = mWrapper.getMusicVolume();
        }
        return volume;
    }

    /**
     * Stops in the reverse order of startPlayMusic: the filter's mix stops first, then the
     * wrapper's playback.
     */
    @Override
    public void stopPlayMusic() {
        if (agoraPushFilter != null) {
            agoraPushFilter.stopMix_KTV();
        }
        if (null != mWrapper) {
            mWrapper.stopPlayMusic();
        }
    }

    @Override
    public void releasePlayMusic() {
        if (null != mWrapper) {
            mWrapper.releasePlayMusic();
        }
    }

    //当前上行网络kb/s
    @Override
    public int getCurNetState() {
        // The first call only starts the window and returns 0, as does a call in the same ms as
        // the one before. Each later call covers only the time since the previous call, so the
        // result depends on how often this is polled.
        long elapsed = 0 == mPreTime ? 0 : System.currentTimeMillis() - mPreTime;
        if (0 == mPreTime) {
            mPreTime = System.currentTimeMillis();
        }
        int speed = 0;
        if (null != agoraPushFilter) {
            // The byte delta since the last call; a zero or negative delta is returned as it is.
            speed = (int) (agoraPushFilter.getWriteByte() - mPreRtmpSize);
            if (speed > 0) {
                // Bytes per ms times 1000 times 8 gives bits per second, then /1024 gives kbit/s.
                // Example: 51200 bytes over 2000 ms gives 25.6 × 1000 × 8 = 204800, and 204800 /
                // 1024 = 200.
                speed = elapsed > 0 ? (int) (speed * 1.f / elapsed * 1000F * 8) / 1024 : 0;
            }
            // Stores the current byte count and time so the next call measures only the interval
            // after this one.
            mPreRtmpSize = agoraPushFilter.getWriteByte();
            mPreTime = System.currentTimeMillis();
        }
        return speed;
    }

    @Override
    public void enableAudioStereo(boolean enable) {
        if (agoraPushFilter != null) {
            agoraPushFilter.enableAudioStereo(enable);
        }
    }


    @Override
    public void JoinRoom(String RoomName, int anchorId) {
        super.JoinRoom(RoomName, anchorId);
    }

    /**
     * Same preparation as startRecord (cached settings, room mode, sound source, wrapper buffer)
     * but ends in the base class variant that does not join a room.
     */
    @Override
    public void startRecordWithNotJoinRoom() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " startRecord");
        if (null != agoraPushFilter) {
            agoraPushFilter.setAvFlag(mAvFag);
            agoraPushFilter.setRoomType(mRoomType);
            agoraPushFilter.setBusinessType(mBusinessType);
            agoraPushFilter.setVideoChannellistener(mVideoChannellistener);
            agoraPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
            agoraPushFilter.setVideoTexturelistener(mVideoTextureListener);
            agoraPushFilter.addEventHandler(mRtcEventHandler);
            agoraPushFilter.setAttachedMode(mIsAttach);
        }

        if (mRoomMode != -1) {
            agoraPushFilter.setRoomMode(mRoomMode, mUseServerAudioMixer);
        }

        mPipeline.setSourceSound(agoraPushFilter);

        if (momoCodec == null) {
            return;
        }
        momoCodec.addExtAudio(mWrapper);
        if (null != mWrapper) {
            int channels = 1;
            if (MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset()) {
                channels = 2;
            }
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, channels, "Agora");
        }
        super.startRecordWithNotJoinRoom();

    }

    /**
     * Mirrors stopRecord, including restoring the wrapper buffer, but calls the pipeline and base
     * variants that stay in the room.
     */
    @Override
    public void stopRecordWithNotLeaveRoom() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " stopRecord");
        if (mPipeline != null)
            mPipeline.stopRecordWithNotLeaveRoom(momoCodec);
        super.stopRecordWithNotLeaveRoom();
        if (mWrapper != null) {
            mWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
        }

    }

    /**
     * Goes straight to the pipeline, bypassing both the filter and the base class.
     */
    @Override
    public void LeaveRoom() {
        if (mPipeline != null)
            mPipeline.LeaveRoom();
    }

    @Override
    public void addMRtcExitRoomHandler(final MRtcExitRoomHandler hander) {
        if (agoraPushFilter != null) {
            agoraPushFilter.addExitRoomHandler(hander);
        }
    }

    @Override
    public void setAudioCodecOPUS() {
        if (agoraPushFilter != null) {
            agoraPushFilter.setAudioCodecOPUS();
        }
    }


}
