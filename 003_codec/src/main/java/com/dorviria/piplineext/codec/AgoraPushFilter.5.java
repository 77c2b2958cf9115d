package com.dorviria.piplineext.codec;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.baseutil.MediaLogsTools;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.piplineext.config.LinkMicParameters;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IMetadataObserver;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.AgoraImage;

public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput,IMediaLogger,MomoProcessingPipeline.OnFPSRateListener
{
    private RtcEngine mRtcEngine = null;
    private int mAgoradDataStream = -1;
    private volatile boolean mStartPush = false;

    private IAudioCodecInput.AudioFrameAvailabelCallback mAudioCallback;
    private MomoEventHandler.IMomoPostEvent mPostEvent;
    private LinkMicParameters mParameters;

    private Object mJoinChannalObj = new Object();

    private final void joinChannel(String roomKey,int videoSessionId)
    {
        if(mRtcEngine != null) {
            mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
            // A headset or stereo setting replaces the stored profile with (3, 3), but the logged
            // bitrate above still comes from mAudioProfile.
            if(true == MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset() || enableSterero ){
                mRtcEngine.setParameters("{\"che.audio.stereo.capture\":true}");
                mRtcEngine.setAudioProfile(3, 3);
            }
            else{
                mRtcEngine.setAudioProfile(mAudioProfile, mAudioScenario);
            }
            enableVideo(mEnableVideo);
            isMixed = false;
            // Clear any earlier registration first, so the observer is registered at most once and
            // only when one of the conditions below holds. isMixed mirrors that state.
            mRtcEngine.registerAudioFrameObserver(null);

            if (mIsAgnoreSET || mIsAttachedMode || mIsStreamReplace || null != mAudioCallback) {
                mRtcEngine.registerAudioFrameObserver(this);
                isMixed = true;
            }
            if(mNeedleaveChannel ){
                leaveChannel("1");
            }
            setVideoBitrate();
            if(mRtcEngine != null && this.mDefaultAudioRoutetoSpeakerphone)
                mRtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
            // A positive merge canvas width selects the merged canvas size; otherwise the single
            // video size is used. The frame rate is fixed at 15.
            if(mParameters.mergeCanvaWidth > 0 ){
                configPublisher(mParameters.isHost,mParameters.mergeCanvaWidth,mParameters.mergeCanvaHeight,mVideoMixerBitratekbps,15,mParameters.mRtmpPath);
            }else {
                configPublisher(mParameters.isHost,mParameters.videoWidth,mParameters.videoHeight,mVideoMixerBitratekbps,15,mParameters.mRtmpPath);
            }
            if(mRtcEngine != null)
            {
                mRtcEngine.registerMediaMetadataObserver(new IMetadataObserver() {
                    @Override
                    public int getMaxMetadataSize() {
                        int sSize = 0;
                        // mSei wins over mMergeSei. With neither set, the size is 0.
                        if(mSei != null){
                            sSize = getSeiAddTs(mSei).getBytes().length;
                        }
                        else if(mMergeSei != null){
                            sSize = mMergeSei.getBytes().length;
                        }
                        return sSize;
                    }

                    @Override
                    public byte[] onReadyToSendMetadata(long l) {
                        // The first call only seeds the timestamp, so the first SEI goes out about
                        // a second after sending starts. Seeding also keeps nowTs - Long.MIN_VALUE
                        // from overflowing.
                        if(mSendSeiInterval == Long.MIN_VALUE){
                            mSendSeiInterval = System.currentTimeMillis();
                        }
                        byte[] bytes = null;
                        long nowTs = System.currentTimeMillis();
                        // send the SEI at most once per second
                        if(nowTs - mSendSeiInterval > 1000){
                            if(mSei != null){
                                bytes = getSeiAddTs(mSei).getBytes();
                            }
                            else if(mMergeSei != null){
                                bytes = mMergeSei.getBytes();
                            }
                            mSendSeiInterval = System.currentTimeMillis();
                        }
                        return bytes;
                    }

                    @Override
                    public void onMetadataReceived(byte[] bytes, int uid, long l) {
                        if(null != mReceiveSeiHandler && null != mParameters){
                            // The sender's uid is not passed on; the handler always receives
                            // mParameters.mUid.
                            mReceiveSeiHandler.OnReceiveH264Sei(bytes,mParameters.mUid,"");
                        }
                    }
                },0);
            }
            /**
             * 关闭远端订阅回退
             */
            if(mRtcEngine != null){
                mRtcEngine.setRemoteSubscribeFallbackOption(0);
            }
            mConnectTryTime = MediaConfigsForIJK.getInstance().getAgoraConnectTimes();
            // Only stored here, not run. It does nothing unless the event poster, the reporters
            // and the RTC handler are all set, and it reports error 10 under event 4353.
            disconnectRunable = new Runnable() {
                @Override
                public void run() {
                    if (mPostEvent == null || mediaLogsReporters == null || mRtcHandler == null) {
                        return;
                    }
                    mPostEvent.postEventFromNative(4353, 10, 0, AgoraPushFilter.this);
                    if (mRtcHandler != null) {
                        mRtcHandler.onConnectionLost();
                    }
                    mediaLogsValOfPush.errcode = 10L;
                    onPusherError(4353, 10);
                    mediaLogsReporters.mediaLogs("onConnectionLost", "[" + MediaLogsTools.makeLogItem(hashCode()) + "]");
                }
            };
            // mChannelKey is the token, roomKey the channel name and videoSessionId the uid. The
            // return code is only logged.
            int ret =  mRtcEngine.joinChannel(mChannelKey, roomKey, null, videoSessionId);
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "joinChannel#############" + ret);
            mNeedleaveChannel = true;
            setMasterAudioLevel(1.0f);
        }

    }
    private boolean isMixed = false;
    public void registerAudioFrameObserver(boolean is){
        if(mRtcEngine != null){
            if(is){
                mRtcEngine.registerAudioFrameObserver(null);
                mRtcEngine.registerAudioFrameObserver(this);
                isMixed = true;
            }
            else if(!mMixingKTV){
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
            }
        }
    }

    public void setReconnectTimeoutSeconds(int nTimeOut) {
    }

    public void setVoicebackwardsEnable(boolean bEnable) {
        if (bEnable) {
            mRtcEngine.registerAudioFrameObserver(null);
            mRtcEngine.registerAudioFrameObserver(this);
            isMixed = true;
        } else {
            // Disabling keeps the observer while a PCM callback or KTV mixing still needs the
            // audio frames.
            if (null == mAudioCallback && !mMixingKTV) {
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
            }
        }
    }
    private boolean mNeedleaveChannel;
    private final void leaveChannel(String roomKey)
    {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "leaveChannel >>>>>" + roomKey);
        // Shares the lock with release and changeRole, so a leave never interleaves with a role
        // change or teardown.
        synchronized (mJoinChannalObj) {
            if(mRtcEngine != null) {
                // The publish URL is removed before leaving, while the channel is still joined.
                if(mrCoreParameters.mRtmpPath != null) {
                    mRtcEngine.removePublishStreamUrl(mrCoreParameters.mRtmpPath);
                }
                mRtcEngine.leaveChannel();
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
            }

            // Cleared even without an engine, so the next join does not try to leave again.
            mNeedleaveChannel = false;
        }
        int roleType = mParameters.mClientRole;
    }

    public SurfaceTexture mText = null;
    protected int texture_out;

    /**
     * Must run on a thread with a current GL context. The external OES texture and its
     * SurfaceTexture are created once and reused.
     */
    private SurfaceTexture getScreenTexture(){
        if (null == mText){
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);

            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, (float)GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, (float)GLES20.GL_LINEAR);

            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T,  GLES20.GL_CLAMP_TO_EDGE);
            texture_out = textures[0];
            mText = new SurfaceTexture(texture_out);

        }
        return  mText;
    }

    @Override
    public Surface codecSurface() {
        return null;
    }

    public RtcEngine getAgoraEngine()
    {
        return mRtcEngine;
    }
    private volatile boolean isRelease = false;
    private void release(){
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AgoraPushFilter release");
        // Set before taking the lock, so other threads see the release at once, even while a join
        // or leave holds the lock.
        isRelease = true;
        mStartPush = false;
        synchronized (mJoinChannalObj) {
            mediaLogsValOfPush.newUrl = null;
            if(null != mRtcEngine) {
                clearPcmCallback();
                setYuvCallback(0);
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA","release >>>>>");
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
                if(mrCoreParameters.mRtmpPath != null) {
                    mRtcEngine.removePublishStreamUrl(mrCoreParameters.mRtmpPath);
                }
                mRtcEngine.leaveChannel();
                mRtcEngine.registerMediaMetadataObserver(null,0);
                // Static call: it destroys the engine instance as a whole, not only this filter's
                // use of it.
                RtcEngine.destroy();
                mStartPush = false;
                this.setFilterState(CodecFilterState.FILTER_IDLE);
                state = MomoCodec.MomoCodecState.STOP;
                mPostEvent.postEventFromNative(4097, 0, 0, this);
                mAgoradDataStream = -1;

            }
            mStartPush = false;
            this.setFilterState(CodecFilterState.FILTER_IDLE);
            state = MomoCodec.MomoCodecState.STOP;
            logPushStop();
            mPostEvent.postEventFromNative(4097, 0, 0, this);

        }


    }

    /**
     * Passed to configPublisher as the mixed output bitrate on every join.
     */
    private int mVideoMixerBitratekbps = 750;

    @Override
    public void setRole(int roleType) {
        mediaLogsReporters.mediaLogs("setRole", "[" + MediaLogsTools.makeLogItem(hashCode(), roleType) + "]");
        mClientRole = roleType;
        if(null != mRtcEngine) {
            mRtcEngine.setClientRole(mClientRole);
        }
    }

    @Override
    public int changeRole(int roleType) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "call changeRole:" + roleType);
        mediaLogsReporters.mediaLogs("changeRole", "[" + MediaLogsTools.makeLogItem(hashCode(), roleType) + "]");
        int ret = 0;
        // Compared before mClientRole is overwritten; only a real change restarts the push and
        // pull log sessions.
        boolean isChanged = false;
        if(roleType != mClientRole) {
            isChanged = true;
        }
        mClientRole = roleType;

        synchronized (mJoinChannalObj) {
            // Role 1 refreshes the video bitrate before the engine switches role.
            if(1 == roleType){
                setVideoBitrate();
            }
            if(null != mRtcEngine) {
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "changeRole:" + roleType);

                ret = mRtcEngine.setClientRole(roleType);

            }

        }
        mediaLogsValOfPush.clientRole = mClientRole;
        if(isChanged){
            // Role 2 is logged as an audience: the push session ends. Any other role ends the pull
            // session.
            if(mediaLogsValOfPush.clientRole == 2L){
                pushStop_v3();
                mediaLogsValOfPush.publishType = "AgoraAudience";
            }
            else{
                pullStop_v3();
                mediaLogsValOfPush.publishType = "M".equals(getIsHost()) ? "AgoraMaster" : "AgoraSlaver";
            }
            mediaLogsValOfPush.joinDuration = System.currentTimeMillis();
            mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis();
        }
        return ret;
    }

    @Override
    public void enableDualStreamMode(boolean bEnable) {
        mediaLogsReporters.mediaLogs("enableDualStreamMode", "[" + MediaLogsTools.makeLogItem(hashCode(), bEnable) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "call enableDualStreamMode:" + bEnable);
        mEnableExternStreamMode = bEnable;
    }

    public void requestExpectStream(int id, int index) {
        mediaLogsReporters.mediaLogs("enableDualStreamMode", "[" + MediaLogsTools.makeLogItem(hashCode(), id, index) + "]");
        // Index 0 asks for the high stream (type 0); any other index asks for the low stream (type
        // 1).
        if(index == 0){
            mRtcEngine.setRemoteVideoStreamType(id, 0);
        }
        else{
            mRtcEngine.setRemoteVideoStreamType(id, 1);
        }
    }

    public void setVideoMixerBackgroundImgUrl(String url) {
        if(publishConfig == null){
            publishConfig = new LiveTranscoding();
        }
        AgoraImage img = new AgoraImage();
        // The background covers the whole output canvas from (0,0), sized like the canvas chosen
        // at join.
        if(mrCoreParameters.mergeCanvaWidth > 0){
            img.width = mrCoreParameters.mergeCanvaWidth;
            img.height = mrCoreParameters.mergeCanvaHeight;
        }
        else{
            img.width = mrCoreParameters.videoWidth;
            img.height = mrCoreParameters.videoHeight;
        }
        img.url = url;
        img.x = 0;
        img.y = 0;
        publishConfig.backgroundImage = img;
        configLiveTransCoding(mParameters.mRtmpPath);
    }

    public void setAudioProfile(int profile, int scenario) {
        // A negative profile or a missing engine leaves both the engine and the stored values
        // unchanged.
        if(mRtcEngine != null && profile >= 0){
            mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(profile);
            mRtcEngine.setAudioProfile(profile, scenario);
            mAudioProfile = profile;
            mAudioScenario = scenario;
        }
    }

    public void adjustRemoteUserVolumeScale(long userid, float volumeScale) {
        if(mRtcEngine != null){
            // For userid 42 and scale 0.5 this sends {"che.audio.playout.uid.volume":
            // {"uid":42,"volume":0.5}}.
            mRtcEngine.setParameters("{\"che.audio.playout.uid.volume\": {\"uid\":" + userid + ",\"volume\":" + volumeScale + "}}");
        }
    }

    public void setForceChangeAudioRouter(boolean overrideDefault, boolean usingVoip) {
        // setAudioProfile stores the scenario, so after the forced call mAudioScenario stays 2 and
        // the else branch reapplies 2.
        if(overrideDefault && usingVoip){
            setAudioProfile(mAudioProfile, 2);
        }
        else{
            setAudioProfile(mAudioProfile, mAudioScenario);
        }
    }

    public void updateRtmpUrl(String path) {
        mediaLogsReporters.mediaLogs("updateRtmpUrl", "[" + MediaLogsTools.makeLogItem(hashCode(), path) + "]");
        if(mRtcEngine != null && mPostEvent != null && path != null){
            mediaLogsValOfPush.newUrl = path;
            // Only the old URL is removed here. The new one goes to the logs and the pusher
            // handler, and mParameters.mRtmpPath is left as it was.
            mRtcEngine.removePublishStreamUrl(mParameters.mRtmpPath);
            if(mRtcPusherHandler != null){
                mRtcPusherHandler.onPushChangeStreamUrl(path);
            }
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "updateRtmpUrl:url=" + path);
        }
    }

    //variavles
    private String mChannelKey = null;
    private int mClientRole = 1;
    private boolean mIsAgnoreSET = false;
    private volatile  boolean mIsStartMusic = false;
    private  String mSei, mMergeSei;
    private int mAudioProfile = 0;
    private int mAudioScenario = 0;

    public boolean getIsMusic(){
        return mIsStartMusic;
    }

    /**
     * Only stored for the next join; updateChannelkey also renews the token on a live engine.
     */
    public void setChannelkey(String channelkey){
        mChannelKey = channelkey;
    }
    public void updateChannelkey(String channelkey){
        mChannelKey = channelkey;
        if(null != mRtcEngine){
            mRtcEngine.renewToken(mChannelKey);
        }

    }

    //视频流
    private boolean mEnableExternStreamMode = false;
    private boolean mEnableVideo = true;

    private boolean mIsAttachedMode = false;

    private boolean mIsStreamReplace = false;
    private boolean mDefaultAudioRoutetoSpeakerphone = true ;
    private LiveTranscoding publishConfig = null;

    private boolean enableSterero = false;

    private  MRtcEventHandler mRtcHandler;

    /**
     * Long.MIN_VALUE means no metadata has been sent yet; onReadyToSendMetadata replaces it on its
     * first call.
     */
    private long mSendSeiInterval = Long.MIN_VALUE;
    MRtcReceiveSeiHandler mReceiveSeiHandler = null ;

    /**
     * Overwritten from the media config on each join.
     */
    private int mConnectTryTime = 1;
    private Runnable disconnectRunable = null;

    private boolean mMixingKTV = false;
    private  MRtcPusherHandler  mRtcPusherHandler ;

}
