package com.dorviria.piplineext.codec;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.MemAndCpuStatistics;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import java.security.InvalidParameterException;

/**
 * 声网直播的Filter
 */
public class AgoraPushFilter extends MediaBaseCodecFilter  implements io.agora.rtc.IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener
{
    
    // log
    private final String LOG_TAG = "Pipeline_Normal_pip->PIPLINE->AGORA";
    private static final String CLASS_LABEL = "Pipeline_Normal_pip->PIPLINE->AGORA";

    // agora recommended HardwareEncoder
    private boolean mRecommendedHardwareEncoderType = true;

    private RtcEngine mRtcEngine;
    // 聊天室dc
    private int mAgoradDataStream = -1;
    // 外部视频的Context
    private EGLContext mEGLContext;

    // mStartPush 表示 开始发送音视频数据给服务器
    // volatile 保证线程间的可见性
    private volatile boolean mStartPush = false;

    private boolean mAddPublishStreamUrl = false;

    /**
     * 是否切换到高音质
     */
    private boolean mHighAudioQuality = false;

    /**
     * 声网的 audio profile，由 setAudioHighQualityParameters 设置，
     * 对应的码率见 getAudioBitrate
     */
    private int mAudioProfile = 0;

    /** The rules followed by the audio algorithm as you set for specific audio scenarios
     */
    private int mAudioScenario = 0 ;

    // 是否是外部流模式
    private boolean mEnableExternStreamMode = false;

    // 控制是否数据推流
    private boolean mEnableVideo = true;
    // 连麦的Json 布局信息
    private String mJsonForPos = null;
    private MomoSurfaceRender momoSurfaceRender;



    private AudioQueueThread mAudioQueue;
    /**
     * 视频编码字节计数
     */
    private long mVideoEncodeSize = 0;
    private int mRemoteVideoEncodeSize = 0;
    /**
     * 音频编码字节计数
     */
    private long mAudioEncodeSize = 0;
    private IRtcEngineEventHandler.RtcStats mRtcStats;
    private IRtcEngineEventHandler.RemoteVideoStats mRtcRemoteStats;
    private IRtcEngineEventHandler.LocalVideoStats mRtcLocalStats;

    // 声网连麦的视频视频流信息
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<>();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<>();

    // 记录本端卡顿
    private boolean LocalbuffStart = false;
    private boolean LocalbuffStop = true;
    //记录本端视频卡顿次数
    private int mLocalVideoFreezeCount = 0;
    //记录远端视频卡顿次数
    private int mRemoteVideoFreezeCount = 0;

    // 播放状态
    private volatile int mPlayStatus = 0;

    // 声网 app id
    private String mAppId = null;
    // 拿到视频数据的回调
    private VideoChannelListener mVideoChannelListener = null;
    // 拿到视频数据的回调
    private VideoChannelListenerEx mVideoChannelListenerEx = null;

    private VideoTextureListener mVideoTextureListener = null;

    // 音频数据推送给 Pipeline 的回调
    private IAudioCodecInput.AudioFrameAvailabelCallback mAudioCallback;


    // 是否混流
    private boolean isMixed = false;

    // 控制音频数据是否真正开始回调
    private boolean mAudioRecordStart = false;

    // 发事件
    private MomoEventHandler.IMomoPostEvent mPostEvent;

    /**
     * 伴奏的声音大小
     */
    private float mMasterAudioLevel = 1f;
    /**
     * 主人声的音量
     */
    private float mSlaveAudioLevel = 1f;

    // 采样率
    public int mSampleRate = 44100;

    private int mPcmNumsk = 0;

    private int fps = 0;
    private int renderUse = 0;
    private int codecUse = 0;

    // Linkmic 相关的录制参数
    private LinkMicParameters mParameters;
    protected int mRoomType = -1;
    private boolean mNeedleaveChannel;
    // 声网的 SDKToken
    private String mChannelKey = null;

    private int mClientRole = 1;
    // 等待加入频道
    private Object mJoinChannalObj = new Object();

    // postEvent 时用于区分不同filter
    private int mPostTextureNub = 0;

