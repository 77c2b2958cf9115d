package com.dorviria.piplineext.codec;

import android.opengl.EGLContext;
import android.text.TextUtils;
import com.cosmos.mdlog.MDLog;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.baseutil.MediaLogsTools;
import com.immomo.baseutil.MemAndCpuStatistics;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.VideoEncoderConfiguration;
import java.security.InvalidParameterException;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {


    private boolean mRecommendedHardwareEncoderType = true;
    private RtcEngine mRtcEngine;
    private EGLContext mEGLContext;
    private volatile boolean mStartPush = false;

    private boolean mEnableVideo = true;

    private MomoSurfaceRender momoSurfaceRender;
    private AudioQueueThread mAudioQueue;

    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<>();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<>();

    private volatile int mPlayStatus = 0;
    private MomoEventHandler.IMomoPostEvent mPostEvent;
    private LinkMicParameters mParameters;
    private int mClientRole = 1;
    private Object mJoinChannalObj = new Object();
    private boolean mIsAgnoreSET = false;
    private boolean isAudioOnly = false;
    private boolean mHavaPublish = false;
    private volatile boolean mIsStartMusic = false;
    private String mSei;
    private String mMergeSei;
    private CongressUtil mCongressUtil = null;
    private static final float []UNIQUE_MAT = new float[] {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };
    private SoftFakeFrameThread mFakeFrameThread;
    private boolean mIsAttachedMode = false;
    private boolean mMuteSingerAudio =false;
    private long mLocalCaptureCount = 0;


    @Override
    public void startRecord(MRRecordParameters recordParameters, EGLContext mEGLContext) {
        super.startRecord(recordParameters, mEGLContext);
        // The fake frame thread is created at most once, and only when video is neither muted nor
        // audio-only.
        if (recordParameters.isRunSimulators && !mMuteLocalVideo && !isAudioOnly && mFakeFrameThread == null) {
            mFakeFrameThread = new SoftFakeFrameThread("live-media-aFFrame");
            mFakeFrameThread.start();
        }
        // Every later cast to LinkMicParameters depends on this check.
        if (!(recordParameters instanceof LinkMicParameters))
            throw new InvalidParameterException("Parameters error");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AgoraPushFilter startRecord");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "videoWidth:"+recordParameters.videoWidth+
                ",videoHeight:"+recordParameters.videoHeight+
                ",visualWidth:"+recordParameters.visualWidth+
                ",visualHeight:"+recordParameters.visualHeight+
                ",encodeWidth:"+recordParameters.encodeWidth+
                ",encodeHeight:"+recordParameters.encodeHeight+
                ",videoBitrate:"+recordParameters.videoBitrate+
                ",audioBitrate:"+recordParameters.audioBitrate+
                ",videoFPS:"+recordParameters.videoFPS+
                ",codecFPS:"+recordParameters.mCodecRate+
                ",mergeCanvasWidth:"+((LinkMicParameters) recordParameters).mergeCanvaWidth+
                ",mergeCanvasHeight:"+((LinkMicParameters) recordParameters).mergeCanvaHeight+
                ",codecFPS:"+recordParameters.mCodecRate+
                ",isHard:"+recordParameters.mType);
        mParameters = (LinkMicParameters) recordParameters;
        // A second start while already running only refreshes mParameters; the channel is not
        // joined again.
        if (mPlayStatus == 1)
            return;

        isV3LogEnabled = MediaConfigsForIJK.getInstance().isEnableV3LogReport();
        // Clearing this flag makes rendFrameBufferToCodec return early, so no textures are pushed
        // for soft decode or simulator runs.
        if (recordParameters.mType == MomoPipeline.DecodeType.SOFT_DECODE || ((LinkMicParameters) recordParameters).isRunSimulators) {
            mRecommendedHardwareEncoderType = false;
        }
        mAudioQueue = new AudioQueueThread();
        if (momoSurfaceRender != null)
            this.mEGLContext = momoSurfaceRender.getEGLContext();
        if (MediaConfigsForIJK.getInstance().getAgoraMinBitrate()) {
            // Bitrate is cut to kbps by integer division before scaling, e.g. 800000 bps with
            // percent 0.5 gives 400; below 1000 bps this gives 0.
            int minbitrate = (int)(MediaConfigsForIJK.getInstance().getAgoraMinPercent()*(recordParameters.videoBitrate/1000));
            VideoEncoderConfiguration config = new VideoEncoderConfiguration();
            config.minBitrate = minbitrate;
            mRtcEngine.setVideoEncoderConfiguration(config);
            DebugLog.pf("agora_minkbs", "minBitrate parms = "  + minbitrate);
        }
        // These flags are reset so the publish event can fire again for this session.
        isRelease = false;
        mHavaPublish = false;
        bStartPublised = false;

        if(1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality()){
            setAudioHighQualityParameters(true);
        }
        // Join and the first SEI share the lock used by texture pushes and setSei, so neither runs
        // mid-join.
        synchronized (mJoinChannalObj) {
            configEngine(mClientRole, 0x21);
            joinChannel(mParameters.mChannel, mParameters.mUid);
            // The initial position SEI is set only for the host and only when no merge SEI is
            // pending.
            if (null != mSei && mParameters.isHost && mMergeSei == null)
                setJsonForPostion(mSei);
        }
        if (mIsAttachedMode) {
            setYuvCallback(0);
            setYuvCallback(1);
        }
        // Set after joining; stopRecord sets it back to 0 so the next start is not skipped.
        mPlayStatus = 1;
        mediaLogsValOfPush.clientRole = mClientRole;
        MemAndCpuStatistics.getInstance().start();
        if (mediaLogsValOfPush.clientRole == 1) {
            mediaLogsValOfPush.publishType = "M".equals(getIsHost()) ? "AgoraMaster" : "AgoraSlaver";
        } else {
            mediaLogsValOfPush.publishType = "AgoraAudience";
        }
        mediaLogsValOfPush.isUdpLink = recordParameters.isUdpLink();
        mediaLogsValOfPush.isSimulators = recordParameters.isRunSimulators ? 1 : 0;
        mediaLogsValOfPush.pushUrl = recordParameters.mRtmpPath;
        mOldBitrateParms = recordParameters.videoBitrate;
        mOldFrameRateParms = recordParameters.mCodecRate;
        mediaLogsValOfPush.userid = mParameters.mUid;
        mediaLogsValOfPush.channelID = mParameters.mChannel;
        mediaLogsValOfPush.videoBitrateSetByuser = recordParameters.videoBitrate;
        if (null != mRtcEngine) {
            mediaLogsValOfPush.sdkVersion = RtcEngine.getSdkVersion();
        }

        // Holds the start time stamp, not a duration.
        mediaLogsValOfPush.joinDuration = System.currentTimeMillis();
        mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis();
        mediaLogsValOfPush.videoBitrateSetByuser = recordParameters.videoBitrate;
        mediaLogsReporters.mediaLogs("startRecord", "[" + MediaLogsTools.makeLogItem(new Object[] {hashCode(), mediaLogsValOfPush.pushUrl}) + "]");

    }

    /**
     * Exceptions and Errors are only printed, so callers never see a failure.
     */
    public void setYuvCallback(int enable) {
        try {
            if (mCongressUtil != null) {
                mCongressUtil.setYuvCallback(enable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e){
            e.printStackTrace();
        }
    }

    public void clearPcmCallback() {
        try {
        if (mCongressUtil != null) {
            mCongressUtil.clearPcmCallback();
        }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e){
            e.printStackTrace();
        }

    }

    /**
     * The render is stored even when parameters are null; null parameters keep the previous ones.
     */
    @Override
    public void resetCodec(MomoSurfaceRender momoSurfaceRender, MRRecordParameters parameters) {
        super.resetCodec(momoSurfaceRender, parameters);
        this.momoSurfaceRender = momoSurfaceRender;
        if (parameters == null)
            return;
        mParameters = (LinkMicParameters) parameters;
        setVideoBitrate();
        if (this.momoSurfaceRender != null) {
            this.mEGLContext = momoSurfaceRender.getEGLContext();
        }
        // Casts the base class's mrCoreParameters, so it must also be a LinkMicParameters.
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "videoWidth:"+mrCoreParameters.videoWidth+
                ",videoHeight:"+mrCoreParameters.videoHeight+
                ",visualWidth:"+mrCoreParameters.visualWidth+
                ",visualHeight:"+mrCoreParameters.visualHeight+
                ",encodeWidth:"+mrCoreParameters.encodeWidth+
                ",encodeHeight:"+mrCoreParameters.encodeHeight+
                ",videoBitrate:"+mrCoreParameters.videoBitrate+
                ",audioBitrate:"+mrCoreParameters.audioBitrate+
                ",videoFPS:"+mrCoreParameters.videoFPS+
                ",codecFPS:"+mrCoreParameters.mCodecRate+
                ",mergeCanvasWidth:" + ((LinkMicParameters) mrCoreParameters).mergeCanvaWidth+
                ",mergeCanvasHeight:" + ((LinkMicParameters) mrCoreParameters).mergeCanvaHeight+
                ",codecFPS:"+mrCoreParameters.mCodecRate+
                ",isHard:"+mrCoreParameters.mType);
    }

    public void prepareRecord(MRRecordParameters recordParameters) {

    }

    /**
     * Once started, further calls are ignored until the flag is cleared; the status is reported
     * even when there is no engine.
     */
    public void startSurroundMusicEx(final String filePath, boolean loop, final boolean replace, int cycle) {
        if (mIsStartMusic)
            return;
        if (mRtcEngine !=null) {
            mRtcEngine.startAudioMixing(filePath, loop, replace, cycle);
            mIsStartMusic = true;
        }
        setSurroundMusicStatus(null, 1, 0);
    }

    /**
     * Returns -1 when there is no engine.
     */
    public int setEnableSpeakerphone(boolean enabled) {

        if (mRtcEngine != null) {
            return mRtcEngine.setEnableSpeakerphone(enabled);
        }
        return -1;
    }

    public void adjustPlaybackSignalVolume(int volume) {

        if (mRtcEngine != null) {
            mRtcEngine.adjustPlaybackSignalVolume(volume);
        }
    }

    private boolean mMuteLocalVideo = false;
    private boolean mMuteLocalAudio = false;

    public void  muteLocalAudioStreamForEx(boolean mute) {
        mMuteLocalAudio = mute;
        if (mRtcEngine !=null) {
            mRtcEngine.muteLocalAudioStream(mute);
        }
    }

    public void  muteLocalAudioStream(boolean mute) {
        mMuteLocalAudio = mute;
        if (mRtcEngine !=null) {
            mRtcEngine.muteLocalAudioStream(mute);
        }
    }

    /**
     * Only records the flag; nothing here forwards it to the engine.
     */
    public void muteSingerAudioStream(boolean mute){
        DebugLog.e("zk", "--ktv,muteSingerAudioStream:" + mMuteSingerAudio+"-->"+mute);
        mMuteSingerAudio = mute;
    }

    /**
     * The uid is cast to int, so only its low 32 bits reach the engine.
     */
    public void muteRemoteAudioStream(long uid, boolean mute) {
        if (mRtcEngine !=null) {
            mRtcEngine.muteRemoteAudioStream((int) uid,mute);
        }
    }

    public void muteAllRemoteAudioStream(boolean mute) {
        if (mRtcEngine !=null) {
            mRtcEngine.muteAllRemoteAudioStreams(mute);
        }
    }

    /**
     * This flag also stops texture pushes and prevents startRecord from creating the fake frame
     * thread.
     */
    public void muteLocalVideoStream(boolean mute) {
          mMuteLocalVideo = mute;

        if (mRtcEngine !=null) {
            mRtcEngine.muteLocalVideoStream(mute);
        }
    }

    public void muteRemoteVideoStream(long uid, boolean mute) {
        if (mRtcEngine !=null) {
            mRtcEngine.muteRemoteVideoStream((int)uid,mute);
        }
    }

    public void muteAllRemoteVideoStream(boolean mute) {
        if (mRtcEngine !=null) {
            mRtcEngine.muteAllRemoteVideoStreams(mute);
        }
    }


    public void stopCodec() {

    }

    public void stopConf() {
        stopRecord();
    }

    @Override
    public void stopRecord() {
        mediaLogsReporters.mediaLogs("stopRecord", "[" + MediaLogsTools.makeLogItem(new Object[] {hashCode(), mediaLogsValOfPush.pushUrl}) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AgoraPushFilter stopRecord");

        // Cleared first so rendFrameBufferToCodec stops pushing before teardown.
        mStartPush = false;
        if (mAudioQueue != null) {
            mAudioQueue.clearSurroundFrames();
            mAudioQueue = null;
        }
        mPlayStatus = 0;
        super.stopRecord();
         if (mFakeFrameThread != null) {
             mFakeFrameThread.quit();
             mFakeFrameThread = null;
         }
        stopSurroundMusic();
        release();
        // The recorder buffer is restored to 2048 using mParameters before the wrapper is dropped,
        // so this relies on a prior startRecord having set mParameters.
        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper)mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig,"Momo");
        }
        // Listeners are detached so the wrapper no longer calls back into this filter.
        if (mMixAudioWrap != null) {
            mMixAudioWrap.setOnSurroundMusicStatusListener(null);
            mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
            mMixAudioWrap.setOnFrameAvailabelCallback(null);
            mMixAudioWrap = null;
        }
        super.setSimpleMediaLogsUpload(0,0,null);
        MemAndCpuStatistics.getInstance().stop();
        if (memberInfoMap != null && !memberInfoMap.isEmpty()) {
            MDLog.i("zhengjijian", "stopRecord memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }
        if (memberStatisticsMap != null && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }

        MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "stopRecordOK!!!!!!!!!!!!!!!!!!!!");

    }

    @Override
    public MediaBaseCodecFilter getFilter() {
        return this;
    }
    private volatile boolean isRelease = false;

    public int getCodecType() {
        return 1;
    }



    /**
     * The texture is pushed on the calling thread as soon as it arrives.
     */
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        MDLog.d("zk","newTextureReady");
        this.texture_in = texture;
        rendFrameBufferToCodec();
    }


    private boolean bStartPublised = false;

    private long mSendTick = 0;
    public void rendFrameBufferToCodec() {
        if (mEGLContext == null && momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }

        // Pushing stops when soft decode or simulators are in use, when no texture has arrived,
        // when push has not started, or when local video is muted.
        if (!mRecommendedHardwareEncoderType || texture_in == 0 || !mStartPush || mMuteLocalVideo)
            return;

        // the first frames are skipped before pushing textures to the engine
        if (mLocalCaptureCount > 2) {
            AgoraVideoFrame agoraVideoFrame = new AgoraVideoFrame();
            agoraVideoFrame.format = 10;
            agoraVideoFrame.timeStamp = System.currentTimeMillis();
            // Landscape on a UDP link swaps width and height, matching the swap in enableVideo;
            // e.g. encode 720x1280 is sent as stride 1280, height 720.
            if (mParameters.isLandMode && mParameters.isUdpLink() == 1) {
                agoraVideoFrame.stride = mParameters.encodeHeight;
                agoraVideoFrame.height = mParameters.encodeWidth;
            } else {
                agoraVideoFrame.stride = mParameters.encodeWidth;
                agoraVideoFrame.height = mParameters.encodeHeight;
            }
            agoraVideoFrame.textureID = texture_in;
            agoraVideoFrame.eglContext14 = mEGLContext;
            // Identity matrix, so the texture is sent untransformed.
            agoraVideoFrame.transform = UNIQUE_MAT;
            // Same lock as joining and SEI updates, so a push never interleaves with them;
            // isRelease is rechecked inside the lock.
            synchronized (mJoinChannalObj) {
                if (mRtcEngine != null && !isRelease) {
                    mRtcEngine.pushExternalVideoFrame(agoraVideoFrame);
                }
            }
        }
        // The counter also advances for calls that were not pushed, so the 3, 30 and 120
        // thresholds count calls that passed the early return, not frames sent.
        mLocalCaptureCount++;

        // From call 30 on, notifyPublished runs on every call, not once; mSendTick is only stamped
        // the first time, which starts the 5000 ms fallback clock.
        if (mLocalCaptureCount >= 30 || mIsAgnoreSET) {
            notifyPublished();
            if (mSendTick <= 0) {
                mSendTick = System.currentTimeMillis();
            }
        }

        // Event 4104 is posted at most once per session, guarded by bStartPublised: after 120
        // calls once mHavaPublish is set, or 5000 ms after mSendTick as a fallback, whichever
        // comes first.
        if (!bStartPublised && mHavaPublish && mLocalCaptureCount >= 120) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "Agora 推流成功 AGORA_RTMP_PUBLISHED");
            bStartPublised = true;
            mPostEvent.postEventFromNative(4104, 0, 0, this);
        }

        if (!bStartPublised && (mSendTick > 0 && System.currentTimeMillis() - mSendTick > 5000)) {
            bStartPublised = true;
            mPostEvent.postEventFromNative(4104, 0, 0, this);
        }

    }

    /**
     * Only the merge SEI is cleared; the next setSei(sei) falls back to the position SEI.
     */
    @Override
    public void clearSei() {
        synchronized (mJoinChannalObj) {
            mMergeSei = null;
        }

    }

    @Override
    public void setSei(String sei) {
        // A non-empty merge SEI takes precedence over the plain position SEI.
        MDLog.i("zk", "setSei" + mMergeSei);
        synchronized (mJoinChannalObj) {
            mSei = sei;
            if (TextUtils.isEmpty(mMergeSei))
                setJsonForPostion(mSei);
            else
                setJsonForWindowPostion(mMergeSei);
        }
    }

    /**
     * This variant always applies the merge SEI through the Ex call, regardless of whether it is
     * empty.
     */
    @Override
    public void setSei(String mergeSei, String sei) {
        synchronized (mJoinChannalObj) {
            mSei = sei;
            mMergeSei = mergeSei;
            setJsonForWindowPostionEx(mMergeSei);
        }

    }

    @Override
    public void setMergeSei(String sei) {
        MDLog.i("zk", "setMergeSei");
        synchronized (mJoinChannalObj) {
            mMergeSei = sei;
            setJsonForWindowPostion(mMergeSei);
        }
    }

    public void enableAudio(boolean audio) {
        if (mRtcEngine != null) {
            if(audio){
                mRtcEngine.enableAudio();
            } else {
                mRtcEngine.disableAudio();
            }
        }
    }

    /**
     * The flag is stored even without an engine; with an engine but no parameters, video is
     * disabled.
     */
    public void enableVideo(boolean video) {
        mEnableVideo = video;
        if (mRtcEngine != null) {
            if(video && mParameters != null) {
                mRtcEngine.enableVideo();
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA","setVideoProfileEx1 bitrate:"+mParameters.videoBitrate);
                mRtcEngine.setParameters("{\"che.video.keyFrameInterval\":1}");
                if(mParameters.isLandMode && mParameters.isUdpLink() == 1) {
                    ((RtcEngineEx)mRtcEngine).setVideoProfile(mParameters.encodeHeight, mParameters.encodeWidth, 15, mParameters.videoBitrate/1000);
                } else {
                    ((RtcEngineEx)mRtcEngine).setVideoProfile(mParameters.encodeWidth, mParameters.encodeHeight, 15, mParameters.videoBitrate/1000);
                }
            } else {
                mRtcEngine.disableVideo();
            }
        }
    }






    //视频流，编码量化参数
    private int mOldBitrateParms = 0;
    private int mOldFrameRateParms = 0;


}
