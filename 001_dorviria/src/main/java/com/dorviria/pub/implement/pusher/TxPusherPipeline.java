/*
 * Adapts the link-mic pusher interface onto a TxPushFilter that the constructors get from
 * MomoPipelineExtFactory and keep twice: as the inherited momoCodec and as a typed field. Most
 * methods forward to that filter when it is non-null. Music playback calls go to the inherited
 * mWrapper instead, and several audio-level and surround-music calls update both the filter and
 * the base class. The AV flag, room type, business type, listeners, event handler, attached mode
 * and room mode are cached in fields so startRecord can replay them onto the filter before handing
 * control to the base class. Remote video channels reported by the filter are wrapped in
 * TexturePipeline objects, held per user until their removal callback.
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
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplineext.codec.TxPushFilter;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.implement.input.TexturePipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class TxPusherPipeline extends BasePusherPipline implements ILinkMicPusherPipeline {

    /**
     * Typed view of momoCodec; both constructors assign it from the same factory result, so the
     * two fields refer to one object.
     */
    TxPushFilter txPushFilter;
    /**
     * One TexturePipeline per remote user ID, filled and emptied by the wrapper listener built in
     * setVideoChannelListenerExt; a removal stops the entry's renderer before dropping it.
     */
    PipelineConcurrentHashMap<Long, TexturePipeline> mTextureMap = new PipelineConcurrentHashMap<>();
    /**
     * This and the following cached values are written by their setters and replayed onto the
     * filter in startRecord, so settings made before the start are not lost.
     */
    MRtcEventHandler mRtcEventHandler;
    VideoChannelListenerEx mVideoChannellistenerEx;
    VideoChannelListener mVideoChannellistener;
    VideoTextureListener mVideoTextureListener;
    boolean mIsAttach = false;
    private boolean mAudioHighQualityFlg = false;
    /**
     * Default handed to the filter's setAvFlag in startRecord unless setAvFlag is called first.
     */
    private int AvFlag = 2;
    /**
     * Stays -1 until setRoomType is called; startRecord passes it to the filter either way.
     */
    private int mRoomType = -1;
    /**
     * -1 means no room mode was set: startRecord calls the filter's setRoomMode only when this
     * differs from -1.
     */
    private int mRoomMode = -1;
    /**
     * Passed together with mRoomMode in startRecord; only the two-argument setRoomMode changes it.
     */
    private boolean mUseServerAudioMixer = false;
    /**
     * Set while startRecordWithNotJoinRoom runs startRecord, which then starts without joining.
     */
    private boolean mNotJoinRoom = false;

    /**
     * Builds the filter through the factory overload that also takes AppID, using the pipeline's
     * root render and post event from the base class. The instanceof check also fails for a null
     * result, so a constructed object always has a non-null txPushFilter; otherwise
     * InvalidParameterException is thrown after the base constructor has already run.
     */
    public TxPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline, @NonNull ISourceInput input, @NonNull MRRecordParameters parameters, @NonNull ISurroundMusicExt surroundMusic, String AppID) {
        super(activity, momoPipline, input, parameters, surroundMusic);
        momoCodec = MomoPipelineExtFactory.createTxPushFilter(getContext(), mPipeline, mPipeline.getRootRender(), mPipeline.getPostEvent(), parameters,AppID);
        if (!(momoCodec instanceof TxPushFilter)) {
            throw new InvalidParameterException("createtxPushFilter create must instanceof txPushFilter");
        }
        txPushFilter = (TxPushFilter) momoCodec;
    }

    /**
     * Same as the other constructor, but through the factory overload without an AppID.
     */
    public TxPusherPipeline(@NonNull Context activity, @NonNull MomoPipelineExt momoPipline, @NonNull ISourceInput input, @NonNull MRRecordParameters parameters, @NonNull ISurroundMusicExt surroundMusic) {
        super(activity, momoPipline, input, parameters, surroundMusic);
        momoCodec = MomoPipelineExtFactory.createTxPushFilter(getContext(), mPipeline, mPipeline.getRootRender(), mPipeline.getPostEvent(), parameters);
        if (!(momoCodec instanceof TxPushFilter)) {
            throw new InvalidParameterException("createtxPushFilter create must instanceof txPushFilter");
        }
        txPushFilter = (TxPushFilter) momoCodec;
    }


    /**
     * Reports true even when there is no filter; the filter's own result is not passed back.
     */
    @Override
    public boolean playEffect(int soundId, String assetPath, int loopCount, double pitch, double pan, boolean publish, double gain) {
        if (txPushFilter != null) {
            txPushFilter.playEffect(soundId, assetPath, loopCount, pitch, pan, publish, gain);
        }
        return true;
    }

    @Override
    public void stopEffect(int soundId) {
        if (txPushFilter != null) {
            txPushFilter.stopEffect(soundId);
        }
    }

    @Override
    public void setEffectsVolume(double volume) {
        if (txPushFilter != null) {
            txPushFilter.setEffectsVolume(volume);
        }
    }

    @Override
    public void setVolumeOfEffects(int SoundId, double volume) {
        if (txPushFilter != null) {
            txPushFilter.setVolumeOfEffects(SoundId, volume);
        }
    }

    /**
     * Sends the filter a two-element list: the remote uid first, then the local mParameters.mUid
     * widened to long. For example, uid 42 with local uid 7 gives [42, 7]. Nothing happens if
     * either the filter or mParameters is null.
     */
    @Override
    public void forwardDownlinkAudio(long uid, boolean forward) {
        if (txPushFilter != null && mParameters != null) {
            ArrayList<Long> uidList = new ArrayList<>(2);
            uidList.add(uid);
            uidList.add((long) mParameters.mUid);
            txPushFilter.forwardDownlinkAudio(uidList, forward);

        }
    }

    @Override
    public void setVideoEnable(boolean enable) {


    }

    @Override
    public void stopAllEffects() {
        if (txPushFilter != null) {
            txPushFilter.stopAllEffects();
        }
    }

    @Override
    public void setNsStatus(boolean enabled, int mode) {
        if (txPushFilter != null) {
            txPushFilter.setNsStatus(enabled, mode);
        }
    }

    @Override
    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {
        if (txPushFilter != null) {
            txPushFilter.setRecordPcmDataCallback(callback);
        }
    }


    @Override
    public void sendConferenceDate(String Json) {
        if (txPushFilter != null) {
            txPushFilter.sendConferenceDate(Json);
        }
    }

    @Override
    public void sendCommenMessage(String Json) {
        if (txPushFilter != null) {
            txPushFilter.sendCommenMessage(Json);
        }


    }

    @Override
    public void setVideoMixerBackgroundImgUrl(String path) {
        if (txPushFilter != null) {
            txPushFilter.setVideoMixerBackgroundImgUrl(path);
        }
    }

    @Override
    public void enableWebSdkInteroperability(boolean enable) {
    }

    /**
     * Recognises two keys; any other key returns null. For "hashCode" it returns the filter's
     * hashCode as decimal text, or null when there is no filter.
     */
    @Override
    public String getOptByString(String method) {
        if ("v3.imWatch".equals(method)) {
            return txPushFilter.logGetIMWatch();
        } else if ("hashCode".equals(method)) {
            if (txPushFilter != null) {
                return String.valueOf(txPushFilter.hashCode());
            }
        }
        return null;
    }

    /**
     * The base class is updated first, then the filter, so both hold the same setting.
     */
    @Override
    public void setVoicebackwardsEnable(boolean enable) {
        super.setVoicebackwardsEnable(enable);
        if (txPushFilter != null) {
            txPushFilter.setVoicebackwardsEnable(enable);
        }
    }

    @Override
    public void setAudioProfile(int profile, int scenario) {
        if (txPushFilter != null) {
            txPushFilter.setAudioProfile(profile, scenario);
        }
    }

    @Override
    public void setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        if (txPushFilter != null) {
            txPushFilter.setDefaultAudioRoutetoSpeakerphone(defaultToSpeaker);
        }
    }

    @Override
    public void enablePcmDataCallBack(boolean enabled) {


    }

    @Override
    public void setReconnectTimeoutSeconds(int timeout) {
        if (txPushFilter != null) {
            txPushFilter.setReconnectTimeoutSeconds(timeout);
        }
    }

    @Override
    public void setRunOnSimulators(boolean isRunOnSimulator) {
        if (txPushFilter != null) {
            txPushFilter.setRunOnSimulators(isRunOnSimulator);
        }
    }

    /**
     * Returns 0 whatever the filter does with the key and value.
     */
    @Override
    public int setMomoParms(int key, String value) {
        if (txPushFilter != null) {
            txPushFilter.setMomoParms(key, value);
        }
        return 0;
    }

    /**
     * Reaches the filter's muteLocalAudioStreamForEx. This path is separate from
     * muteLocalAudioStream, which mutes by changing the master level.
     */
    @Override
    public void muteLocalAudioStreamEx(boolean mute) {
        if (txPushFilter != null) {
            txPushFilter.muteLocalAudioStreamForEx(mute);
        }

    }

    @Override
    public void enableMulPusherInRoom(boolean enable) {
        if (txPushFilter != null) {
            txPushFilter.enableMulPusherInRoom(enable);
        }
    }

    @Override
    public void linkOtherAnchor(long lChannelID, long lanchorID) {
        if (txPushFilter != null) {
            txPushFilter.linkOtherAnchor(lChannelID, lanchorID);
        }
    }

    @Override
    public void unlinkOtherAnchor(long lChanelID, long lanchorID) {
        if (txPushFilter != null) {
            txPushFilter.unlinkOtherAnchor(lChanelID, lanchorID);
        }
    }

    @Override
    public void addMRtcMixingStatusHandle(MMRtcAudioMixingStatusHandle hl) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcMixingStatusHandle(hl);
        }
    }

    @Override
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcAnchorStatusHandle(Handler);
        }
    }

    @Override
    public void enableConfLog(boolean enable, String logFileName) {
        if (txPushFilter != null) {
            txPushFilter.enableConfLog(enable, logFileName);
        }
    }

    @Override
    public void startSurroundMusicEx(String url, boolean bLocal, boolean replace, int cycleCount) {
        if (txPushFilter != null) {
            txPushFilter.startSurroundMusicEx(url, bLocal, replace, cycleCount);
        }
    }

    @Override
    public void setCustZoomFlag(boolean CusZoom) {

    }

    /**
     * A null JSON string is dropped here instead of being forwarded to setEngineParameters.
     */
    @Override
    public void setParameters(String jsonParameters) {
        if (txPushFilter != null && jsonParameters != null) {
            txPushFilter.setEngineParameters(jsonParameters);
        }


    }

    @Override
    public void enableCommMode(boolean comm) {
        if (txPushFilter != null) {
            txPushFilter.enableCommMode(comm);
        }

    }

    @Override
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        if (txPushFilter != null) {
            txPushFilter.setVideoMixerBitrate(bitrate, fps, width, height);
        }
    }

    @Override
    public void enableAudio(boolean bEnable) {
        if (txPushFilter != null) {
            txPushFilter.enableAudio(bEnable);
        }
    }

    @Override
    public void enableVideo(boolean bEnable) {
        if (txPushFilter != null) {
            txPushFilter.enableVideo(bEnable);
        }
    }

    @Override
    public void setChannelkey(String key) {
        if (txPushFilter != null) {
            txPushFilter.setChannelkey(key);
        }
    }

    /**
     * Base class first, then the filter, keeping both audio-only states in step.
     */
    @Override
    public void setAudioOnly(boolean is) {
        super.setAudioOnly(is);
        if (txPushFilter != null) {
            txPushFilter.setAudioOnly(is);
        }
    }

    @Override
    public void setEncryptionSecret(String Secret) {
        if (txPushFilter != null) {
            txPushFilter.setEncryptionSecret(Secret);
        }

    }

    @Override
    public void setEncryptionMode(String mode) {
        if (txPushFilter != null) {
            txPushFilter.setEncryptionMode(mode);
        }
    }

    @Override
    public void updateChannelkey(String key) {
        if (txPushFilter != null) {
            txPushFilter.updateChannelkey(key);
        }
    }

    @Override
    public void setRole(int role) {
        if (txPushFilter != null) {
            txPushFilter.setRole(role);
        }

    }

    /**
     * Returns the filter's result, or -1 when there is no filter to change the role on.
     */
    @Override
    public int changeRole(int role) {
        if (txPushFilter != null) {
            return txPushFilter.changeRole(role);
        }
        return -1;
    }

    /**
     * Forwards to the filter's dual-stream mode switch.
     */
    @Override
    public void enableExternStream(boolean enable) {
        if (txPushFilter != null) {
            txPushFilter.enableDualStreamMode(enable);
        }
    }

    @Override
    public void requestExpectStream(int uid, int stream) {
        if (txPushFilter != null) {
            txPushFilter.requestExpectStream(uid, stream);
        }
    }

    @Override
    public void adjustRemoteUserVolumeScale(long userId, float scale) {
        if (txPushFilter != null) {
            txPushFilter.adjustRemoteUserVolumeScale(userId, scale);
        }
    }

    @Override
    public void setForceChangeAudioRouter(boolean change, boolean toVOIP) {
        if (txPushFilter != null) {
            txPushFilter.setForceChangeAudioRouter(change, toVOIP);
        }

    }

    @Override
    public void updateRtmpUrl(String RtmpPath) {
        if (txPushFilter != null) {
            txPushFilter.updateRtmpUrl(RtmpPath);
        }
    }


    /**
     * Replays every cached setting onto the filter and registers the filter as the pipeline's
     * sound source. It then attaches the external audio wrapper and sizes its recorder buffer, and
     * only after that starts through the base class, so the filter is fully configured before
     * recording begins.
     */
    @Override
    public void startRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + " startRecord");
        if (txPushFilter != null) {
            txPushFilter.setAvFlag(AvFlag);
            txPushFilter.setRoomType(mRoomType);

            txPushFilter.setBusinessType(mBusinessType);

            txPushFilter.setVideoChannellistener(mVideoChannellistener);
            txPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
            txPushFilter.setVideoTexturelistener(mVideoTextureListener);
            txPushFilter.addEventHandler(mRtcEventHandler);
            txPushFilter.setAttachedMode(mIsAttach);
        }

        // Room mode is applied only once a mode has been set. Both setRoomMode overloads merely
        // cache their values, so a later change takes effect at the next start.
        if (mRoomMode != -1) {
            txPushFilter.setRoomMode(mRoomMode, mUseServerAudioMixer);
        }

        // Makes the filter the pipeline's sound source before the base start runs.
        mPipeline.setSourceSound(txPushFilter);

        // Without a codec the method returns here, so neither the wrapper setup nor either base
        // start is reached.
        if (momoCodec == null) {
            return;
        }
        momoCodec.addExtAudio(mWrapper);

        // mWrapper must be an ExtAudioWrapper here, or the cast throws ClassCastException. The
        // buffer is sized with 2048, the parameters' recorder sample rate and a third argument
        // fixed at 1; stopRecord resets the same buffer afterwards.
        if (mWrapper != null) {
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, 1, "TX");
        }
        // Chooses the base start that does not join the room when the call came through
        // startRecordWithNotJoinRoom.
        if (mNotJoinRoom) {
            super.startRecordWithNotJoinRoom();
        } else {
            super.startRecord();
        }
    }


    /**
     * Keeps the base class's audio-only handling and also registers the handler with the filter,
     * so both receive it.
     */
    @Override
    public void setAudioOnlyModel(MRtcAudioHandler rtcAudioHandler, int milliseconds, int volume_smooth) {
        super.setAudioOnlyModel(rtcAudioHandler, milliseconds, volume_smooth);
        if (txPushFilter != null) {
            txPushFilter.addMRtcAudioHandler(rtcAudioHandler);
        }
    }

    @Override
    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx hander) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcAudioHandlerEx(hander);
        }
    }

    @Override
    public void addMRtcQualityHandler(MRtcQualityHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcQualityHandler(Handler);
        }
    }

    @Override
    public void addMRtcConnectHandler(MRtcConnectHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcConnectHandler(Handler);
        }
    }

    @Override
    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hander) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcTokenWillExpireHander(hander);
        }
    }

    @Override
    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander hander) {

    }

    @Override
    public void addMRtcExitRoomHandler(MRtcExitRoomHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addExitRoomHandler(Handler);
        }
    }

    @Override
    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcReceiveSeiHandler(Handler);
        }
    }

    @Override
    public void addMRtcPusherHandler(MRtcPusherHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcPusherHandler(Handler);
        }
    }

    @Override
    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcMRtcClientRoleChangedHandler(Handler);
        }
    }

    @Override
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle Handler) {
    }

    @Override
    public void addMRtcChannelHandler(MRtcChannelHandler Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcChannelHandler(Handler);
        }
    }


    /**
     * Only the base class handles the bitrate; the filter is not told.
     */
    @RequiresApi(api = 19)
    @Override
    public void setVideoEncodeingBitRate(int BitRate) {
        super.setVideoEncodeingBitRate(BitRate);
    }

    /**
     * Returns the filter's routing result, or -1 when there is no filter.
     */
    @Override
    public int setEnableSpeakerphone(boolean isSpeakerRoute) {
        if (txPushFilter != null) {
            return txPushFilter.setEnableSpeakerphone(isSpeakerRoute);
        }
        return -1;
    }

    /**
     * Muting keeps the base behaviour and sets the filter's master level to 0 instead of calling
     * its muteLocalAudioStream. Unmuting restores the level to 1 and clears the filter's mute. Any
     * master level set earlier through setMasterAudioLevel is replaced by 0 or 1 here.
     */
    @Override
    public void muteLocalAudioStream(boolean mute) {
        super.muteLocalAudioStream(mute);
        if (txPushFilter != null) {
            if (mute) {
                txPushFilter.setMasterAudioLevel(0f);
            } else {
                txPushFilter.setMasterAudioLevel(1f);
                txPushFilter.muteLocalAudioStream(false);
            }
        }
    }

    @Override
    public void muteSingerAudioStream(boolean mute) {
        if (txPushFilter != null) {
            txPushFilter.muteSingerAudioStream(mute);
        }
    }

    /**
     * Cached so startRecord can pass the flag again; also forwarded at once if the filter exists.
     */
    @Override
    public void setAvFlag(int flag) {
        AvFlag = flag;
        if (txPushFilter != null) {
            txPushFilter.setAvFlag(flag);
        }
    }

    /**
     * The base setter runs first, then the inherited mBusinessType is assigned and forwarded;
     * startRecord reads the same field.
     */
    @Override
    public void setBusinessType(int flag) {
        super.setBusinessType(flag);
        mBusinessType = flag;
        if (txPushFilter != null) {
            txPushFilter.setBusinessType(mBusinessType);
        }
    }

    /**
     * Cached for startRecord and forwarded now when the filter exists.
     */
    @Override
    public void setRoomType(int roomType) {
        this.mRoomType = roomType;
        if (txPushFilter != null) {
            txPushFilter.setRoomType(this.mRoomType);
        }
    }

    @Override
    public void muteAllRemoteAudioStream(boolean muted) {
        if (txPushFilter != null) {
            txPushFilter.muteAllRemoteAudioStream(muted);
        }
    }

    @Override
    public void muteRemoteAudioStream(long userId, boolean muted) {
        if (txPushFilter != null) {
            txPushFilter.muteRemoteAudioStream(userId, muted);
        }
    }

    @Override
    public void muteLocalVideoStream(boolean muted) {
        if (txPushFilter != null) {
            txPushFilter.muteLocalVideoStream(muted);
        }
    }

    @Override
    public void muteRemoteVideoStream(long userId, boolean muted) {
        if (txPushFilter != null) {
            txPushFilter.muteRemoteVideoStream(userId, muted);
        }
    }


    @Override
    public void muteAllRemoteVideoStream(boolean muted) {
        if (txPushFilter != null) {
            txPushFilter.muteAllRemoteVideoStream(muted);
        }
    }

    @Override
    public void setAudioMixingPitch(int pitch) {
        if (txPushFilter != null) {
            txPushFilter.setAudioMixingPitch(pitch);
        }
    }

    @Override
    public void adjustPlaybackSignalVolume(int volume) {
        if (txPushFilter != null) {
            txPushFilter.adjustPlaybackSignalVolume(volume);
        }

    }

    /**
     * Detaches the codec from the pipeline before the base stop runs, then restores the wrapper's
     * recording setup.
     */
    @Override
    public void stopRecord() {
        PipelineLog.getInstance().d("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + " stopRecord");
        if (mPipeline != null) {
            mPipeline.stopRecord(momoCodec);
        }
        super.stopRecord();

        // Re-registers the headset receiver and resets the recorder buffer with the same 2048 size
        // as startRecord. The third argument now comes from mParameters.audioRecoderChannelConfig
        // instead of the fixed 1, and a different tag is passed. The cast again requires an
        // ExtAudioWrapper.
        if (mWrapper != null) {
            mWrapper.registerHeadsetPlugReceiver(mParameters.manualInputHeadset);
            ((ExtAudioWrapper) mWrapper).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
        }
    }

    /**
     * Cached so startRecord can install it again, and forwarded now if the filter exists.
     */
    @Override
    public void setVideoChannelListener(VideoChannelListener videoChannellistener) {
        this.mVideoChannellistener = videoChannellistener;
        if (txPushFilter != null) {
            txPushFilter.setVideoChannellistener(videoChannellistener);
        }
    }

    /**
     * Cached for replay in startRecord, the same as the channel listener.
     */
    @Override
    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener) {
        this.mVideoTextureListener = videoTexturelistener;
        if (txPushFilter != null) {
            txPushFilter.setVideoTexturelistener(videoTexturelistener);
        }
    }

    /**
     * Wraps the caller's listener so it receives TexturePipeline objects instead of raw
     * TextureInput. A null listener clears both the cache and the filter's listener and returns
     * early.
     */
    @Override
    public void setVideoChannelListenerExt(final ILinkMicPusherPipeline.OnVideoTextureListener videoChannellistener) {
        if (videoChannellistener == null) {
            mVideoChannellistenerEx = null;
            if (txPushFilter != null) {
                txPushFilter.setVideoChannellistenerEx(null);
            }
            return;
        }
        mVideoChannellistenerEx = new VideoChannelListenerEx() {

            @Override
            public void onVideoChannelAdded(long userID, TextureInput textureInput, int width, int height) {

                // Each added channel gets its own TexturePipeline built on the shared pipeline and
                // parameters; put replaces any entry already stored for the same userID.
                TexturePipeline tmp = new TexturePipeline(mPipeline, mParameters, textureInput, userID);
                mTextureMap.put(userID, tmp);
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "----onVideoChannelAddedExt: userID=" + userID);
                videoChannellistener.onVideoChannelAdded(userID,tmp,width,height);
            }


            @Override
            public void onVideoChannelRemove(long userID, int velReason) {
                // For an unknown userID, get returns null, so no renderer is stopped and remove
                // changes nothing. The caller's listener is still told.
                TexturePipeline tmp = mTextureMap.get(userID);
                if (tmp != null) {
                    tmp.stopRenderer();
                }
                mTextureMap.remove(userID);
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "----onVideoChannelRemoveExt: userID=" + userID);
                videoChannellistener.onVideoChannelRemove(userID,velReason);
            }
        };
        // Installed on the filter immediately and also cached in mVideoChannellistenerEx, so
        // startRecord installs it again.
        if (txPushFilter != null) {
            txPushFilter.setVideoChannellistenerEx(mVideoChannellistenerEx);
        }
    }

    /**
     * Cached for startRecord and forwarded now; the new state is also logged.
     */
    @Override
    public void setAttachedMode(boolean is) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "setAttachedMode:" + is);
        this.mIsAttach = is;
        if (txPushFilter != null) {
            txPushFilter.setAttachedMode(is);
        }
    }

    @Override
    public void setStreamReplaceMode(boolean is) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "setStreamReplaceMode:" + is);
        if (txPushFilter != null) {
            txPushFilter.setStreamReplaceMode(is);
        }

    }

    @Override
    public void setSendFramesForPublised(int sendFramesForPublisedCounterMax) {
    }

    @Override
    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcLRemoteStatsUpdataHandle(Handler);
        }
    }

    @Override
    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander hl) {

        if (txPushFilter != null) {
            txPushFilter.addMRtcAudioStatsUpdataHandler(hl);
        }

    }

    @Override
    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcStatsUpdataHandle(Handler);
        }
    }

    @Override
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander Handler) {
        if (txPushFilter != null) {
            txPushFilter.addMRtcRealLayloutHandler(Handler);
        }
    }

    /**
     * Only the most recent handler is cached, and startRecord adds that one to the filter again.
     */
    @Override
    public void addEventHandler(MRtcEventHandler eventHandler) {
        this.mRtcEventHandler = eventHandler;
        if (txPushFilter != null) {
            txPushFilter.addEventHandler(eventHandler);
        }
    }


    /**
     * Same forwarding as setRtcHandlerAdapter: both reach the filter's setRtcHandlerAdapter.
     */
    @Override
    public void setRtcEventHandlerAdapter(RtcEventHandlerAdapter eventHandlerAdapter) {
        if (txPushFilter != null) {
            txPushFilter.setRtcHandlerAdapter(eventHandlerAdapter);
        }
    }

    /**
     * Recorded in mAudioHighQualityFlg and forwarded; it is not among the values startRecord
     * replays.
     */
    @Override
    public void setAudioHighQualityParameters(boolean HighQuality) {
        mAudioHighQualityFlg = HighQuality;
        if (txPushFilter != null) {
            txPushFilter.setAudioHighQualityParameters(HighQuality);
        }

    }

    @Override
    public void changeVideoEncodeSize() {
        if (txPushFilter != null) {
            txPushFilter.changeVideoEncodeSize();
        }
    }

    @Override
    public void setOnMemberStateListener(ILinkMicPusherPipeline.OnMemberState stateListener) {
    }

    @Override
    public void pauseRecording() {
        if (txPushFilter != null) {
            txPushFilter.pauseRecording();
        }
    }

    @Override
    public void resumeRecording() {
        if (txPushFilter != null) {
            txPushFilter.resumeRecording();
        }
    }


    /**
     * The filter resumes first, then the base class, keeping both surround-music paths in step.
     */
    @Override
    public void resumeSurroundMusic() {
        if (txPushFilter != null) {
            txPushFilter.resumeSurroundMusic();
        }
        super.resumeSurroundMusic();
    }

    /**
     * The filter pauses first, then the base class, mirroring resumeSurroundMusic.
     */
    @Override
    public void pauseSurroundMusic() {
        if (txPushFilter != null) {
            txPushFilter.pauseSurroundMusic();
        }
        super.pauseSurroundMusic();
    }

    /**
     * The position is narrowed to int milliseconds for the filter, so values above
     * Integer.MAX_VALUE (about 24.8 days) wrap before being passed. The base class receives the
     * full long.
     */
    @Override
    public void seekToSurroundMusic(long mSec) {
        if (txPushFilter != null) {
            txPushFilter.setSurroundMusicPos((int) mSec);
        }
        super.seekToSurroundMusic(mSec);
    }


    /**
     * Reads the position from the filter only. Unlike the duration getter there is no base-class
     * fallback, so 0 is returned without a filter.
     */
    @Override
    public long getSurroundMusicPos() {
        if (txPushFilter != null) {
            return txPushFilter.getSurroundMusicPos();
        }
        return 0;
    }

    /**
     * The channel ID reaches the filter as its decimal string; for example, 1001 becomes "1001".
     */
    @Override
    public void subscribeOhterRoom(long lChannelID, int lanchorID) {
        if (txPushFilter != null) {
            txPushFilter.connectOtherRoom(String.valueOf(lChannelID), lanchorID);
        }
    }

    @Override
    public void unSubscribeOtherRoom(long lChanelID) {
        if (txPushFilter != null) {
            txPushFilter.disconnectOtherRoom();
        }
    }

    /**
     * Only caches the mode for the next startRecord; mUseServerAudioMixer keeps its previous
     * value.
     */
    @Override
    public void setRoomMode(int mode) {
        mRoomMode = mode;
    }

    /**
     * Caches both values; the filter receives them only in the next startRecord.
     */
    @Override
    public void setRoomMode(int mode, boolean bUseServerAudioMixer) {
        mRoomMode = mode;
        mUseServerAudioMixer = bUseServerAudioMixer;
    }


    /**
     * Starts the filter's music but returns false in every case.
     */
    @Override
    public boolean startSurroundMusic(String musicFile) {
        if (txPushFilter != null) {
            txPushFilter.startSurroundMusic(musicFile);
        }
        return false;
    }

    /**
     * Filter first, then the base class, so both surround-music paths stop.
     */
    @Override
    public void stopSurroundMusic() {
        if (txPushFilter != null) {
            txPushFilter.stopSurroundMusic();
        }
        super.stopSurroundMusic();
    }


    /**
     * Prefers the filter's duration and falls back to the base class when there is no filter.
     */
    @Override
    public long getSurroundMusicDuration() {
        if (txPushFilter != null) {
            return txPushFilter.getSurroundMusicDuration();
        }
        return super.getSurroundMusicDuration();
    }


    /**
     * Sets the level on the filter and then on the base. The getters below read the filter first
     * and fall back to the base value.
     */
    @Override
    public void setMasterAudioLevel(float audioLevel) {

        if (txPushFilter != null) {
            txPushFilter.setMasterAudioLevel(audioLevel);
        }
        super.setMasterAudioLevel(audioLevel);
    }

    /**
     * Same two-step update as the master level, for the slave level.
     */
    @Override
    public void setSlaveAudioLevel(float audioLevel) {
        if (txPushFilter != null) {
            txPushFilter.setSlaveAudioLevel(audioLevel);
        }
        super.setSlaveAudioLevel(audioLevel);
    }


    @Override
    public float getSlaveAudioLevel() {
        if (txPushFilter != null) {
            return txPushFilter.getSlaveAudioLevel();
        }
        return super.getSlaveAudioLevel();
    }


    @Override
    public float getMasterAudioLevel() {
        if (txPushFilter != null) {
            return txPushFilter.getMasterAudioLevel();
        }
        return super.getMasterAudioLevel();
    }

    /**
     * Returns the filter itself as the audio codec input.
     */
    @Override
    public IAudioCodecInput getAudioInput() {
        return txPushFilter;
    }

    /**
     * With no filter, nothing changes. Otherwise a non-null listener receives frames through an
     * adapter installed on the pipeline, and the adapter returns the listener's result as its own.
     * A null listener removes the pipeline callback. In both cases the base-class callback is
     * cleared, so frames arrive only through the pipeline path.
     */
    @Override
    public void setOnFrameAvailabelCallback(final AudioInput.OnAudioFrameAvailabel l) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "Screen recording setOnFrameAvailabelCallback >>>>>>>>>>>>>>" + l);
        if (txPushFilter != null) {
            //强制开启audioFrameObserver
            if (l != null) {
                txPushFilter.registerAudioFrameObserver(true);
                mPipeline.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback(){
                    @Override
                    public SavedFrames onAudioFrameAvailable(SavedFrames frame){
                        return l.onAudioFrameAvailable(frame);
                    }
                });
            } else {
                mPipeline.setOnFrameAvailabelCallback(null);
            }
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

    private String mSurroundMusicURL = "";

    /**
     * Stores the play path and lets the base class record it. On the wrapper it selects external
     * audio provider 1 before handing over the paths, so the provider choice is in place when the
     * path arrives.
     */
    @Override
    public void setMusicPath(String strPlayFile, String strTempFile) {
        mSurroundMusicURL = strPlayFile;
        super.setMusicPath(strPlayFile, strTempFile);
        if (mWrapper != null) {
            mWrapper.setExtAudioProvider(1);
            mWrapper.setMusicPath(strPlayFile, strTempFile);
        }
    }

    /**
     * This and the following music playback methods go to mWrapper rather than the filter, and
     * each does nothing when there is no wrapper.
     */
    @Override
    public void startPlayMusic(long lStartTime) {
        if (mWrapper != null) {
            mWrapper.startPlayMusic(lStartTime);
        }
    }


    @Override
    public void startPlayMusic(long lStartTime, boolean finishThisMusic) {
        if (mWrapper != null) {
            mWrapper.startPlayMusic(lStartTime, finishThisMusic);
        }
    }

    @Override
    public void seekMusic(long lStartTime) {
        if (mWrapper != null) {
            mWrapper.seekMusic(lStartTime);
        }
    }

    /**
     * Returns 0 when there is no wrapper.
     */
    @Override
    public long getCurrentPos() {
        long lCurrentPos = 0;
        if (mWrapper != null) {
            lCurrentPos = mWrapper.getCurrentPos();
        }
        return lCurrentPos;
    }

    /**
     * Returns 0 when there is no wrapper.
     */
    @Override
    public long getMusicDuration() {
        long lDuration = 0;
        if (mWrapper != null) {
            lDuration = mWrapper.getMusicDuration();
        }
        return lDuration;
    }

    @Override
    public void pasePlayMusic() {
        if (mWrapper != null) {
            mWrapper.pasePlayMusic();
        }
    }

    @Override
    public void resumePlayMusic() {
        if (mWrapper != null) {
            mWrapper.resumePlayMusic();
        }
    }

    @Override
    public void setMusicPitch(int nPitch) {
        if (mWrapper != null) {
            mWrapper.setMusicPitch(nPitch);
        }
    }

    @Override
    public void setMusicVolume(float volume) {
        if (mWrapper != null) {
            mWrapper.setMusicVolume(volume);
        }
    }

    /**
     * Returns 1.0f when there is no wrapper.
     */
    @Override
    public float getMusicVolume() {
        float volume = 1.0f;
        if (mWrapper != null) {
            volume = mWrapper.getMusicVolume();
        }
        return volume;
    }

    @Override
    public void stopPlayMusic() {
        if (mWrapper != null) {
            mWrapper.stopPlayMusic();
        }
    }

    @Override
    public void releasePlayMusic() {
        if (mWrapper != null) {
            mWrapper.releasePlayMusic();
        }
    }

    @Override
    public void enableAudioStereo(boolean enableStereo) {

    }

    /**
     * Estimates the push rate from the filter's written-byte counter, using the inherited mPreTime
     * and mPreRtmpSize as the previous sample. Example: 12800 more bytes over 1000 ms gives 12800
     * / 1000 * 1000 = 12800 bytes per second; times 8 that is 102400, and divided by 1024 it is
     * 100.
     */
    @Override
    public int getCurNetState() {
        // The first call seeds the timestamp, so elapsed time is measured from that call.
        if (mPreTime == 0) mPreTime = System.currentTimeMillis();
        int nRtmpSpeed = 0;
        if (txPushFilter != null) {
            nRtmpSpeed = (int) (txPushFilter.getWriteByte() - mPreRtmpSize);
            // Only a positive byte delta is scaled; a zero or negative delta is returned as the
            // raw difference. With no time elapsed since the previous call there is no rate: 0.
            if (nRtmpSpeed > 0) {
                long elapsed = System.currentTimeMillis() - mPreTime;
                nRtmpSpeed = elapsed > 0 ? (int) ((nRtmpSpeed * 1f / elapsed * 1000) * 8) / 1024 : 0;
            }
            // Both samples are replaced on every call that has a filter, so each result covers
            // only the time since the previous call.
            mPreRtmpSize = txPushFilter.getWriteByte();
            mPreTime = System.currentTimeMillis();
        }


        return nRtmpSpeed;
    }

    /**
     * Replays the cached settings as startRecord does, then starts without joining the room.
     */
    @Override
    public void startRecordWithNotJoinRoom() {
        // Cleared right after startRecord returns, so a later direct startRecord joins the room.
        mNotJoinRoom = true;
        startRecord();
        mNotJoinRoom = false;
    }

    /**
     * Same target as setRtcEventHandlerAdapter.
     */
    @Override
    public void setRtcHandlerAdapter(RtcEventHandlerAdapter eventHandlerAdapter) {
        if (txPushFilter != null) {
            txPushFilter.setRtcHandlerAdapter(eventHandlerAdapter);
        }
    }

    @Override
    public void setAudioCodecOPUS() {
    }
}