    private boolean mIsAgnoreSET = false;
    private boolean isAudioOnly = false;

    // 标记是否发布流
    private boolean mHavaPublish = false;
    private Object mSynPublishObj = new Object();

    private PipelineConcurrentHashMap  mViewMap = new PipelineConcurrentHashMap();

    private volatile boolean mIsStartMusic = false;

    private String mSei;
    private String mMergeSei;

    public SurfaceTexture mText = null;
    protected int texture_out;
    private CongressUtil mCongressUtil = null;

    private int mRoomMode = 0;
    private int mLifeCycle = 2;
    private int mVideoMixerBitratekbps = 750;
    // 声网日志路径和开关
    private String mAgoralogPath = "/sdcard/agora-rtc.log";
    private boolean mEnableAgoraLog = false;

    // 4x4 单位矩阵
    private static final float[] UNIQUE_MAT = {1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F};

    IRtcEngineEventHandler mEventHandler;

    // 本地采集计数
    private long mLocalCaptureCount = 0;

    Runnable mPauseMonitorR = null;

    /**
     * 主人声的信息
     */
    private IRtcEngineEventHandler.AudioVolumeInfo[] mSlaveAudioVolumeInfo = null;

    // 回调给上层的 handler
    private MRtcAudioHandler mRtcAudioHandler;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcEventHandler mRtcHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;

    private MRtcStatsUpdataHandle  mRtcStatsUpdataHandle;
    private MRtcLocalRemoteUpdataHandle  mRtcLRemoteStatsUpdataHandle;
    private MRtcQualityHandler  mRtcQualityHandler;
    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;


    private MRtcStats mMRtcStats = new MRtcStats();
    private  MRtcStats mPreRtcStats = new MRtcStats();

    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();

    private SoftFakeFrameThread mFakeFrameThread ;

    // 双推模式
    private boolean mIsAttachedMode = false;
    // 是从混流转到单推流的模式
    private boolean mIsStreamReplace = false;

    private boolean mDefaultAudioRoutetoSpeakerphone = true;

    private boolean mMuteSingerAudio = false;


    /**
     * 声网混合流配置
     */
    private LiveTranscoding publishConfig = null;

    private boolean mIsPkMode = false;

    private String mChannleId;
    private int mDstUid;

    // 跨频道媒体流转发的事件
    public final int RELAY_EVENT_NETWORK_DISCONNECTED = 0;
    public final int RELAY_EVENT_NETWORK_CONNECTED = 1;
    public final int RELAY_EVENT_PAKCET_JOINED_SRC_CHANNEL = 2;
    public final int RELAY_EVENT_PAKCET_JOINED_DEST_CHANNEL = 3;
    public final int RELAY_EVENT_PACKET_SENT_TO_DEST_CHANNEL = 4;
    public final int RELAY_EVENT_PACKET_RECEIVED_VIDEO_FROM_SRC = 5;
    public final int RELAY_EVENT_PACKET_RECEIVED_AUDIO_FROM_SRC = 6;
    private final int RELAY_EVENT_SRC_TOKEN_EXPIRED = 7;
    private final int RELAY_EVENT_DEST_TOKEN_EXPIRED = 8;

    private MRtcRealLayoutNotifyHander mRealLayoutNotifyHander = null;

    // 跨频道媒体流转发的状态
    public final int RELAY_STATE_IDLE = 0;
    public final int RELAY_STATE_CONNECTING = 1;
    public final int RELAY_STATE_RUNNING = 2;
    public final int RELAY_STATE_FAILURE = 3;

    // 跨频道媒体流转发的错误码
    public final int RELAY_OK = 0;
    public final int RELAY_ERROR_SERVER_ERROR_RESPONSE = 1;
    public final int RELAY_ERROR_SERVER_NO_RESPONSE = 2;

    private boolean enableSterero = false;
    private long mSendSeiInterval = Long.MIN_VALUE;
    MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    private int mConnectTryTime = 1;
    /**
     * The last connect attempt time starts at construction time.
     */
    private long mLastTryConnectTime = System.currentTimeMillis();
    private Runnable disconnectRunable = null;

    public void setDefaultAudioRoutetoSpeakerphone(boolean speaker)
    {
        mDefaultAudioRoutetoSpeakerphone = speaker;
    }

    public void setAttachedMode(boolean be)
    {
        if(be)
        {
            PipelineLog.getInstance().e(LOG_TAG, "set double push");
        }
        mIsAttachedMode = be;
        // Attached mode also sets mIsAgnoreSET to the same value, so turning it off clears both.
        mIsAgnoreSET = be;
    }

    public void  setStreamReplaceMode(boolean be)
    {
        if(be)
        {
            PipelineLog.getInstance().e(LOG_TAG, "set Stream ReplaceMode");
        }
        mIsStreamReplace = be;
    }

    /**
     * Runnables posted through this handler run on the main thread.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    /*
    ** 是否关闭本地视频采集编码和传输
    */
    private boolean mMuteLocalVideo = false;
    /*
    ** 是否关闭本地音频采集编码和传输
    */
    private boolean mMuteLocalAudio = false;

    //set audio sample rate
    public void setAudioSampleRate(int sampleRate) {
       mSampleRate = sampleRate;
    }

    public void setVideoChannellistener(VideoChannelListener videoChannellistener)
    {
        mVideoChannelListener = videoChannellistener;
    }

    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener)
    {
        mVideoTextureListener = videoTexturelistener;
        // setYuvCallback runs for both 0 and 1 each time a listener is set, also when the listener
        // is null.
        setYuvCallback(0);
        setYuvCallback(1);
    }

    public void setVideoChannellistenerEx(VideoChannelListenerEx videoChannellistener)
    {
        mVideoChannelListenerEx = videoChannellistener;
    }

    /* 本地视频状态信息 */
    private IRtcEngineEventHandler.LocalVideoStats getRtcLocalStats(){
        return mRtcLocalStats;
    }
    /* 远端视频状态信息 */
    private IRtcEngineEventHandler.RemoteVideoStats getRtcRemoteStats(){
        return mRtcRemoteStats;
    }

    /**
     * 获取本地视频卡顿总次数
     */
    public int getLocalVideoFreezeCount(){
        return mLocalVideoFreezeCount;
    }
    /**
     * 获取远端视频卡顿总次数
     */
    public int getRemoteVideoFreezeCount(){
        return mRemoteVideoFreezeCount;
    }



    public String getJsonForPos()
    {
        return mJsonForPos;
    }

    public AgoraPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters parameters, String AppId) {
        super(context);
        mAppId = AppId;
        momoSurfaceRender = surfaceRender;
        // parameters must be a LinkMicParameters, or this cast throws ClassCastException.
        mParameters= (LinkMicParameters) parameters;
        LocalbuffStart = false;
        LocalbuffStop = true;

        mPostEvent = postEvent;

        mCongressUtil = new CongressUtil();

        // The engine is prepared during construction, before the statistics and log setup that
        // follow.
        ensureRtcEngineReadyLock(parameters);
        // memory cpu log statics
        MemAndCpuStatistics.getInstance().init(getContext());

        mediaLogsValOfPush.codecFilterType = 258;
        // The UUID comes from this instance's hashCode, which ties the push logs to one filter.
        mediaLogsValOfPush.UUID = String.valueOf(hashCode());

        IntentFilter intentFilter = new IntentFilter();
        //耳机插拔
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    }

    // 开启与 Web SDK 互通
    public void enableWebSdkInteroperability(boolean enable) {
        // Without an engine this call does nothing, and the choice is not stored for later.
        if(mRtcEngine!=null){
            mRtcEngine.enableWebSdkInteroperability(enable);
        }
    }

    public void setNsStatus(boolean enable, int ns_mode) {
    }

    /**
     * This constructor does not set mAppId, so it stays null.
     */
    @RequiresApi(api = Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    public AgoraPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters parameters) {
        super(context);
        momoSurfaceRender = surfaceRender;
        mParameters= (LinkMicParameters) parameters;
        LocalbuffStart = false;
        LocalbuffStop = true;
        mPostEvent = postEvent;

        mCongressUtil = new CongressUtil();

        ensureRtcEngineReadyLock(parameters);

        // memory cpu log statics
        MemAndCpuStatistics.getInstance().init(getContext());

        mediaLogsValOfPush.codecFilterType = 258;
        mediaLogsValOfPush.UUID = String.valueOf(hashCode());

        // 耳机插拔
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    }
    //是否打开声网日志和日志保存地址
    public void enableConfLog(boolean enable, String fileName)
    {
        mEnableAgoraLog = enable;
        mAgoralogPath = fileName;
        // When logging is disabled, the given fileName is dropped and the default path is
        // restored. The engine is not touched in that case.
        if (!mEnableAgoraLog) {
            mAgoralogPath = "/sdcard/agora-rtc.log";


        }

        if (mEnableAgoraLog ) {
            // Engine logging is set up only when it is enabled and the engine already exists.
            // Otherwise the choice stays in the fields alone.
            if(null != mRtcEngine) {
                DebugLog.i(LOG_TAG, "agora_sdk_ver: "+RtcEngine.getSdkVersion());
                // The JSON log_filter parameter and setLogFilter(15) are both applied, in this
                // order, before logging starts.
                mRtcEngine.setParameters("{\"rtc.log_filter\":34781}");
                mRtcEngine.setLogFile(mAgoralogPath);
                mRtcEngine.setLogFilter(15);
            }
        }
    }

    // 房间内是否允许多个推流者
    public void enableMulPusherInRoom(boolean be)
    {
        // mLifeCycle is 1 when several pushers share the room, and 2 otherwise, which matches its
        // default.
        if(be)
        {
            mLifeCycle = 1;
        }else
        {
            mLifeCycle = 2;
        }
    }

    // 开启只发送音频设置
    public void setAudioOnly(boolean be)
    {
        isAudioOnly = be;
        // 如果开启了 只发送音频的模式 则设置禁止视频
        if(isAudioOnly)
        {
            mEnableVideo = false;
        }
    }

    public void enableCommMode(boolean be)
    {
        if(be)
        {
            // Without an engine this call does nothing, and the choice is not stored for later.
            if(mRtcEngine != null)
            {
                mRtcEngine.setParameters("{\"che.audio.live_for_comm\":true}");
            }
        }else
        {
            if(mRtcEngine != null)
            {
                mRtcEngine.setParameters("{\"che.audio.live_for_comm\":false}");
            }
        }
    }


    @Override
    public MomoCodec.MomoCodecState getPlayState()
    {
        return state;
    }

    /*
     * 是否推荐硬编码
     */
    public boolean getCodecSupport() {
        return mRecommendedHardwareEncoderType;
    }

    public void addMRtcChannelHandler(MRtcChannelHandler hl)
    {
        this.mRtcChannelHandler = hl;
    }

    public void  addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hl)
    {
        mRtcTokenWillExpireHander = hl;
    }
    private void notifyRealLayloutChange(final byte[] layout, final byte[] sei) {
        // The uid is read on the calling thread. The handler itself runs later on the main thread
        // and gets the arrays as they were passed in.
        final long mid = mParameters.mUid;
        // Nothing is posted when no layout handler is set.
        if(mRealLayoutNotifyHander != null && mUIHandler != null)
        {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRealLayoutNotifyHander.OnRealLayoutChange(layout,sei,1,mid);
                }
            });
        }
    }

    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander hl)
    {
        this.mRealLayoutNotifyHander = hl;
    }


    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle hl)
    {
        this.mRtcStatsUpdataHandle = hl;
    }

    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle hl)
    {
        this.mRtcLRemoteStatsUpdataHandle = hl;
    }

    public void addMRtcConnectHandler(MRtcConnectHandler hl)
    {
        this.mMRtcConnectHandler = hl;
    }
    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler hl)
    {
        this.mMRtcClientRoleChangedHandler = hl;
    }

    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander hl)
    {
    }


    public  void addMRtcQualityHandler(MRtcQualityHandler hl)
    {
        this.mRtcQualityHandler = hl;
    }

    public void addMRtcAudioHandler(MRtcAudioHandler hl)
    {
        this.mRtcAudioHandler = hl;
    }

    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx  hl)
    {
        this.mRtcAudioHandlerEx = hl;
    }

    public void addEventHandler(MRtcEventHandler hl)
    {
        this.mRtcHandler = hl;
    }

    /**
     * 设置音质增强
     * @param is 是否高音质
     */
    public void setAudioHighQualityParameters(boolean is)
    {
        mHighAudioQuality = is;
        // With no engine yet, only mHighAudioQuality is recorded. mAudioProfile keeps its old
        // value and nothing is sent to the engine.
        if(mRtcEngine != null)
        {
            if(mHighAudioQuality)
            {
                mAudioProfile = 4;
            }else
            {
                // In the low quality case, scenario 4 picks profile 2 instead of 0. Both map to
                // 48000 in getAudioBitrate, so the logged bitrate is the same either way.
                mAudioProfile = mAudioScenario == 4 ? 2 : 0;
            }
            // The logged bitrate follows the chosen profile. For example, high quality gives
            // profile 4, which logs 128000 before setAudioProfile is called.
            mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
            mRtcEngine.setAudioProfile(mAudioProfile, mAudioScenario);
        }
    }

    // 按 audio profile 返回音频码率
    private int getAudioBitrate(int audioQuality) {
        // Profiles 0 to 5 have fixed bitrates; for example, 1 gives 18000 and 5 gives 192000. Any
        // other value falls back to mParameters.audioBitrate, so that path needs mParameters to be
        // set.
        switch (audioQuality) {
            case 0:
            case 2:
                return 48000;
            case 1:
                return 18000;
            case 3:
                return 56000;
            case 4:
                return 128000;
            case 5:
                return 192000;
            default:
                return mParameters.audioBitrate;
        }
    }


    /**
     * 设置PCM 回调
     */
    private pcmDataAvailableCallback mRecordPcmDataCallback;
    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {
        mRecordPcmDataCallback = callback;
        // A non-null callback registers this filter as the audio frame observer, and null
        // unregisters it.
        if(mRecordPcmDataCallback != null) {
            registerAudioFrameObserver(true);
        }else {
            registerAudioFrameObserver(false);
        }
    }

    // 发送dc数据
    public void sendConferenceDate(String json) {
        // The data stream is created lazily on the first send, and -1 means none exists yet. If
        // creation leaves it at -1, nothing is sent and the next call tries to create it again.
        if(mRtcEngine != null &&mAgoradDataStream == -1) {
            mAgoradDataStream =   mRtcEngine.createDataStream(true, true);
        }
        if(mRtcEngine != null && mAgoradDataStream != -1) {
            // getBytes() encodes with the platform default charset.
            mRtcEngine.sendStreamMessage(mAgoradDataStream, json.getBytes());
        }
    }

    @Override
    public void addExtAudio(ISurroundMusic music) {
        super.addExtAudio(music);
        // Only ExtAudioWrapper is accepted here; any other ISurroundMusic ends in
        // InvalidParameterException.
        if (!(music instanceof ExtAudioWrapper)) {
            throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
        }
        // The mix wrapper is cleared, given a listener that reports streamer type 2 and ignores
        // its other callbacks, and then set to one channel.
        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper) mMixAudioWrap).surroundClear();
            ((ExtAudioWrapper) mMixAudioWrap).setAudioWrapperListener(new ExtAudioWrapper.PushFilterAudioWrapperListener() {
                @Override
                public void OnStartSurroundMusic(String musicPath) {
                }

                @Override
                public void OnStopSurroundMusic() {
                }

                @Override
                public int getStreamerType() {
                    return 2;
                }

                @Override
                public void setHeadSet(boolean have) {
                }
            });
            ((ExtAudioWrapper) mMixAudioWrap).setChannelNum(1);
        }
    }


}
