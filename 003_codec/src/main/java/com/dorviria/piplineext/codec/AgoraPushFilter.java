/*
 * Wraps an RTC engine as a codec filter of the media pipeline for co-host streaming. The
 * constructor creates the engine and its event handler once through ensureRtcEngineReadyLock;
 * startRecord sets the role and joins the channel. After onJoinChannelSuccess sets mStartPush,
 * frames go to the engine through rendFrameBufferToCodec (textures) or writeSoftEncodeData (YUV
 * buffers). Engine events fill the two member maps, the statistics fields and mediaLogsValOfPush,
 * post numeric pipeline events and call any handlers the app registered. SEI layout JSON becomes a
 * LiveTranscoding mix published to the RTMP URL. Frame pushes, joins, SEI changes and release
 * share the mJoinChannalObj lock.
 */
package com.dorviria.piplineext.codec;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.MemAndCpuStatistics;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.baseutil.MediaLogsTools;
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.baseutil.MediaStatisticModel;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.codec.H264FakePacket;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;
import com.cosmos.mdlog.MDLog;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.ChannelMediaInfo;
import io.agora.rtc.video.ChannelMediaRelayConfiguration;
import io.agora.rtc.video.AgoraImage;
import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.IMetadataObserver;
import io.agora.rtc.internal.RtcEngineImpl;
import java.security.InvalidParameterException;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONArray;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * 声网直播的Filter
 * Codec filter that drives an Agora RtcEngine for co-host streaming and relays this channel's
 * media into other channels.
 * Push filter that drives the RTC engine. It turns engine callbacks into pipeline events, member
 * statistics and listener calls.
 * rtmp推流
 *
 */
public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {
    
    // log
    private final String LOG_TAG = "Pipeline_Normal_pip->PIPLINE->AGORA";
    private static final String CLASS_LABEL = "Pipeline_Normal_pip->PIPLINE->AGORA";

    // agora recommended HardwareEncoder
    /**
     * 强制用硬件解码
     */
    private boolean mRecommendedHardwareEncoderType = true;

    /**
     * agora的推流引擎
     */
    private RtcEngine mRtcEngine;
    // 聊天室dc
    private int mAgoradDataStream = -1;
    // 外部视频的Context
    private EGLContext mEGLContext;

    // mStartPush 表示 开始发送音视频数据给服务器
    // volatile 保证线程间的可见性
    private volatile boolean mStartPush = false;      //是否开始发流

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
    /**
     * Supplies the EGL context for texture frames; startRecord, resetCodec and
     * rendFrameBufferToCodec read the context from it, the last one lazily when mEGLContext is
     * still null.
     */
    private MomoSurfaceRender momoSurfaceRender;



    /**
     * Created in startRecord and dropped in stopRecord. While this user publishes, onPlaybackFrame
     * fills it with downlink audio, and onRecordFrame drains it to mix with the local voice before
     * handing frames to the pipeline.
     */
    private AudioQueueThread mAudioQueue;
    /**
     * 视频编码字节计数
     */
    private long mVideoEncodeSize = 0;
    /**
     * Running estimate of received video bytes: each onRtcStats report adds one second's worth at
     * the reported receive rate. It is an int, returned by getVReceiveSize.
     */
    private int mRemoteVideoEncodeSize = 0;
    /**
     * 音频编码字节计数
     */
    private long mAudioEncodeSize = 0;
    //远端视频状态
    private IRtcEngineEventHandler.RtcStats mRtcStats;
    /**
     * Last remote video report of whichever remote user reported most recently; getVideoFrameRate
     * reads its renderer frame rate while this filter is not pushing.
     */
    private IRtcEngineEventHandler.RemoteVideoStats mRtcRemoteStats;
    /**
     * Last local video report; getVideoFrameRate reads its sent frame rate while pushing.
     */
    private IRtcEngineEventHandler.LocalVideoStats mRtcLocalStats;

    // 声网连麦的视频视频流信息
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<>();
    /**
     * Keyed by uid widened to long. onUserJoined adds entries, notifyRemoteVideoDecoding marks the
     * first video per user, onUserOffline reads the role for its stop logs, and stopRecord clears
     * the map.
     */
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

    /**
     * When set, remote video is handed out as textures: notifyRemoteVideoDecoding asks this
     * listener for a SurfaceTexture per uid instead of creating a SurfaceView.
     */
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

    /**
     * Counts recording callbacks. getAudioFrameCapture turns it into samples at 1024 per callback,
     * and every 200th callback is logged.
     */
    private int mRecordFrameCount = 0;

    /**
     * Codec frame rate, taken from the codecFps argument of onFpsInfoChange rather than its fps
     * argument.
     */
    private int fps = 0;
    /**
     * Render cost figures from onFpsInfoChange, returned unchanged by getRenderToDisplayCost and
     * getRenderToCodecSurfaceCost.
     */
    private int renderUse = 0;
    private int codecUse = 0;

    // Linkmic 相关的录制参数
    private LinkMicParameters mParameters;
    protected int mRoomType = -1;
    /**
     * Set after each joinChannel call and cleared by leaveChannel, so a second joinChannel first
     * leaves the channel it joined before.
     */
    private boolean mNeedleaveChannel;
    // 声网的 SDKToken
    private String mChannelKey = null;

    /**
     * Role handed to setClientRole. The code treats 2 as audience: changeRole logs it as
     * "AgoraAudience", and onRecordFrame and onPlaybackFrame route audio differently for it.
     */
    private int mClientRole = 1;
    // 等待加入频道
    private Object mJoinChannalObj = new Object();

    // postEvent 时用于区分不同filter
    private int mPostTextureNub = 0;

    /**
     * Set by setAttachedMode and ignoreWriterSEI. While on, joining users are handled as
     * audio-only, "conf" is stripped from sent SEI, publishing is announced without waiting for 30
     * frames, and video size getters report 0.
     */
    private boolean mIsAgnoreSET = false;
    /**
     * While on, setAudioOnly has cleared mEnableVideo, remote users are added as audio-only
     * channels, and the video size getters report 0.
     */
    private boolean isAudioOnly = false;

    // 标记是否发布流
    private boolean mHavaPublish = false;
    /**
     * Guards mHavaPublish, which onStreamPublished sets and onStreamUnpublished clears from engine
     * callbacks and which setRtcEnginePublishStreamUrl checks before adding the URL.
     */
    private Object mSynPublishObj = new Object();

    /**
     * Remote uids that already got a texture or external surface, so notifyRemoteVideoDecoding
     * adds each uid once in those modes; onUserOffline removes remote uids again.
     */
    private PipelineConcurrentHashMap  mViewMap = new PipelineConcurrentHashMap();

    /**
     * Keeps a second mix from starting; stopSurroundMusic clears it, and so does the engine's
     * mixing state 713.
     */
    private volatile boolean mIsStartMusic = false;   //是否启动混音模式

    /**
     * Own SEI JSON. It is sent with a fresh "ts" at most once per second and lays out the mix when
     * no merged layout is set. mMergeSei, the merged layout below, takes over the layout when
     * present and is sent only while mSei is null.
     */
    private String mSei;
    private String mMergeSei;

    /**
     * Created on first use by getScreenTexture over the OES texture whose id is kept in
     * texture_out.
     */
    public SurfaceTexture mText = null;
    protected int texture_out;
    /**
     * Supplies the fallback engine key and takes the remote video surfaces and the YUV and PCM
     * callback switches. The constructors create it before the engine, because the key is read
     * during engine creation.
     */
    private CongressUtil mCongressUtil = null;

    /**
     * While non-zero, onJoinChannelSuccess announces publishing at once for audio-only or
     * ignore-SEI sessions.
     */
    private int mRoomMode = 0;
    /**
     * 1 when several pushers are allowed or after configPublisher has run for the host, 2
     * otherwise.
     */
    private int mLifeCycle = 2;
    /**
     * Bitrate in kbps passed to configPublisher after joining.
     * Passed to configPublisher as the mixed output bitrate on every join.
     */
    private int mVideoMixerBitratekbps = 750;
    // 声网日志路径和开关
    private String mAgoralogPath = "/sdcard/agora-rtc.log";
    private boolean mEnableAgoraLog = false;

    // 4x4 单位矩阵
    private static final float[] IDENTITY_MAT = {1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
            0.0F, 0.0F, 0.0F, 1.0F};

    /**
     * The engine's event handler, kept so pauseRecording can call its onUserOffline directly for a
     * guest whose pause lasts too long.
     */
    IRtcEngineEventHandler mEventHandler;

    // 本地采集计数
    private long mLocalCaptureCount = 0;

    /**
     * Pending 30 s pause check, kept so a repeated pause or resumeRecording can remove it from
     * mUIHandler.
     */
    Runnable mPauseMonitorR = null;

    /**
     * 主人声的信息
     * Last remote speaker batch, reused when building the mixed volume list.
     */
    private IRtcEngineEventHandler.AudioVolumeInfo[] mSlaveAudioVolumeInfo = null;

    // 回调给上层的 handler
    /**
     * 音频音量回调
     */
    private MRtcAudioHandler mRtcAudioHandler;
    /**
     * 额外音频音量回调
     */
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    /**
     * 推拉流事件
     */
    private MRtcEventHandler mRtcHandler;
    /**
     * 信道事件
     */
    private MRtcChannelHandler mRtcChannelHandler;
    /**
     * Told in onTokenPrivilegeWillExpire together with the channel handler's onRequestChannelKey.
     */
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;

    /**
     * 网络状态
     */
    private MRtcStatsUpdataHandle  mRtcStatsUpdataHandle;
    /**
     * Receives local and remote video stats; the MLocalRtcStats and MRemoteRtcStats objects handed
     * to it are reused and refilled on every report.
     */
    private MRtcLocalRemoteUpdataHandle  mRtcLRemoteStatsUpdataHandle;
    /**
     * 网络质量
     */
    private MRtcQualityHandler  mRtcQualityHandler;
    /**
     * Told onReconnectTimeout when the connection reaches state 5 with reason 3.
     */
    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;
    // 退出房间的回调，onLeaveChannel 时通知
    private MRtcExitRoomHandler mRtcExitRoomHandler;
    // 额外事件的回调，被服务器踢出时通知 onKickOut
    private RtcEventHandlerAdapter mRtcHandlerAdapter;


    /**
     * Refilled on each onRtcStats report; its rxBytes and txBytes hold the change since the
     * previous report stored in mPreRtcStats, while the rates are copied as given.
     */
    private MRtcStats mMRtcStats = new MRtcStats();
    private  MRtcStats mPreRtcStats = new MRtcStats();

    /**
     * Reused for every local and remote report passed to mRtcLRemoteStatsUpdataHandle.
     */
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();

    /**
     * Runs only on simulators with video; startRecord starts it once and stopRecord joins it.
     */
    private SoftFakeFrameThread mFakeFrameThread ;

    // 双推模式
    private boolean mIsAttachedMode = false;
    // 是从混流转到单推流的模式
    private boolean mIsStreamReplace = false;

    /**
     * Only stored; joinChannel routes audio to the speaker on each join while this is true.
     */
    private boolean mDefaultAudioRoutetoSpeakerphone = true;

    /**
     * While on, onRecordFrame passes a zeroed copy of the captured samples to the PCM callback,
     * the mixer and the pipeline.
     */
    private boolean mMuteSingerAudio = false;


    /**
     * 声网混合流配置
     */
    private LiveTranscoding publishConfig = null;

    /**
     * Set by subscribeOhterRoom before the room is entered; onJoinChannelSuccess then starts the
     * relay to mChannleId and clears it.
     */
    private boolean mIsPkMode = false;

    //pk时
    //used for co-host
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

    /**
     * Receives the mix layout and SEI on the main thread each time configLiveTransCoding applies a
     * transcoding.
     */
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

    /**
     * Read at engine creation, where it gives two recording channels, and on each joinChannel,
     * where it turns on stereo capture with audio profile 3 and scenario 3. enableAudioStereo can
     * only run after the constructor created the engine, so it affects only the join-time use.
     */
    private boolean enableSterero = false;
    //sei发送间隔
    private long mSendSeiInterval = Long.MIN_VALUE;
    //sei接收
    MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    //超时重连次数
    private int mConnectTryTime = 1;
    private long mLastTryConnectTime = System.currentTimeMillis();
    /**
     * Built anew on each joinChannel. onConnectionLost posts it now or after a delay, and
     * onConnectionStateChanged removes it when the state becomes 3.
     */
    private Runnable disconnectRunable = null;

    /**
     * Only stored; the route is applied on the next joinChannel.
     */
    public void setDefaultAudioRoutetoSpeakerphone(boolean speaker)
    {
        mDefaultAudioRoutetoSpeakerphone = speaker;
    }

    /**
     * Attached mode also sets mIsAgnoreSET, so joining users are handled as audio-only, and it
     * makes joinChannel register the audio frame observer.
     */
    public void setAttachedMode(boolean attached)
    {
        if(attached)
        {
            PipelineLog.getInstance().e(LOG_TAG, "set double push");
        }
        mIsAttachedMode = attached;
        mIsAgnoreSET = attached;
    }

    /**
     * Only stored; joinChannel registers the audio frame observer when it is on.
     */
    public void  setStreamReplaceMode(boolean replace)
    {
        if(replace)
        {
            PipelineLog.getInstance().e(LOG_TAG, "set Stream ReplaceMode");
        }
        mIsStreamReplace = replace;
    }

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
       // Used for the recording frame parameters at engine creation and for the SavedFrames built
       // in onRecordFrame; ensureRtcEngineReadyLock overwrites it with the recorder sample rate of
       // the parameters.
       mSampleRate = sampleRate;
    }

    public void setVideoChannellistener(VideoChannelListener videoChannellistener)
    {
        mVideoChannelListener = videoChannellistener;
    }

    /**
     * Besides storing the listener, calls setYuvCallback with 0 and then with 1 on the
     * CongressUtil.
     */
    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener)
    {
        mVideoTextureListener = videoTexturelistener;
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

    /**
     * mAppId is set before ensureRtcEngineReadyLock because engine creation prefers it to the
     * CongressUtil key, and mCongressUtil is created before that call because the fallback key is
     * read from it.
     */
    public AgoraPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters parameters, String appId) {
        super(context);
        mAppId = appId;
        momoSurfaceRender = surfaceRender;
        mParameters= (LinkMicParameters) parameters;
        LocalbuffStart = false;
        LocalbuffStop = true;

        mPostEvent = postEvent;

        mCongressUtil = new CongressUtil();

        // Creates the engine here, so setters called after construction work on a live engine; the
        // method stores the engine in mRtcEngine itself, which is why the return value is dropped.
        ensureRtcEngineReadyLock(parameters);
        // memory cpu log statics
        MemAndCpuStatistics.getInstance().init(getContext());

        mediaLogsValOfPush.codecFilterType = 258;
        // The hash code serves as this instance's id in media logs.
        mediaLogsValOfPush.UUID = String.valueOf(hashCode());

        IntentFilter intentFilter = new IntentFilter();
        //耳机插拔
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    }

    // 开启与 Web SDK 互通
    public void enableWebSdkInteroperability(boolean enable) {
        if(mRtcEngine!=null){
            mRtcEngine.enableWebSdkInteroperability(enable);
        }
    }

    public void setNsStatus(boolean enable, int ns_mode) {
    }

    /**
     * Same setup as the other constructor but without an app id, so the engine is created with the
     * key read from CongressUtil.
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
        // Disabling makes no engine call and only resets the stored path to its default. Enabling
        // sends the log parameter, the file path and log filter 15 to an existing engine; with no
        // engine the values are only kept.
        mEnableAgoraLog = enable;
        mAgoralogPath = fileName;
        if (!mEnableAgoraLog) {
            mAgoralogPath = "/sdcard/agora-rtc.log";


        }

        if (mEnableAgoraLog ) {
            if(null != mRtcEngine) {
                DebugLog.i(LOG_TAG, "agora_sdk_ver: "+RtcEngine.getSdkVersion());
                mRtcEngine.setParameters("{\"rtc.log_filter\":34781}");
                mRtcEngine.setLogFile(mAgoralogPath);
                mRtcEngine.setLogFilter(15);
            }
        }
    }

    // 房间内是否允许多个推流者
    public void enableMulPusherInRoom(boolean enable)
    {
        // Only stored; configPublisher sets mLifeCycle to 1 for the host whatever was chosen here.
        if(enable)
        {
            mLifeCycle = 1;
        }else
        {
            mLifeCycle = 2;
        }
    }

    // 开启只发送音频设置
    public void setAudioOnly(boolean audioOnly)
    {
        // Turning audio-only on clears mEnableVideo, so the next enableVideo call made by
        // joinChannel or setVideoBitrate disables engine video. Turning it off leaves mEnableVideo
        // false until enableVideo(true) is called.
        isAudioOnly = audioOnly;
        // 如果开启了 只发送音频的模式 则设置禁止视频
        if(isAudioOnly)
        {
            mEnableVideo = false;
        }
    }

    // 使用 OPUS 音频编码
    public void setAudioCodecOPUS()
    {
        // Like enableCommMode: without an engine this call does nothing, and the choice is not
        // stored for later.
        if(mRtcEngine != null)
        {
            mRtcEngine.setParameters("{\"che.audio.codec.name\":\"OPUS\"}");
        }
    }

    /**
     * The engine's playback frames are already the mix of every remote user, and onPlaybackFrame
     * forwards or queues them for the pushed audio whatever is asked here, so there is no single
     * user's downlink audio to switch on this engine.
     */
    public void forwardDownlinkAudio(long userid, boolean forward)
    {
    }

    /**
     * Sent straight to the engine as a parameter JSON; without an engine the request is dropped
     * and not stored.
     */
    public void enableCommMode(boolean enable)
    {
        if(enable)
        {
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
    /**
     * Reads the own uid on the calling thread, then posts the handler call to the main thread; the
     * layout and SEI bytes are passed on unchanged with the value 1 as third argument.
     */
    private void notifyRealLayloutChange(final byte[] layout, final byte[] sei) {
        final long mid = mParameters.mUid;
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

    public void addExitRoomHandler(MRtcExitRoomHandler hl)
    {
        this.mRtcExitRoomHandler = hl;
    }

    public void setRtcHandlerAdapter(RtcEventHandlerAdapter adapter)
    {
        this.mRtcHandlerAdapter = adapter;
    }

    /**
     * 设置音质增强
     * @param highQuality 是否高音质
     */
    public void setAudioHighQualityParameters(boolean highQuality)
    {
        // The flag is stored even without an engine, but the profile is chosen and applied only
        // when one exists. High quality picks profile 4, logged as 128000 bps; otherwise profile 2
        // when the scenario is 4 and profile 0 otherwise, both logged as 48000 bps.
        mHighAudioQuality = highQuality;
        if(mRtcEngine != null)
        {
            if(mHighAudioQuality)
            {
                mAudioProfile = 4;
            }else
            {
                mAudioProfile = mAudioScenario == 4 ? 2 : 0;
            }
            mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
            mRtcEngine.setAudioProfile(mAudioProfile, mAudioScenario);
        }
    }

    // 按 audio profile 返回音频码率
    private int getAudioBitrate(int audioProfile) {
        // Maps an audio profile to the bitrate written to the logs: for example profile 1 gives
        // 18000 and profile 5 gives 192000, while an unlisted profile such as 7 falls back to the
        // parameters' audioBitrate.
        switch (audioProfile) {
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
        // unregisters it unless the pipeline's sound or KTV mixing still needs the frames.
        if(mRecordPcmDataCallback != null) {
            registerAudioFrameObserver(true);
        }else {
            registerAudioFrameObserver(false);
        }
    }

    // 发送dc数据
    public void sendConferenceDate(String json) {
        // Creates one data stream on first use and reuses its id; if creation returns -1 the next
        // call tries again. The JSON is sent as bytes in the platform default charset.
        if(mRtcEngine != null &&mAgoradDataStream == -1) {
            mAgoradDataStream =   mRtcEngine.createDataStream(true, true);
        }
        if(mRtcEngine != null && mAgoradDataStream != -1) {
            mRtcEngine.sendStreamMessage(mAgoradDataStream, json.getBytes());
        }
    }

    @Override
    public void addExtAudio(ISurroundMusic music) {
        super.addExtAudio(music);
        // Only ExtAudioWrapper is accepted, because the code below, onRecordFrame and
        // setSurroundMusicStatus all cast mMixAudioWrap to it.
        if (!(music instanceof ExtAudioWrapper)) {
            throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
        }
        // Clears earlier surround state and installs a listener whose callbacks do nothing except
        // report streamer type 2, then sets the wrapper to one channel.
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




    /**
     * 设置Rtc Engine参数
     */
    public void setEngineParameters(final String para) {
        // Any JSON object holding "che.audio.profile" is refused, so the audio profile only
        // changes through setAudioProfile and the quality setters; {"che.audio.profile":3} is
        // dropped. A string that is not JSON throws inside, leaves the flag false and is still
        // passed to the engine.
        boolean isAudioProfileChanged = false;
        try {
            JSONObject jsonObject = new JSONObject(para);
            int audioProfile = -1;
            int audioScenario = -1;
            if(jsonObject.has("che.audio.profile"))
                isAudioProfileChanged = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        //不允许改变声音profile数据。
        if(mRtcEngine!=null && !isAudioProfileChanged)
        {
            mRtcEngine.setParameters(para);
        }
    }

    @Override
    public void setParameters(MRRecordParameters parameters) {
        super.setParameters(parameters);

        // mrCoreParameters was just stored by the base class; the decode type is then forced to
        // hardware only when texture encoding is recommended, soft decoding was not asked for and
        // this is no simulator, and to soft in every other case.
        this.mParameters = (LinkMicParameters) mrCoreParameters;
        if (mParameters != null) {
            if (mRecommendedHardwareEncoderType && mrCoreParameters.mType != MomoPipeline.DecodeType.SOFT_DECODE && ! ((LinkMicParameters) mrCoreParameters).isRunSimulators) {
                mrCoreParameters.mType = MomoPipeline.DecodeType.HARD_DECODE;
            } else {
                mrCoreParameters.mType = MomoPipeline.DecodeType.SOFT_DECODE;
            }
        }
    }
    /**
     * 设置安全密钥
     */
    public void setEncryptionSecret(String  secret) {
        if(mRtcEngine!=null)
            mRtcEngine.setEncryptionSecret(secret);
    }
    /**
     * 设置安全模式 （密文模式）
     */
    public void setEncryptionMode(String mode) {
        if(mRtcEngine!=null)
            mRtcEngine.setEncryptionMode(mode);
    }

    public void   addMRtcAnchorStatusHandle( MRtcAnchorStatusHander handler)
    {

    }


    public void subscribeOhterRoom(long channelid,int myUid) {
        // Without an engine the call returns before logging or storing anything.
        if(mRtcEngine == null) {
            return;
        }
        mediaLogsReporters.mediaLogs("subscribeOhterRoom","[" + MediaLogsTools.makeLogItem(new Object[]{hashCode(), channelid, myUid}) + "]");
        // Once the room has been entered the relay starts now. Before that the target channel and
        // myUid are stored and onJoinChannelSuccess starts the relay; the destination uid is
        // mParameters.mMid in both paths, while myUid is only logged and stored.
        if(mediaLogsValOfPush.onEnterRoomSucced && mParameters!=null)
        {
            ChannelMediaInfo sourceInfo = new ChannelMediaInfo("", "", 0);
            ChannelMediaInfo destInfo = new ChannelMediaInfo(String.valueOf(channelid), "", mParameters.mMid);
            ChannelMediaRelayConfiguration configuration = new ChannelMediaRelayConfiguration();
            configuration.setSrcChannelInfo(sourceInfo);
            configuration.setDestChannelInfo( String.valueOf(channelid),destInfo);
            int ret = mRtcEngine.startChannelMediaRelay(configuration);
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug startChannelMediaRelay ret " + ret+ "channelid ="+channelid +"myUid =" +myUid);
        }
        else
        {
            // relay is deferred until the room has been entered
            mIsPkMode = true;
            mChannleId = String.valueOf(channelid);
            mDstUid = myUid;
        }

        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug startChannelMediaRelay "+"channelid ="+channelid +"dstUid =" +myUid);
    }

    /**
     * Stops the running relay; sessionId is only logged.
     */
    public void unSubscribeOtherRoom(long sessionId) {
        mediaLogsReporters.mediaLogs("unSubscribeOtherRoom","[" + this.hashCode() + "," + sessionId + "]");
        if(mRtcEngine != null) {
            mRtcEngine.stopChannelMediaRelay();
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug stopChannelMediaRelay ");
        }
    }

    public void linkOtherAnchor(long sessionId,long userId)
    {

    }
    public void unlinkOtherAnchor(long sessionId,long userId)
    {

    }

    //视频流，编码量化参数
    private int mOldBitrateParms = 0;
    private int mOldFrameRateParms = 0;

    private volatile boolean isRelease = false;

    //声网新增码率及帧率动态调整
    private MRtcPusherHandler mRtcPusherHandler;


    /**
     * Stores the parameters, the sample rate and the dual-stream flag on each call, but builds the
     * engine and its event handler only while mRtcEngine is null. Each call then recomputes the
     * hardware encoder choice from the engine's texture support, turning it off on simulators.
     */
    private RtcEngine ensureRtcEngineReadyLock(MRRecordParameters parameters) {
        this.mrCoreParameters = parameters;
        this.setAudioSampleRate(this.mrCoreParameters.audioRecoderSampleRate);
        this.mEnableExternStreamMode = parameters.mEnableExternStreamMode;
        if (this.mRtcEngine == null) {
            // Used only when no app id was given. CongressUtil's value replaces the default when
            // the util exists, and an empty result stops construction with a RuntimeException.
            String vendorKey = "xxoo";
            if (this.mCongressUtil != null) {
                vendorKey = this.mCongressUtil.getPara(new byte[]{(byte) 1, (byte) 1, (byte) 1});
            }

            if (TextUtils.isEmpty(vendorKey)) {
                throw new RuntimeException("NEED TO use your vendor key, get your own key at https://dashboard.agora.io/");
            }
             // Engine events become member map updates, mediaLogsValOfPush fields,
             // postEventFromNative codes and calls to the registered handlers; each handler is
             // null-checked, so any of them may be left unset.
             mEventHandler = new IRtcEngineEventHandler(){

                @Override
                public void onRemoteVideoTransportStats(int uid, int delay, int lost, int rxKBitRate) {
                    // Only users already added by onUserJoined get delay and bitrate; reports for
                    // other uids are ignored.
                    if(memberStatisticsMap != null &&  memberStatisticsMap.containsKey((long)uid) == true){
                        MemberStatistics av = memberStatisticsMap.get((long)uid);
                        if(av != null){
                            av.videoDelay =delay;
                            av.videoBitrate = rxKBitRate;
                        }
                    }
                }

                public void onLocalVideoStates(LocalVideoStats stats) {
                    int bitrate = stats.targetBitrate * 1000 ;
                    int framerate = stats.targetFrameRate;
                    if(bitrate == 0 || framerate == 0 || (mOldBitrateParms == bitrate && mOldFrameRateParms == framerate)){
                        DebugLog.d("DYNAMIC_SCALING","xxxxxxxxx from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+",[[sentBitrate " + stats.sentBitrate+", " + stats.sentFrameRate+ "]");
                    }else{
                        DebugLog.d("DYNAMIC_SCALING","from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+ "]");
                        if(mOldBitrateParms  > bitrate || mOldFrameRateParms > framerate){
                            logPushLevelChange(1,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 1, 0, AgoraPushFilter.this);
                        }else {
                            logPushLevelChange(0,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 0, 0, AgoraPushFilter.this);
                        }
                        if(mRtcPusherHandler != null){
                            mRtcPusherHandler.onPushLevelChange(bitrate,framerate);
                        }
                        mOldBitrateParms = bitrate;
                        mOldFrameRateParms = framerate;
                    }
                }

                @Override
                public void onRequestToken() {
                }

                @Override
                public void onTokenPrivilegeWillExpire(String token) {
                    // Both handlers are told; updateChannelkey hands the new key to the engine
                    // through renewToken.
                    if(mRtcTokenWillExpireHander != null){
                        mRtcTokenWillExpireHander.onTokenPrivilegeWillExpire(token);
                    }
                    if(mRtcChannelHandler != null){
                        mRtcChannelHandler.onRequestChannelKey();
                    }

                }

                @Override
                public void onStreamMessage(int uid, int streamId, byte[] data) {
                    if(mRtcChannelHandler != null) {
                        mRtcChannelHandler.onStreamMessage(uid, streamId, data);
                    }
                }

                @Override
                public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
                    if(mRtcChannelHandler != null) {
                        mRtcChannelHandler.onStreamMessageError(uid, streamId, error, missed, cached);
                    }
                }

                @Override
                public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
                    // An empty array means that no remote user is speaking: there is nothing to report.
                    if (speakers.length == 0) return;
                    // 远端用户的音量
                    if (speakers[0].uid != 0 && speakers[0].uid != mParameters.mUid ) {

                        // A batch led by a remote uid is kept in mSlaveAudioVolumeInfo for the
                        // mixed list and sent to the Ex handler with volumes scaled from 0..255 to
                        // 0..1, so 128 becomes about 0.502 and 255 becomes 1.0.
                        if(speakers.length > 0){
                            mSlaveAudioVolumeInfo = speakers;
                            if(mRtcAudioHandlerEx != null){
                                AudioVolumeWeight[] weights = new AudioVolumeWeight[speakers.length];
                                for (int i = 0; i < speakers.length; i++) {

                                    AudioVolumeWeight v = new AudioVolumeWeight();
                                    v.uid = mSlaveAudioVolumeInfo[i].uid;
                                    v.volume = (float)mSlaveAudioVolumeInfo[i].volume * 1.0f/255;
                                    weights[i]= v;
                                }
                                mRtcAudioHandlerEx.onAudioVolumeIndication(weights, totalVolume);
                            }
                            // A publishing user whose audio is on stops here, so the mixed report
                            // below is built from local batches; when muted or in role 2, a remote
                            // batch falls through to it as well.
                            if(!mMuteLocalAudio && mClientRole == 1){
                                return;
                            }
                        }
                    } else if(mRtcAudioHandlerEx != null){
                        // A local batch, led by uid 0 or the own uid, gives the Ex handler a
                        // single weight for this user, 0 while the local stream is muted.
                        AudioVolumeWeight[] weights = new AudioVolumeWeight[1];
                        AudioVolumeWeight w = new AudioVolumeWeight();
                        w.uid = mParameters.mUid;
                        if(!mMuteLocalAudio){
                            w.volume = (float)speakers[0].volume * 1.0f/255;
                        }else{
                            w.volume = 0.0f;
                        }

                        weights[0] = w;
                        mRtcAudioHandlerEx.onAudioVolumeIndication(weights, totalVolume);
                    }
                    //混路处理
                    int weightlen = 1;
                    // The mixed list puts this user first and then each user of the last remote
                    // batch, so with two stored remote speakers it holds three weights.
                    if(mSlaveAudioVolumeInfo != null){
                        weightlen += mSlaveAudioVolumeInfo.length;
                    }
                    AudioVolumeWeight[] weights = new AudioVolumeWeight[weightlen];
                    AudioVolumeWeight w = new AudioVolumeWeight();
                    w.uid = mParameters.mUid;
                    if(!mMuteLocalAudio) {
                        w.volume = (float) speakers[0].volume * 1.0f / 255;
                    }else{
                        w.volume = 0.0f;
                    }
                    weights[0] = w;


                    // Runs over the stored remote batch; with no remote batch seen yet weightlen
                    // is 1 and the loop does nothing.
                    for (int i = 0; i < weightlen - 1; i++) {
                        AudioVolumeWeight v = new AudioVolumeWeight();
                        v.uid = mSlaveAudioVolumeInfo[i].uid;
                        v.volume = (float)mSlaveAudioVolumeInfo[i].volume * 1.0f/255;
                        weights[i + 1]= v;
                    }
                    if(mRtcAudioHandler != null){
                        mRtcAudioHandler.onAudioVolumeIndication(weights, totalVolume);
                    }


                }

                @Override
                public void onFirstLocalVideoFrame(int width, int height,
                                                   int elapsed) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onFirstLocalVideoFrame:width:" + width+",height:" + height+",elapsed:" +elapsed);
                    PipelineLog.getInstance().e("MediaEngineCallback", "onFirstLocalVideoFrame " + " " + width + " " + height + " " + elapsed);
                }


                @Override
                public void onUserJoined(final int uid, int elapsed) {
                    // The stored role is 1 when this filter runs as guest ("S") and 2 when it runs
                    // as host.
                    MemberInfomations mm = new MemberInfomations(uid,"S".equals(getIsHost()) ? 1 : 2);
                    memberInfoMap.put((long)uid, mm);
                    if(mediaLogsValOfPush.clientRole == 1){
                        mediaLogsReporters.conferenceStart(true,mm.getUserRole(),uid);
                    }
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " onUserJoined:uid:" + uid+",elapsed:" +elapsed);
                    // With audio-only or ignore-SEI a remote user is shown at once as an
                    // audio-only channel: first video is marked, 8198 is posted and the listener
                    // gets a null view at 176x176, so notifyRemoteVideoDecoding later skips its
                    // first-video logging for this user.
                    if(isAudioOnly || mIsAgnoreSET == true){
                        if(uid != mParameters.mMid ){
                            mm.setAudioOnly(true);
                            mm.setFirstVideoData(true);
                            if(mediaLogsValOfPush.clientRole == 1){
                                mediaLogsReporters.confRenderStart(true,mm.getUserRole(),uid);
                            }
                            mPostEvent.postEventFromNative(8198, uid,0,AgoraPushFilter.this);
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(mVideoChannelListener != null) {
                                        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + "----onVideoChannelAdded Audio: userID=" + uid);
                                        mVideoChannelListener.onVideoChannelAdded(uid, null, 176, 176);
                                    }
                                }
                            });
                        }
                    }

                    // Adds a new statistics entry for the uid, which the quality and stats
                    // callbacks below update.
                    memberStatisticsMap.put((long) uid,  new MemberStatistics(uid));

                    // A remote user's arrival is reported through the handler's
                    // onJoinChannelSuccess with an empty channel name.
                    if(mRtcHandler != null) {
                        mRtcHandler.onJoinChannelSuccess("",uid,elapsed);
                    }
                }

                @Override
                public void onUserOffline(int uid, int reason) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onUserOffline:uid:" + uid+",reason:" +reason);
                    // The received size is read before the statistics entry is removed, so the
                    // stop log can carry it.
                    long receiveSize = 0;
                    if(memberStatisticsMap != null   &&  memberStatisticsMap.containsKey((long)uid) == true){
                        MemberStatistics   av = memberStatisticsMap.get((long)uid);
                        if(av != null){
                            receiveSize =  av.receiveSize;
                            av =null;
                        }
                        memberStatisticsMap.remove((long)uid);
                    }

                    // The member info entry is read for the stop logs and for event 8199 but stays
                    // in the map; stopRecord clears the map.
                    if(memberInfoMap != null   &&  memberInfoMap.containsKey((long)uid) == true) {
                        DebugLog.d("zhengjijian","onMemberExit userid " + uid + " reason "  + reason);
                        if(mediaLogsValOfPush.clientRole == 1){
                            mediaLogsReporters.confRenderStop(true,memberInfoMap.get((long)uid).getUserRole(),uid,reason);
                            mediaLogsReporters.conferenceStop(true,memberInfoMap.get((long)uid).getUserRole(),receiveSize,0L,uid,reason);
                        }
                        mPostEvent.postEventFromNative(8199, uid, 0, AgoraPushFilter.this);
                    }

                    if(mVideoChannelListener != null ) {
                        // The plain listener is told unless the filter runs attached with neither
                        // audio-only nor ignore-SEI; attached sessions are told through the Ex
                        // listener below.
                        if(mIsAttachedMode == false || isAudioOnly == true || mIsAgnoreSET == true){
                            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + "----onVideoChannelRemove userID=" + uid);
                            mVideoChannelListener.onVideoChannelRemove(uid,reason);
                        }
                    }

                    if(mRtcHandler != null) {
                        mRtcHandler.onUserOffline(uid,reason);
                    }

                    // The own uid also passes this check, which pauseRecording uses to report a
                    // guest with reason 201, so the listeners hear about the own channel too; only
                    // remote uids are taken out of mViewMap.
                    if(mViewMap != null &&  (mViewMap.containsKey(uid) == true || uid == mParameters.mUid)){

                        if(uid != mParameters.mUid) {
                            mViewMap.remove(uid);
                        }
                        if(mIsAttachedMode) {
                            if (mVideoChannelListenerEx != null) {
                                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + "----onVideoChannelRemoveExt userID=" + uid);
                                mVideoChannelListenerEx.onVideoChannelRemove(uid, reason);
                            }
                        } else {
                            if (mVideoTextureListener != null) {
                                mVideoTextureListener.onVideoChannelRemove(uid, reason);
                            }
                        }
                    }

                }

                @Override
                public void onUserMuteAudio(final int uid, boolean muted) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onUserMuteAudiouid:" + uid+",muted:" +muted);
                    // Users without a statistics entry are not tracked, but the handler is still
                    // told.
                    MemberStatistics av = memberStatisticsMap.get((long)uid);
                    if(av != null){
                        av.onUserMuteAudio(muted);
                    }
                    if(mRtcHandler != null) {
                        mRtcHandler.onUserMuteAudio(uid,muted);
                    }
                }

                @Override
                public void onUserMuteVideo(final int uid, boolean muted) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onUserMuteVideouid:" + uid+",muted:" +muted);
                    MemberStatistics av = memberStatisticsMap.get((long)uid);
                    if(av != null){
                        av.onUserMuteVideo(muted);
                    }
                    if(mRtcHandler != null) {
                        mRtcHandler.onUserMuteVideo(uid,muted);
                    }

                }

                @Override
                public void onRtcStats(RtcStats stats) {

                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onRtcStatsstats:" + stats);

                    // Stored for the getters such as getWriteByte, getVideoBitRate and
                    // getAverageSendBitRateB.
                    mRtcStats = stats;
                    mediaLogsValOfPush.sendsize = mRtcStats.txBytes;
                    mediaLogsValOfPush.audioBitrate = mRtcStats.rxAudioKBitRate;
                    mediaLogsValOfPush.receiveSize = mRtcStats.rxBytes;
                    mediaLogsValOfPush.vReceiveSize = mRtcStats.rxVideoBytes;
                    mediaLogsValOfPush.aReceiveSize = mRtcStats.rxAudioBytes;

                    // Byte totals are estimated from rates, one second's worth per report: a send
                    // rate of 800 kbps adds 800 * 1000 / 8 = 100000 bytes.
                    mVideoEncodeSize = mVideoEncodeSize + mRtcStats.txVideoKBitRate * 1* 1000/8;
                    mAudioEncodeSize = mAudioEncodeSize + mRtcStats.txAudioKBitRate* 1 * 1000/8;
                    mRemoteVideoEncodeSize = mRemoteVideoEncodeSize + mRtcStats.rxVideoKBitRate* 1 * 1000/8;

                    // 4098 is posted on every stats report, before any handler work.
                    mPostEvent.postEventFromNative(4098,0,0,AgoraPushFilter.this);

                    // Deltas are taken against mPreRtcStats, which only moves on while a stats
                    // handler is set, so the first delta after setting one covers everything since
                    // the last handled report, or since 0.
                    if(mRtcStatsUpdataHandle != null){

                        mMRtcStats.cpuAppUsage = mRtcStats.cpuAppUsage;
                        mMRtcStats.cpuTotalUsage = mRtcStats.cpuTotalUsage;
                        mMRtcStats.rxBytes =  mRtcStats.rxBytes - mPreRtcStats.rxBytes;
                        mMRtcStats.txBytes =  mRtcStats.txBytes - mPreRtcStats.txBytes;
                        mMRtcStats.rxKBitRate = mRtcStats.rxKBitRate;
                        mMRtcStats.txKBitRate = mRtcStats.txKBitRate;

                        mMRtcStats.rxAudioKBitRate = mRtcStats.rxAudioKBitRate;
                        mMRtcStats.rxVideoKBitRate = mRtcStats.rxVideoKBitRate;
                        mMRtcStats.txVideoKBitRate = mRtcStats.txVideoKBitRate;
                        mMRtcStats.rxAudioKBitRate = mRtcStats.rxAudioKBitRate;
                        mMRtcStats.txAudioKBitRate = mRtcStats.txAudioKBitRate;
                        mMRtcStats.users = mRtcStats.users;



                        mPreRtcStats.rxBytes =  mRtcStats.rxBytes;
                        mPreRtcStats.txBytes =  mRtcStats.txBytes;
                        mRtcStatsUpdataHandle.onRtcStats(mMRtcStats);
                    }
                }


                @Override
                public void onNetworkQuality(int uid, int txQuality, int rxQuality) {

                    if(mRtcQualityHandler != null){
                        mRtcQualityHandler.onNetworkQuality(uid,txQuality,rxQuality);
                    }
                }

                @Override
                public void onAudioQuality(int uid, int quality, short delay, short lost) {
                    // The statistics entry gets delay and loss, and the quality handler hears
                    // every uid, tracked or not.
                    MemberStatistics av = memberStatisticsMap.get((long)uid);
                    if(av != null){
                        av.updateAudioQualityByAgora(delay, lost);
                    }
                    if(mRtcQualityHandler != null){
                        mRtcQualityHandler.onAudioQuality(uid,quality,delay,lost);
                    }
                }

                public void onRemoteAudioStateChanged(int uid, int state) {

                }

                @Override
                public void onRemoteVideoStats(RemoteVideoStats stats){

                    //视频 解码帧率、接收码率、丢包率
                    MemberStatistics av = memberStatisticsMap.get((long)stats.uid);
                    if(av != null){
                        av.updateVideoStaticsByAgora(stats.receivedBitrate,stats.rendererOutputFrameRate,stats.width,stats.height);
                        av.videoLost = stats.packetLossRate;
                        av.vReceiveSize = stats.rxVideoBytes;
                    }

                    // Kept as the last remote report of any user for getVideoFrameRate.
                    mRtcRemoteStats = stats;

                    // receivedFrameRate is filled from the renderer output rate, and delay is
                    // copied twice with the same value.
                    if(mRtcLRemoteStatsUpdataHandle != null){
                        mMRemoteRtcStats.delay = mRtcRemoteStats.delay;
                        mMRemoteRtcStats.height = mRtcRemoteStats.height;
                        mMRemoteRtcStats.delay = mRtcRemoteStats.delay;

                        mMRemoteRtcStats.receivedBitrate = mRtcRemoteStats.receivedBitrate;
                        mMRemoteRtcStats.receivedFrameRate = mRtcRemoteStats.rendererOutputFrameRate;
                        mMRemoteRtcStats.rxStreamType = mRtcRemoteStats.rxStreamType;

                        mMRemoteRtcStats.uid = mRtcRemoteStats.uid;
                        mMRemoteRtcStats.width = mRtcRemoteStats.width;

                        mRtcLRemoteStatsUpdataHandle.onRemoteRtcStats(mMRemoteRtcStats);
                    }
                }

                @Override
                public void onRemoteAudioStats(RemoteAudioStats stats) {

                    if(stats == null){
                        return;
                    }

                    MemberStatistics av = memberStatisticsMap.get((long)stats.uid);
                    if(av != null) {
                        av.audioPlayLag = stats.freezeCnt;
                        av.audioBitrate = stats.receivedBitrate;
                        av.aReceiveSize = stats.totalReceivedBytes;
                        // PLC and second freeze counts add up over reports, while freeze count,
                        // bitrate and received bytes are overwritten by each report.
                        av.expandCount += stats.plcCnt;
                        av.expandCartonCount += stats.freezeCnt2;
                    }
                }

                @Override
                public void onLocalVideoStats(LocalVideoStats stats) {
                    // Kept for getVideoFrameRate; the codec type and encoded frame count go to the
                    // logs.
                    mRtcLocalStats = stats;
                    if(mRtcLocalStats != null){
                        mediaLogsValOfPush.codecType = stats.codecType;
                        mediaLogsValOfPush.vEncodeCount = stats.encodedFrameCount;
                    }
                    if(LocalbuffStart = false){
                        LocalbuffStart = true;
                        LocalbuffStop = false;
                        mPostEvent.postEventFromNative(4099,0,0,AgoraPushFilter.this);
                        mLocalVideoFreezeCount ++;
                    }

                    if(mRtcLRemoteStatsUpdataHandle != null) {
                        mMLocalRtcStats.sentBitrate = mRtcLocalStats.sentBitrate;
                        mMLocalRtcStats.sentFrameRate = mRtcLocalStats.sentFrameRate;
                        mRtcLRemoteStatsUpdataHandle.onLocalRtcStats(mMLocalRtcStats);
                    }

                    // targetBitrate is in kbps, so 600 becomes 600000 and is compared with the bps
                    // value startRecord stored. Zero or unchanged targets are skipped. A drop in
                    // bitrate or frame rate posts 8197 with 1 and logs "down", anything else posts
                    // 0 and logs "up": 800000/15 to 600000/15 is down.
                    int bitrate = stats.targetBitrate * 1000 ;
                    int framerate = stats.targetFrameRate;
                    if(bitrate == 0 || framerate == 0 || (mOldBitrateParms == bitrate && mOldFrameRateParms == framerate)){
                        DebugLog.d("DYNAMIC_SCALING","xxxxxxxxx from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+ ",[[sentBitrate " + stats.sentBitrate+", " + stats.sentFrameRate+ "]");
                    }else{
                        DebugLog.d("DYNAMIC_SCALING","from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+ "]");
                        if(mOldBitrateParms  > bitrate || mOldFrameRateParms > framerate){
                            logPushLevelChange(1,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 1, 0, AgoraPushFilter.this);
                        }else {
                            logPushLevelChange(0,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 0, 0, AgoraPushFilter.this);
                        }
                        mOldBitrateParms = bitrate;
                        mOldFrameRateParms = framerate;
                    }
                }

                @Override
                public void onLeaveChannel(RtcStats stats) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " onLeaveChannelstats:" + stats);
                    // The final sent byte count goes into the logs.
                    if(stats != null){
                        mediaLogsValOfPush.sendsize = stats.txBytes;
                        DebugLog.d("AgoraJzheng", ""+ stats.txBytes +"/" + stats.totalDuration);
                    }
                    // The engine thread that reports leaving the channel also tells the exit-room
                    // handler.
                    if(mRtcExitRoomHandler != null){
                        mRtcExitRoomHandler.onExitRoom();
                    }
                }

                @Override
                public void onLastmileQuality(int quality) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onLastmileQuality " + quality);
                    // The quality value is posted as the first argument of 4101.
                    mPostEvent.postEventFromNative(4101, quality, 0, AgoraPushFilter.this);
                }

                @Override
                public void onError(int err) {
                    if(mRtcHandler != null) {
                        mRtcHandler.onError(err);
                    }
                }

                @Override
                public void onAudioMixingStateChanged(int state, int errorCode) {
                    // Mixing state 713 is taken as the end of the music: the flag is cleared so
                    // startSurroundMusic can run again, and the listener gets status 2.
                    if(state == 713){
                        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onAudioMixingFinished");
                        mIsStartMusic = false;
                        setSurroundMusicStatus(null, 2,0);
                        if(mRtcHandler != null){

                            mRtcHandler.onAudioMixingFinished();
                        }
                    }
                }

                @Override
                public void onConnectionLost() {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onConnectionLost");
                    // With at most one try the lost report runs now; otherwise it waits (tries -
                    // 1) * 10 s, so 3 tries wait 20000 ms, and reaching state 3 in the meantime
                    // cancels it.
                    if(mConnectTryTime <= 1){
                        if(mUIHandler != null){
                            mUIHandler.post(disconnectRunable);
                        }

                    }else{
                        if(mUIHandler != null){
                            mUIHandler.postDelayed(disconnectRunable,(mConnectTryTime -1)*10 * 1000);
                        }
                    }
                }

                //定义 : 该回调描述远端视频流状态的改变。
                //报告远端视频流状态改变原因的回调。
                @Override
                public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
                    // Only state 1 is used, as the point where the first remote video can be set
                    // up.
                    switch (state){
                        case 1:
                                notifyRemoteVideoDecoding(uid ,elapsed);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onClientRoleChanged(int oldRole, int newRole) {

                    mediaLogsReporters.mediaLogs(
                            "onClientRoleChanged",
                            "[" + MediaLogsTools.makeLogItem(this.hashCode(), oldRole, newRole) + "]"
                    );

                    // Start logs for the new role are written only after the room was entered;
                    // changeRole has already stored the role and closed the old role's log.
                    if(AgoraPushFilter.this.mediaLogsValOfPush.onEnterRoomSucced == true){
                        if(mediaLogsValOfPush.clientRole == 1){
                            pushStart_v3();
                        }else{
                            pullStart_v3();
                        }
                    }

                    if(mMRtcClientRoleChangedHandler != null){
                        mMRtcClientRoleChangedHandler.onClientRoleChanged(oldRole,newRole);
                    }
                }
                
                @Override
                public void onJoinChannelSuccess(String channel, int uid,
                                                 int elapsed) {

                    mediaLogsReporters.mediaLogs(
                            "onJoinChannelSuccess",
                            "[" + MediaLogsTools.makeLogItem(this.hashCode(),channel,uid,elapsed) + "]"
                    );
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " " +"onJoinChannelSuccess " +  channel + " " + uid + " " + (uid & 0xFFFFFFFFL)  + " " + elapsed);

                    AgoraPushFilter.this.mediaLogsValOfPush.onEnterRoomSucced = true;
                    setFilterState(MediaBaseCodecFilter.CodecFilterState.FILTER_PLAY);
                    // Frames reach the engine only from here on, since rendFrameBufferToCodec and
                    // writeSoftEncodeData both check mStartPush.
                    if(mRtcEngine != null){
                        mStartPush = true;
                    }

                    setMasterAudioLevel(1.0f);
                    AgoraPushFilter.this.state = MomoCodec.MomoCodecState.START;
                    logPushStart();
                    logHasHeadSet();
                    mPostEvent.postEventFromNative(4096,0,0,AgoraPushFilter.this);
                    mPostEvent.postEventFromNative(12306,0,0,AgoraPushFilter.this);
                    // In a non-zero room mode, audio-only and ignore-SEI sessions announce
                    // publishing here without waiting for video frames.
                    if((isAudioOnly || mIsAgnoreSET == true) && mRoomMode != 0){
                        notifyPublished();
                    }

                    // Starts the relay that subscribeOhterRoom deferred before the room was
                    // entered, then clears the request so it runs once.
                    if(mIsPkMode && mRtcEngine != null){
                        ChannelMediaInfo srcChannel = new ChannelMediaInfo("","",0);
                        ChannelMediaInfo desChannel = new ChannelMediaInfo(String.valueOf(mChannleId),"",mParameters.mMid);
                        ChannelMediaRelayConfiguration configuration = new ChannelMediaRelayConfiguration();
                        configuration.setSrcChannelInfo(srcChannel);
                        configuration.setDestChannelInfo(String.valueOf(mChannleId),desChannel);
                        mRtcEngine.startChannelMediaRelay(configuration);
                        mIsPkMode = false;
                    }
                    if(mRtcHandler != null){
                        mRtcHandler.onJoinChannelSuccess(channel, uid, elapsed);
                    }

                    // The host's mix uses the merged canvas when one is configured, else the video
                    // size, at mVideoMixerBitratekbps and 15 fps.
                    if(mParameters.mergeCanvaWidth > 0) {
                        configPublisher(mParameters.isHost, mParameters.mergeCanvaWidth, mParameters.mergeCanvaHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
                    }else{
                        configPublisher(mParameters.isHost, mParameters.videoWidth, mParameters.videoHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
                    }

                    // isHost is tested first, so publishConfig exists, created by configPublisher
                    // just above; the URL is added only once a layout gave the mix users.
                    if(mParameters.isHost == true && publishConfig.getUsers().size() > 0 && !TextUtils.isEmpty(mParameters.mRtmpPath)){
                        setRtcEnginePublishStreamUrl(mParameters.mRtmpPath);
                    }
                }

                @Override
                public void onStreamPublished(String url, int error) {

                    mediaLogsReporters.mediaLogs(
                            "onStreamPublished",
                            "[" + MediaLogsTools.makeLogItem(this.hashCode(), url,error) + "]"
                    );

                    // Only a publish with error 0 marks the stream as published, which keeps
                    // setRtcEnginePublishStreamUrl from adding it again.
                    synchronized (mSynPublishObj){
                        if(error == 0) {
                            mHavaPublish = true;
                        }
                    }

                }

                @Override
                public void onStreamUnpublished(String url) {

                    mediaLogsReporters.mediaLogs(
                            "onStreamUnpublished",
                            "[" + MediaLogsTools.makeLogItem(this.hashCode(), url) + "]"
                    );

                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onStreamPublished finish:url=" + url);
                    // Second half of updateRtmpUrl, which removed the old URL: the pending newUrl
                    // becomes the current path and is added to the engine. isRelease is read under
                    // mJoinChannalObj, and release clears newUrl under the same lock, so nothing
                    // is added during or after release.
                    synchronized (mSynPublishObj) {
                        mHavaPublish = false;
                        if(!TextUtils.isEmpty(mediaLogsValOfPush.newUrl)) {
                            mParameters.mRtmpPath = mediaLogsValOfPush.newUrl;
                        }
                    }

                    synchronized (mJoinChannalObj){
                        if(mediaLogsValOfPush.newUrl != null && isRelease == false) {

                            mediaLogsReporters.pushRestart(mediaLogsValOfPush.newUrl,mediaLogsValOfPush.pushUrl);

                            mRtcEngine.addPublishStreamUrl(mediaLogsValOfPush.newUrl, true);
                            mediaLogsValOfPush.pushUrl = mediaLogsValOfPush.newUrl;
                            mPostEvent.postEventFromNative(12308, 0, 0, AgoraPushFilter.this);
                        }
                    }
                }

                   @Override
                public void onRejoinChannelSuccess(String channel, int uid,
                                                   int elapsed) {
                    PipelineLog.getInstance().e("MyEngineEventHandler", "onRejoinChannelSuccess " + channel + " " + uid + " " + elapsed);
                }

                @Override
                public void onWarning(int warn) {
                    MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA","onWarning" + warn);
                    // Warning 701 reports status -1 to the surround music listener before the
                    // handler hears the warning.
                    if(warn == 701 ){
                        setSurroundMusicStatus(null,-1,0);
                    }
                    if(mRtcHandler != null){
                        mRtcHandler.onWarning(warn);
                    }
                }

                @Override
                public void onMediaEngineLoadSuccess() {
                    MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA","onMediaEngineLoadSuccess");
                }

                @Override
                public void onChannelMediaRelayStateChanged(int state, int code) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "state" + state + ", code = " + code);
                    switch (state) {
                        case 0:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "初始化状态" + " code" + code);
                            break;
                        case 1:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "正在准备服务" + " code " + code);
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onChannelMediaRelayEvent(int code) {

                    mediaLogsReporters.mediaLogs(
                            "onChannelMediaRelayEvent",
                            "[" + MediaLogsTools.makeLogItem(this.hashCode(), code) + "]"
                    );

                    // Relay events are only logged, apart from the media log entry above.
                    switch (code) {
                        case 0:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "用户与服务连接断开，SDK 会自动重连");
                            break;
                        case 1:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "用户与服务连接建立");
                            break;
                        case 2:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "进入源频道");
                            break;
                        case 3:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "进入目的频道");
                            break;
                        case 4:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "服务开始转发流");
                            break;
                        case 5:
                            MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA", "服务器收到源音频流");
                            break;
                        case 6:
                            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "服务器收到源视频流");
                            break;
                        default:
                            break;
                    }
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "lqdebug  onChannelMediaRelayEvent code" + code);
                }

                @Override
                public void onConnectionStateChanged(int state, int reason) {
                    // Reasons 6, 8 and 9 are logged as error codes 806, 808 and 809; the switch on
                    // the state below runs for every reason.
                    switch (reason){
                        case 6:
                        case 8:
                        case 9:
                            mediaLogsValOfPush.errcode = 800+ reason;
                            break;
                        default:
                            break;
                    }
                    switch (state){
                        // State 3 cancels a pending connection-lost report posted by
                        // onConnectionLost.
                        case 3:
                            if(mUIHandler != null){
                                mUIHandler.removeCallbacks(disconnectRunable);
                            }
                            break;
                        // State 4 with reason 2 is reported to the stats handler as an
                        // interruption.
                        case 4:
                            if(reason == 2) {
                                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onConnectionInterrupted");
                                if (mRtcStatsUpdataHandle != null) {
                                    mRtcStatsUpdataHandle.onConnectionInterrupted();
                                }
                            }
                            break;
                        // State 5 with reason 3 ends reconnecting for the connect handler.
                        case 5:
                            if(reason == 3){
                                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onConnectionBanned");
                                if(mMRtcConnectHandler != null){
                                    mMRtcConnectHandler.onReconnectTimeout();
                                }
                                // Banned by the server is this engine's kick-out, reported for the
                                // own uid in the joined channel.
                                if(mRtcHandlerAdapter != null && mParameters != null){
                                    mRtcHandlerAdapter.onKickOut(mParameters.mChannel, mParameters.mUid);
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }

                public void onReceiveSEI(String msg) {
                    // Received SEI is reported under the own uid, as bytes in the platform default
                    // charset.
                    if(mReceiveSeiHandler != null && mParameters != null){
                        mReceiveSeiHandler.OnReceiveH264Sei(msg.getBytes(),mParameters.mUid,"");
                    }
                }

                public byte[] onSendSEI() {
                    // The first call only starts the clock, so the first SEI goes out on a call
                    // more than 1000 ms later. mSei, with a fresh "ts", wins over mMergeSei; null
                    // is returned between sends or when neither is set.
                    if(mSendSeiInterval == Long.MIN_VALUE){
                        mSendSeiInterval = System.currentTimeMillis();

                    }

                    // 每隔一秒发送一次sei
                    if(System.currentTimeMillis() - mSendSeiInterval > 1000){
                        byte[] sei = null;
                        if(mSei != null){
                            sei = getSeiAddTs(mSei).getBytes();
                        }else if(mMergeSei != null){
                            sei = mMergeSei.getBytes();
                        }
                        mSendSeiInterval = System.currentTimeMillis();
                        return sei;
                    }else{
                        return null;
                    }
                }
            };

            try {
                // A non-empty app id wins over the vendor key. Any failure during creation or log
                // setup is rethrown as InvalidParameterException without its cause.
                if (this.mAppId == null || TextUtils.isEmpty(mAppId)) {
                    this.mRtcEngine = RtcEngineEx.create(this.getContext(), vendorKey, mEventHandler);
                } else {
                    this.mRtcEngine = RtcEngineEx.create(this.getContext(), mAppId, mEventHandler);
                }
                MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA","agora_sdk_ver: " + RtcEngine.getSdkVersion());

                mRtcEngine.setParameters("{\"rtc.log_filter\":34781}");
                mRtcEngine.setLogFile(mAgoralogPath);
                // The four lowest bits make 15, the same filter enableConfLog sets.
                mRtcEngine.setLogFilter(0x0008 | 0x0004 | 0x0002 | 0x0001);
            }catch (Exception e){
                throw new InvalidParameterException("RtcEngineEx.create error");
            }

            this.isMixed = false;

            // No audio observer yet; joinChannel registers one when some mode needs the frames.
            this.mRtcEngine.registerAudioFrameObserver(null);
            int channels = 1;
            // 耳机或立体声时使用双声道
            if(MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset() || enableSterero){
                channels = 2;
            }
            // 1024 samples per recording callback, which getAudioFrameCapture relies on to turn
            // callback counts into samples; playback frames are mono.
            this.mRtcEngine.setRecordingAudioFrameParameters(mSampleRate, channels, 2, 1024);
            this.mRtcEngine.setPlaybackAudioFrameParameters(mSampleRate, 1, 0, 1024);
            this.mRtcEngine.setChannelProfile(1);
            // The dual stream starts as the parameters ask; enableDualStreamMode changes it later.
            this.mRtcEngine.enableDualStreamMode(mEnableExternStreamMode);
            //开启视频模式
            enableVideo(this.mEnableVideo);
        }

        // Texture frames are used only where the engine supports texture encoding and not on a
        // simulator; otherwise writeSoftEncodeData pushes YUV buffers.
        mRecommendedHardwareEncoderType = mRtcEngine.isTextureEncodeSupported();
        if(mrCoreParameters != null && mrCoreParameters.isRunSimulators ){
            mRecommendedHardwareEncoderType = false;
        }
        return this.mRtcEngine;
    }

    /**
     * Posts 12545 with the code, sets the state to WAIT and reports the same code as a pusher
     * error.
     */
    private void postNerworkErrorMessage(int code) {
        mPostEvent.postEventFromNative(12545, code, 0, this);
        state = MomoCodec.MomoCodecState.WAIT;
        onPusherError(12545, code);
    }

    /**
     * Returns 1 when audio-only or local video is muted and 0 when video is sent; pushWatch_v3
     * logs the value.
     */
    private int isVideoMute() {
        boolean videoOn = false;

        // An unmuted video stream sets videoOn true,
        // which maps to 0 below.
        if (!isAudioOnly) {
            if (mMuteLocalVideo)
                videoOn = false;
            else
                videoOn = true;
        } else {
            videoOn = false;
        }

        return videoOn ? 0 : 1;
    }

    /**
     * Stores role and video profile in the parameters, sets up the external video source and
     * applies the role; startRecord calls it under mJoinChannalObj before joining.
     */
    private final void configEngine(int cRole, int vProfile) {
        mParameters.mClientRole = cRole;
        mParameters.mVideoProfile = vProfile;

        // scan the cpu info for a Qualcomm chipset
        boolean qualcomm = false;
        FileReader fr = null;
        try {
            fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text;
            while ((text = br.readLine()) != null) {
                if (text.contains("Qualcomm") || text.contains("qualcomm") || text.contains("MSM") || text.contains("msm")) {
                    qualcomm = true;
                }
            }
            fr.close();
        } catch (IOException e) {
        }

        // Reads mRecommendedHardwareEncoderType, which startRecord has settled by now, to choose
        // texture or buffer input.
        writerTexturePrepare();
        if (this.mRtcEngine != null) {
            mRtcEngine.setClientRole(cRole);
        }
    }

    /**
     * Returns "" for null or empty input and the input itself when it is not JSON. Otherwise "ts"
     * is set to getNetAnchorTime(), and "conf" is removed while mIsAgnoreSET is on, so
     * {"mid":"5","ts":1} comes back with the current anchor time in "ts".
     */
    private String getSeiAddTs(String sei) {
        if (TextUtils.isEmpty(sei)) return "";
        try {
            JSONObject jsonObject = new JSONObject(sei);
            if (jsonObject.has("ts")) {
                jsonObject.remove("ts");
            }

            jsonObject.put("ts", getNetAnchorTime());

            if (jsonObject.has("conf")) {
                if (mIsAgnoreSET)
                    jsonObject.remove("conf");
            }

            return jsonObject.toString();
        } catch (JSONException e) {
        }
        return sei;
    }

    /**
     * Builds the mix layout from merged-layout JSON on the merge canvas only; without one it
     * returns before parsing. A "conf" array is used as given; otherwise the "has" array gets this
     * user ("mid") as a small tile at the top left ahead of its own entries.
     */
    public void setJsonForWindowPostion(String pos) {
        if (mParameters == null || pos == null) return;

        if (publishConfig == null) {
            publishConfig = new LiveTranscoding();
        }

        publishConfig.backgroundColor = 0;
        publishConfig.width = mParameters.mergeCanvaWidth;
        publishConfig.height = mParameters.mergeCanvaHeight;
        publishConfig.videoGop = 15;
        
        if (publishConfig.width <= 0 || publishConfig.height <= 0) {
            return;
        }
        try {
            JSONObject obj = new JSONObject(pos);
            if (obj != null) {
                String mid = "";
                if (obj.has("mid")) {
                    mid = obj.getString("mid");
                }

                if (TextUtils.isEmpty(mid)) return;

                if (obj != null) {

                    JSONArray array = null;

                    if (obj.has("conf")) {
                        array = obj.getJSONArray("conf");
                    } else {
                        if (!obj.has("has")) return;

                        array = obj.getJSONArray("has");
                        if (array != null) {
                            LiveTranscoding.TranscodingUser first = new LiveTranscoding.TranscodingUser();
                            first.zOrder = 1;
                            first.alpha = 1.0F;
                            first.uid = Integer.parseInt(mid);
                            // On a 720x1280 canvas this tile is x 16 (720 * 0.0228 = 16.4), y 0,
                            // width 188 (720 * 0.2614) and height 320 (1280 * 0.25004).
                            first.x = (int) (publishConfig.width * 0.0228F);
                            first.y = publishConfig.height * 0;
                            first.width = (int) (publishConfig.width * 0.2614F);
                            first.height = (int) (publishConfig.height * 0.25004F);
                            publishConfig.addUser(first);
                            publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
                        }
                    }

                    if (array == null) return;

                    // Each entry is placed by canvas fractions: on 720x1280, x 0.5, w 0.5 and h
                    // 0.25 give x 360, width 360 and height 320. z is raised by one, so 0 becomes
                    // zOrder 1; missing keys give an opaque full-canvas tile at 0,0.
                    for (int i = 0; i < array.length(); i++) {

                        JSONObject itemObject = (JSONObject) array.get(i);
                        String id = "";
                        double x = 0.0;
                        double y = 0.0;
                        double w = 1.0;
                        double h = 1.0;
                        int z = 1;
                        double alpha = 1.0;
                        String renderMode = "";

                        if ((itemObject != null) && (itemObject.has("id"))) {
                            id = itemObject.getString("id");
                        }

                        if ((itemObject != null) && (itemObject.has("x"))) {
                            x = itemObject.getDouble("x");
                        }
                        if ((itemObject != null) && (itemObject.has("y"))) {
                            y = itemObject.getDouble("y");
                        }
                        if ((itemObject != null) && (itemObject.has("w"))) {
                            w = itemObject.getDouble("w");
                        }
                        if ((itemObject != null) && (itemObject.has("h"))) {
                            h = itemObject.getDouble("h");
                        }
                        if ((itemObject != null) && (itemObject.has("z"))) {
                            z = itemObject.getInt("z");
                            z++;
                        }

                        if ((itemObject != null) && (itemObject.has("alpha"))) {
                            alpha = itemObject.getDouble("alpha");
                        }
                        if ((itemObject != null) && (itemObject.has("renderMode"))) {
                            renderMode = itemObject.getString("renderMode");
                        }

                        LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
                        // A missing "id" leaves "", which Integer.parseInt rejects: the layout is
                        // then passed over like one that is no JSON.
                        transcodingUser.uid = Integer.parseInt(id);
                        transcodingUser.zOrder = z;
                        transcodingUser.x = (int) (publishConfig.width * x);
                        transcodingUser.y = (int) (publishConfig.height * y);
                        transcodingUser.width = (int) (publishConfig.width * w);
                        transcodingUser.height = (int) (publishConfig.height * h);
                        transcodingUser.alpha = (float) alpha;
                        publishConfig.addUser(transcodingUser);
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // The own SEI with a fresh "ts" travels with the mix as extra info; then the layout is
        // applied and the URL published.
        publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
        configLiveTransCoding(mParameters.mRtmpPath);
    }

    /**
     * Works like setJsonForWindowPostion, but falls back to the video size, rewrites "ts" in the
     * input first and returns when it is not JSON, and in the "has" case puts this user over the
     * whole canvas.
     */
    private void setJsonForWindowPostionEx(String pos) {
        if (mParameters == null || pos == null) return;

        if (publishConfig == null) {
            publishConfig = new LiveTranscoding();
        }

        if(mParameters.mergeCanvaWidth > 0){
            publishConfig.width = mParameters.mergeCanvaWidth;
            publishConfig.height = mParameters.mergeCanvaHeight;
        }else{
            publishConfig.width = mParameters.videoWidth;
            publishConfig.height = mParameters.videoHeight;
        }
        
        if (publishConfig.width <= 0 || publishConfig.height <= 0) return ;
        
        publishConfig.backgroundColor = 0;
        publishConfig.videoGop = 15;
            
        try {
            
            try{
                JSONObject j = null;
                j = new JSONObject(pos);
                if (j.has("ts")) {
                    j.remove("ts");
                }

                j.put("ts", getNetAnchorTime());
                pos = j.toString();
            }catch(JSONException e2){
                return;
            }
            
            
            JSONObject obj = new JSONObject(pos);
            if (obj != null) {
                String mid = "";
                if (obj.has("mid")) {
                    mid = obj.getString("mid");
                }

                if (TextUtils.isEmpty(mid)) return;

                if (obj != null) {

                    JSONArray array = null;

                    if (obj.has("conf")) {
                        array = obj.getJSONArray("conf");
                    } else {
                        if (!obj.has("has")) return;
                        
                        array = obj.getJSONArray("has");
                        if (array != null) {
                            LiveTranscoding.TranscodingUser first = new LiveTranscoding.TranscodingUser();
                            first.uid = Integer.parseInt(mid);
                            first.zOrder = 1;
                            first.x = 0;
                            first.y = 0;
                            first.width = publishConfig.width;
                            first.height = publishConfig.height;
                            first.alpha = 1.0F;
                            publishConfig.addUser(first);
                            
                            publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
                        }
                    }

                    if (array == null) return;

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject itemObject = (JSONObject) array.get(i);
                        String id = "";
                        double x = 0.0;
                        double y = 0.0;
                        double w = 1.0;
                        double h = 1.0;
                        int z = 1;
                        double alpha = 1.0;
                        String renderMode = "";

                        if ((itemObject != null) && (itemObject.has("id"))) {
                            id = itemObject.getString("id");
                        }

                        if ((itemObject != null) && (itemObject.has("x"))) {
                            x = itemObject.getDouble("x");
                        }
                        if ((itemObject != null) && (itemObject.has("y"))) {
                            y = itemObject.getDouble("y");
                        }
                        if ((itemObject != null) && (itemObject.has("w"))) {
                            w = itemObject.getDouble("w");
                        }
                        if ((itemObject != null) && (itemObject.has("h"))) {
                            h = itemObject.getDouble("h");
                        }
                        if ((itemObject != null) && (itemObject.has("z"))) {
                            z = itemObject.getInt("z");
                            z++;
                        }

                        if ((itemObject != null) && (itemObject.has("alpha"))) {
                            alpha = itemObject.getDouble("alpha");
                        }
                        if ((itemObject != null) && (itemObject.has("renderMode"))) {
                            renderMode = itemObject.getString("renderMode");
                        }

                        LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
                        transcodingUser.uid = Integer.parseInt(id);
                        transcodingUser.zOrder = z;
                        
                        transcodingUser.x = (int) (publishConfig.width * x);
                        transcodingUser.y = (int) (publishConfig.height * y);
                        transcodingUser.width = (int) (publishConfig.width * w);
                        transcodingUser.height = (int) (publishConfig.height * h);
                        transcodingUser.alpha = (float) alpha;
                        
                        publishConfig.addUser(transcodingUser);
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        
        publishConfig.userConfigExtraInfo = getSeiAddTs(mSei);
        configLiveTransCoding(mParameters.mRtmpPath);
    }

    /**
     * Layout from the own SEI. Unlike the other two builders, every tile gets alpha 1.0 and the
     * extra info is taken from pos itself rather than mSei.
     */
    public void setJsonForPostion(String pos) {
        if (mParameters == null || pos == null) return;

        if (publishConfig == null) {
            publishConfig = new LiveTranscoding();
        }

        if(mParameters.mergeCanvaWidth > 0){
            publishConfig.width = mParameters.mergeCanvaWidth;
            publishConfig.height = mParameters.mergeCanvaHeight;
            // In landscape on a UDP link the merge canvas is turned, so 720x1280 becomes 1280x720.
            if(mParameters.isLandMode && mParameters.isUdpLink() == 1){
                publishConfig.width = mParameters.mergeCanvaHeight;
                publishConfig.height = mParameters.mergeCanvaWidth;
            }
        }else{
            publishConfig.width = mParameters.videoWidth;
            publishConfig.height = mParameters.videoHeight;
        }
        
        if (publishConfig.width <= 0 || publishConfig.height <= 0) return ;
        
        publishConfig.backgroundColor = 0;
        
        try {
            
            // When pos is not JSON this step is skipped, and the parse below throws and is caught,
            // so the layout is not applied.
            try{
                JSONObject j = null;
                j = new JSONObject(pos);
                if (j.has("ts")) {
                    j.remove("ts");
                }

                j.put("ts", getNetAnchorTime());
                pos = j.toString();
            }catch(JSONException e2){

            }
            
            
            JSONObject obj = new JSONObject(pos);
            if (obj != null) {
                String mid = "";
                if (obj.has("mid")) {
                    mid = obj.getString("mid");
                }

                if (TextUtils.isEmpty(mid)) return;

                if (obj != null) {

                    JSONArray array = null;

                    if (obj.has("conf")) {
                        array = obj.getJSONArray("conf");
                    } else {
                        if (!obj.has("has")) return;
                        
                        array = obj.getJSONArray("has");
                        if (array != null) {
                            LiveTranscoding.TranscodingUser first = new LiveTranscoding.TranscodingUser();
                            first.uid = Integer.parseInt(mid);
                            first.zOrder = 1;
                            first.x = 0;
                            first.y = 0;
                            first.width = publishConfig.width;
                            first.height = publishConfig.height;
                            first.alpha = 1.0F;
                            publishConfig.addUser(first);
                            
                            publishConfig.userConfigExtraInfo = getSeiAddTs(pos);
                        }
                    }

                    if (array == null) return;

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject itemObject = (JSONObject) array.get(i);
                        String id = "";
                        double x = 0.0;
                        double y = 0.0;
                        double w = 1.0;
                        double h = 1.0;
                        int z = 1;
                        double alpha = 1.0;
                        String renderMode = "";

                        if ((itemObject != null) && (itemObject.has("id"))) {
                            id = itemObject.getString("id");
                        }

                        if ((itemObject != null) && (itemObject.has("x"))) {
                            x = itemObject.getDouble("x");
                        }
                        if ((itemObject != null) && (itemObject.has("y"))) {
                            y = itemObject.getDouble("y");
                        }
                        if ((itemObject != null) && (itemObject.has("w"))) {
                            w = itemObject.getDouble("w");
                        }
                        if ((itemObject != null) && (itemObject.has("h"))) {
                            h = itemObject.getDouble("h");
                        }
                        if ((itemObject != null) && (itemObject.has("z"))) {
                            z = itemObject.getInt("z");
                            z++;
                        }

                        if ((itemObject != null) && (itemObject.has("alpha"))) {
                            alpha = itemObject.getDouble("alpha");
                        }
                        if ((itemObject != null) && (itemObject.has("renderMode"))) {
                            renderMode = itemObject.getString("renderMode");
                        }

                        LiveTranscoding.TranscodingUser transcodingUser = new LiveTranscoding.TranscodingUser();
                        transcodingUser.uid = Integer.parseInt(id);
                        transcodingUser.zOrder = z;
                        transcodingUser.alpha = 1.0F;
                        
                        transcodingUser.x = (int) (publishConfig.width * x);
                        transcodingUser.y = (int) (publishConfig.height * y);
                        transcodingUser.width = (int) (publishConfig.width * w);
                        transcodingUser.height = (int) (publishConfig.height * h);
                        
                        publishConfig.addUser(transcodingUser);
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        
        publishConfig.userConfigExtraInfo = getSeiAddTs(pos);
        configLiveTransCoding(mParameters.mRtmpPath);
    }

    /**
     * Only the host sets up a mix: mLifeCycle becomes 1, and the transcoding gets canvas, video
     * bitrate in kbps and frame rate, plus 128 kbps stereo audio at 44.1 kHz in both quality
     * modes. A null URL becomes "", which configLiveTransCoding treats as nothing to publish.
     */
    private void configPublisher(boolean owner, int width, int height, int bitrateKbps, int frameRate, String rtmpPushUrl) {
        if (rtmpPushUrl == null) rtmpPushUrl = "";
        
        if(!owner) return ;
        
        mLifeCycle = 1;
        
        if (mHighAudioQuality) {
            if(publishConfig == null) publishConfig = new LiveTranscoding();
            publishConfig.width = width;
            publishConfig.height = height;
            publishConfig.videoBitrate = bitrateKbps;
            publishConfig.videoFramerate = frameRate;
            publishConfig.audioBitrate = 128;
            publishConfig.audioChannels = 2;
            publishConfig.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_44100;
        } else {
            if(publishConfig == null) publishConfig = new LiveTranscoding();
            publishConfig.width = width;
            publishConfig.height = height;
            publishConfig.audioBitrate = 128;
            publishConfig.audioChannels = 2;
            publishConfig.audioSampleRate = LiveTranscoding.AudioSampleRateType.TYPE_44100;
            publishConfig.videoBitrate = bitrateKbps;
            publishConfig.videoFramerate = frameRate;
        }
        
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "config" + publishConfig);
        
        configLiveTransCoding(rtmpPushUrl);
    }
    
    private void configLiveTransCoding(String rtmpPushUrl)
    {
        // Nothing is applied without an engine, a URL or at least one user, so a background or
        // canvas set on its own waits for the first layout.
        if ((mRtcEngine == null) || (publishConfig == null) || (rtmpPushUrl == null) 
                || (TextUtils.isEmpty(rtmpPushUrl)) || (publishConfig.getUsers().size() <= 0)) {
            return ;
        }
        
        // Layout string for the listener, one entry per user in pixels; the substring below drops
        // the trailing comma, so one user 5 at 0,0 on 720x1280 gives { "canvas":{
        // "w":720,"h":1280,"conf":[{"id":5,"x":0,"y":0,"width":720,"height":1280}]}}.
        String layout = "{ \"canvas\":{ \"w\":" + publishConfig.width + ",\"h\":" + publishConfig.height + ",\"conf\":[";
        for (LiveTranscoding.TranscodingUser user: publishConfig.getUsers()) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA","llcqxl:<<<<<<<<<,uid:" + user.uid + ",x:" + user.x + ",y:" + user.y + ",width:" + user.width + ",height:" + user.height + ",alpha:" + user.alpha + ",zOrder:" + user.zOrder + ">>>>>>>>>>");
            layout = layout + "{\"id\":" + user.uid + ",\"x\":" + user.x + ",\"y\":" + user.y + ",\"width\":" + user.width + ",\"height\":" + user.height + "},";
        }
        
        layout = layout.substring(0, layout.length() - 1) + "]}}";
        
        // Low latency and GOP 15 are set on every call, whatever a caller put there.
        publishConfig.lowLatency = true;
        publishConfig.videoGop = 15;
        mRtcEngine.setLiveTranscoding(publishConfig);
        notifyRealLayloutChange(layout.getBytes(), publishConfig.userConfigExtraInfo.getBytes());
        // Publishes mParameters.mRtmpPath; the rtmpPushUrl argument only served the check above.
        setRtcEnginePublishStreamUrl(mParameters.mRtmpPath);
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "addPublishStreamUrl configLiveTransCoding");
    }

    /**
     * Adds the URL unless the engine has confirmed a publish; until onStreamPublished reports
     * success, each call adds it again.
     */
    private void setRtcEnginePublishStreamUrl(String rtmpUrl) {
        synchronized (this.mSynPublishObj) {
            if (!this.mHavaPublish) {
                mRtcEngine.addPublishStreamUrl(rtmpUrl, true);
                this.mediaLogsReporters.mediaLogs("setRtcEnginePublishStreamUrl", "[" +rtmpUrl+"]" );
                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onStreamPublished addPublishStreamUrl:url=" + rtmpUrl);
            }
        }
    }

    /**
     * Sets key frame interval 1, then the encode size at 15 fps with the bitrate in kbps, so
     * 800000 becomes 800; unlike setVideoBitrate it does not swap width and height in landscape.
     */
    public void changeVideoEncodeSize() {
        if(mParameters == null || isAudioOnly) return;

        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA","changeVideoEncodeSize(setVideoProfile):" + mParameters.encodeWidth + "," + mParameters.encodeHeight);
        mRtcEngine.setParameters("{\"che.video.keyFrameInterval\":1}");
        mRtcEngine.setVideoProfile(mParameters.encodeWidth,
                mParameters.encodeHeight, 15, mParameters.videoBitrate / 1000);
    }

    /**
     * enableVideo runs first and already applies the profile while video is on; audio-only
     * sessions stop after it.
     */
    private void setVideoBitrate() {
        if(mParameters == null) return;

        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA",
                "setVideoProfileEx1 bitrate:" + mParameters.encodeWidth + "<>" +
                        mParameters.encodeHeight + "<>" + mParameters.videoBitrate + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);

        enableVideo(mEnableVideo);
        if (!isAudioOnly) {
            mRtcEngine.setParameters("{\"che.video.keyFrameInterval\":1}");

            if(mParameters.isLandMode && mParameters.isUdpLink() == 1) {
                mRtcEngine.setVideoProfile(mParameters.encodeHeight, mParameters.encodeWidth, 15, mParameters.videoBitrate / 1000);
            }else{
                mRtcEngine.setVideoProfile(mParameters.encodeWidth, mParameters.encodeHeight, 15, mParameters.videoBitrate / 1000);
            }
        }
    }

    /**
     * Callers hold mJoinChannalObj, and leaveChannel takes it again, which Java monitors allow on
     * the same thread. Steps: audio profile, video, audio observer, leaving an old channel, video
     * profile, speaker route, host mix, metadata observer, subscribe fallback off, reconnect
     * timer, then the join with token mChannelKey, channel roomKey and uid videoSessionId.
     */
    private final void joinChannel(String roomKey,int videoSessionId)
    {
        if(mRtcEngine != null) {
            mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
            // Stereo capture, from a headset or enableAudioStereo, uses profile 3 with scenario 3
            // and leaves mAudioProfile as it was.
            if(true == MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset() || enableSterero ){
                mRtcEngine.setParameters("{\"che.audio.stereo.capture\":true}");
                mRtcEngine.setAudioProfile(3, 3);
            }
            else{
                mRtcEngine.setAudioProfile(mAudioProfile, mAudioScenario);
            }
            enableVideo(mEnableVideo);
            isMixed = false;
            // The observer is reset and registered again only when a mode needs the frames:
            // ignore-SEI, attached, stream replace, or a pipeline audio callback.
            mRtcEngine.registerAudioFrameObserver(null);

            if (mIsAgnoreSET || mIsAttachedMode || mIsStreamReplace || null != mAudioCallback) {
                mRtcEngine.registerAudioFrameObserver(this);
                isMixed = true;
            }
            // A channel joined earlier is left first, so calling join twice does not stack joins.
            if(mNeedleaveChannel ){
                leaveChannel("1");
            }
            setVideoBitrate();
            if(mRtcEngine != null && this.mDefaultAudioRoutetoSpeakerphone)
                mRtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
            if(mParameters.mergeCanvaWidth > 0 ){
                configPublisher(mParameters.isHost,mParameters.mergeCanvaWidth,mParameters.mergeCanvaHeight,mVideoMixerBitratekbps,15,mParameters.mRtmpPath);
            }else {
                configPublisher(mParameters.isHost,mParameters.videoWidth,mParameters.videoHeight,mVideoMixerBitratekbps,15,mParameters.mRtmpPath);
            }
            if(mRtcEngine != null)
            {
                // SEI also travels as media metadata, paced to once per second by the
                // mSendSeiInterval that onSendSEI uses as well.
                mRtcEngine.registerMediaMetadataObserver(new IMetadataObserver() {
                    @Override
                    public int getMaxMetadataSize() {
                        // Reports the size of what would be sent now, 0 while no SEI is set.
                        int sSize = 0;
                        if(mSei != null){
                            sSize = getSeiAddTs(mSei).getBytes().length;
                        }
                        else if(mMergeSei != null){
                            sSize = mMergeSei.getBytes().length;
                        }
                        return sSize;
                    }

                    @Override
                    public byte[] onReadyToSendMetadata(long timeStampMs) {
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
                    public void onMetadataReceived(byte[] bytes, int uid, long timeStampMs) {
                        // Metadata from other users goes to the SEI handler under the sender's
                        // uid.
                        if(null != mReceiveSeiHandler && null != mParameters){
                            mReceiveSeiHandler.OnReceiveH264Sei(bytes,uid,"");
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
            // Number of tries that sets how long onConnectionLost waits before running the report
            // below.
            mConnectTryTime = MediaConfigsForIJK.getInstance().getAgoraConnectTimes();
            disconnectRunable = new Runnable() {
                @Override
                public void run() {
                    // Needs the event target, the logger and the event handler; without the
                    // handler nothing is posted.
                    if (mPostEvent == null || mediaLogsReporters == null || mRtcHandler == null) {
                        return;
                    }
                    // Posts 4353 with code 10, records error 10 and reports the same code as a
                    // pusher error.
                    mPostEvent.postEventFromNative(4353, 10, 0, AgoraPushFilter.this);
                    if (mRtcHandler != null) {
                        mRtcHandler.onConnectionLost();
                    }
                    mediaLogsValOfPush.errcode = 10L;
                    onPusherError(4353, 10);
                    mediaLogsReporters.mediaLogs("onConnectionLost", "[" + MediaLogsTools.makeLogItem(hashCode()) + "]");
                }
            };
            int ret =  mRtcEngine.joinChannel(mChannelKey, roomKey, null, videoSessionId);
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "joinChannel#############" + ret);
            mNeedleaveChannel = true;
            setMasterAudioLevel(1.0f);
        }

    }
    /**
     * Registering always resets first (null, then this). Unregistering is refused while KTV mixing
     * or a pipeline audio callback still needs the frames; isMixed follows the result.
     */
    public void registerAudioFrameObserver(boolean register){
        if(mRtcEngine != null){
            if(register){
                mRtcEngine.registerAudioFrameObserver(null);
                mRtcEngine.registerAudioFrameObserver(this);
                isMixed = true;
            }
            else if(!mMixingKTV && null == mAudioCallback){
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
            }
        }
    }

    public void setReconnectTimeoutSeconds(int nTimeOut) {
    }

    /**
     * Same rules as registerAudioFrameObserver, called directly on the engine.
     */
    public void setVoicebackwardsEnable(boolean bEnable) {
        if (bEnable) {
            mRtcEngine.registerAudioFrameObserver(null);
            mRtcEngine.registerAudioFrameObserver(this);
            isMixed = true;
        } else {
            if (null == mAudioCallback && !mMixingKTV) {
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
            }
        }
    }
    /**
     * Removes the RTMP URL, leaves the channel and drops the audio observer; roomKey is only
     * logged, and the engine's onLeaveChannel later tells the exit-room handler.
     */
    private final void leaveChannel(String roomKey)
    {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "leaveChannel >>>>>" + roomKey);
        synchronized (mJoinChannalObj) {
            if(mRtcEngine != null) {
                if(mrCoreParameters.mRtmpPath != null) {
                    mRtcEngine.removePublishStreamUrl(mrCoreParameters.mRtmpPath);
                }
                mRtcEngine.leaveChannel();
                mRtcEngine.registerAudioFrameObserver(null);
                isMixed = false;
            }

            mNeedleaveChannel = false;
        }
        int roleType = mParameters.mClientRole;
    }

    /**
     * Needs a current GL context on the calling thread. It generates one external OES texture with
     * linear filtering and edge clamping, keeps its id in texture_out and wraps it in a
     * SurfaceTexture; later calls return the same object.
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
    /**
     * isRelease is set before taking mJoinChannalObj, and the frame writers check it under that
     * lock, so no frame is pushed once destroy has run. newUrl is cleared under the lock so
     * onStreamUnpublished adds no URL. The state becomes STOP and 4097 is posted even without an
     * engine.
     */
    private void release(){
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AgoraPushFilter release");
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
                // The static destroy frees the engine created in ensureRtcEngineReadyLock.
                RtcEngine.destroy();
                mStartPush = false;
                this.setFilterState(CodecFilterState.FILTER_IDLE);
                state = MomoCodec.MomoCodecState.STOP;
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
     * Stores and applies the role without the log bookkeeping that changeRole does.
     */
    @Override
    public void setRole(int roleType) {
        mediaLogsReporters.mediaLogs("setRole", "[" + MediaLogsTools.makeLogItem(hashCode(), roleType) + "]");
        mClientRole = roleType;
        if(null != mRtcEngine) {
            mRtcEngine.setClientRole(mClientRole);
        }
    }

    /**
     * Moving to role 1 sets the video profile before the role, under mJoinChannalObj. When the
     * role really changes, the old role's log is closed, publishType is set (role 2 gives
     * "AgoraAudience"), and joinDuration and audioRenderTime restart so the next start log
     * measures from now. Returns the engine's result, 0 without an engine.
     */
    @Override
    public int changeRole(int roleType) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "call changeRole:" + roleType);
        mediaLogsReporters.mediaLogs("changeRole", "[" + MediaLogsTools.makeLogItem(hashCode(), roleType) + "]");
        int ret = 0;
        boolean isChanged = false;
        if(roleType != mClientRole) {
            isChanged = true;
        }
        mClientRole = roleType;

        synchronized (mJoinChannalObj) {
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

    /**
     * The flag is stored as well, so a later engine creation would start with it.
     */
    @Override
    public void enableDualStreamMode(boolean bEnable) {
        mediaLogsReporters.mediaLogs("enableDualStreamMode", "[" + MediaLogsTools.makeLogItem(hashCode(), bEnable) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "call enableDualStreamMode:" + bEnable);
        mEnableExternStreamMode = bEnable;
        if (mRtcEngine != null) {
            mRtcEngine.enableDualStreamMode(bEnable);
        }
    }

    /**
     * Index 0 asks for stream type 0 of that user and any other index for type 1; the log entry
     * uses the enableDualStreamMode name.
     */
    public void requestExpectStream(int id, int index) {
        mediaLogsReporters.mediaLogs("enableDualStreamMode", "[" + MediaLogsTools.makeLogItem(hashCode(), id, index) + "]");
        if(index == 0){
            mRtcEngine.setRemoteVideoStreamType(id, 0);
        }
        else{
            mRtcEngine.setRemoteVideoStreamType(id, 1);
        }
    }

    /**
     * The background covers the merge canvas, or the video size without one, at 0,0; it reaches
     * the engine only once a layout has users.
     */
    public void setVideoMixerBackgroundImgUrl(String url) {
        if(publishConfig == null){
            publishConfig = new LiveTranscoding();
        }
        AgoraImage img = new AgoraImage();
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

    /**
     * Negative profiles are ignored, and without an engine nothing is stored either; otherwise the
     * profile and scenario become the ones later calls reuse.
     */
    public void setAudioProfile(int profile, int scenario) {
        if(mRtcEngine != null && profile >= 0){
            mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(profile);
            mRtcEngine.setAudioProfile(profile, scenario);
            mAudioProfile = profile;
            mAudioScenario = scenario;
        }
    }

    /**
     * The scale travels in a parameter JSON: uid 42 with 0.5 gives
     * {"che.audio.playout.uid.volume": {"uid":42,"volume":0.5}}.
     */
    public void adjustRemoteUserVolumeScale(long userid, float volumeScale) {
        if(mRtcEngine != null){
            mRtcEngine.setParameters("{\"che.audio.playout.uid.volume\": {\"uid\":" + userid + ",\"volume\":" + volumeScale + "}}");
        }
    }

    /**
     * Both flags on switch to scenario 2, and since setAudioProfile stores the scenario it stays 2
     * afterwards; otherwise the stored profile and scenario are applied again.
     */
    public void setForceChangeAudioRouter(boolean overrideDefault, boolean usingVoip) {
        if(overrideDefault && usingVoip){
            setAudioProfile(mAudioProfile, 2);
        }
        else{
            setAudioProfile(mAudioProfile, mAudioScenario);
        }
    }

    /**
     * First half of a URL change: the new URL waits in mediaLogsValOfPush.newUrl and the old one
     * is removed; onStreamUnpublished adds the new one after the engine reports the old one gone.
     */
    public void updateRtmpUrl(String path) {
        mediaLogsReporters.mediaLogs("updateRtmpUrl", "[" + MediaLogsTools.makeLogItem(hashCode(), path) + "]");
        if(mRtcEngine != null && mPostEvent != null && path != null){
            mediaLogsValOfPush.newUrl = path;
            mRtcEngine.removePublishStreamUrl(mParameters.mRtmpPath);
            if(mRtcPusherHandler != null){
                mRtcPusherHandler.onPushChangeStreamUrl(path);
            }
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "updateRtmpUrl:url=" + path);
        }
    }

    public boolean getIsMusic(){
        return mIsStartMusic;
    }

    /**
     * Used as the token by the next joinChannel; updateChannelkey also renews it on a live engine.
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

    /**
     * While on, registerAudioFrameObserver(false) and setVoicebackwardsEnable(false) leave the
     * observer registered.
     */
    private boolean mMixingKTV = false;


    @Override
    public void startRecord(MRRecordParameters recordParameters, EGLContext eglContext) {
        startRecord(recordParameters, eglContext, true);
    }

    /**
     * Starts the engine and the push; without joinRoom the channel is joined later by JoinRoom.
     */
    @Override
    public void startRecordWithNotJoinRoom(MRRecordParameters recordParameters, EGLContext eglContext) {
        startRecord(recordParameters, eglContext, false);
    }

    /**
     * Joins under the same lock that startRecord uses, so frames and release wait for it.
     */
    @Override
    public void JoinRoom(String channel, int uid) {
        synchronized (mJoinChannalObj) {
            joinChannel(channel, uid);
        }
    }

    /**
     * The others hear this user go and the exit-room handler is told (onLeaveChannel).
     */
    @Override
    public void LeaveRoom() {
        leaveChannel("LeaveRoom");
    }

    private void startRecord(MRRecordParameters recordParameters, EGLContext eglContext, boolean joinRoom) {
        // The fake frame thread starts before the parameter checks below, only on simulators with
        // video and only when none exists.
        super.startRecord(recordParameters, eglContext);
        if (recordParameters.isRunSimulators && !mMuteLocalVideo && !isAudioOnly && mFakeFrameThread == null) {
            mFakeFrameThread = new SoftFakeFrameThread("live-media-aFFrame");
            mFakeFrameThread.start();
        }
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
        // A start while already running keeps the new parameters but does nothing else.
        if (mPlayStatus == 1)
            return;

        isV3LogEnabled = MediaConfigsForIJK.getInstance().isEnableV3LogReport();
        if (recordParameters.mType == MomoPipeline.DecodeType.SOFT_DECODE || ((LinkMicParameters) recordParameters).isRunSimulators) {
            mRecommendedHardwareEncoderType = false;
        }
        mAudioQueue = new AudioQueueThread();
        if (momoSurfaceRender != null)
            this.mEGLContext = momoSurfaceRender.getEGLContext();
        if (MediaConfigsForIJK.getInstance().getAgoraMinBitrate()) {
            // Minimum bitrate in kbps: a percent of 0.5 with videoBitrate 800000 gives 0.5 * 800 =
            // 400.
            int minbitrate = (int)(MediaConfigsForIJK.getInstance().getAgoraMinPercent()*(recordParameters.videoBitrate/1000));
            VideoEncoderConfiguration config = new VideoEncoderConfiguration();
            config.minBitrate = minbitrate;
            mRtcEngine.setVideoEncoderConfiguration(config);
            DebugLog.pf("agora_minkbs", "minBitrate parms = "  + minbitrate);
        }
        // These flags and counters are reset so the publish event can fire again for this session.
        isRelease = false;
        mHavaPublish = false;
        bStartPublised = false;
        mSendTick = 0;
        mLocalCaptureCount = 0;

        // A config value of 1 switches on high audio quality, profile 4, before the join.
        if(1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality()){
            setAudioHighQualityParameters(true);
        }
        // Role, video source and join happen under mJoinChannalObj; a host with its own SEI and no
        // merged SEI gets its layout right away.
        synchronized (mJoinChannalObj) {
            configEngine(mClientRole, 0x21);
            if (joinRoom)
                joinChannel(mParameters.mChannel, mParameters.mUid);
            if (null != mSei && mParameters.isHost && mMergeSei == null)
                setJsonForPostion(mSei);
        }
        // Attached mode calls setYuvCallback with 0 and then with 1 on the CongressUtil.
        if (mIsAttachedMode) {
            setYuvCallback(0);
            setYuvCallback(1);
        }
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
        // Level-change checks in onLocalVideoStats start from the configured bitrate in bps and
        // the codec frame rate.
        mOldBitrateParms = recordParameters.videoBitrate;
        mOldFrameRateParms = recordParameters.mCodecRate;
        mediaLogsValOfPush.userid = mParameters.mUid;
        mediaLogsValOfPush.channelID = mParameters.mChannel;
        mediaLogsValOfPush.videoBitrateSetByuser = recordParameters.videoBitrate;
        if (null != mRtcEngine) {
            mediaLogsValOfPush.sdkVersion = RtcEngine.getSdkVersion();
        }

        // Start timestamps; pushStart_v3 and pullStart_v3 later turn them into elapsed times.
        mediaLogsValOfPush.joinDuration = System.currentTimeMillis();
        mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis();
        mediaLogsValOfPush.videoBitrateSetByuser = recordParameters.videoBitrate;
        mediaLogsReporters.mediaLogs("startRecord", "[" + MediaLogsTools.makeLogItem(new Object[] {hashCode(), mediaLogsValOfPush.pushUrl}) + "]");

    }

    /**
     * Any Exception or Error from CongressUtil is printed and swallowed, so the caller goes on.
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
     * Takes the new render and parameters, applies the video profile again and refreshes the EGL
     * context; null parameters stop it right after the base reset.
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
     * Ignored while music runs; the listener gets status 1 even when no engine started the mix.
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

    /**
     * Same as muteLocalAudioStream; the stored flag feeds pushWatch_v3 and makes the volume
     * reports give this user 0.
     */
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

    public void muteSingerAudioStream(boolean mute){
        DebugLog.e("zk", "--ktv,muteSingerAudioStream:" + mMuteSingerAudio+"-->"+mute);
        mMuteSingerAudio = mute;
    }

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
     * Stored so rendFrameBufferToCodec and writeSoftEncodeData stop pushing and isVideoMute
     * reports it.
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
        stopRecord(true);
    }

    /**
     * Stops pushing and stays in the channel; LeaveRoom or a later stopRecord leaves it.
     */
    @Override
    public void stopRecordWithNotLeaveRoom() {
        stopRecord(false);
    }

    /**
     * mStartPush is cleared first, so the frame paths stop before the queue and the fake thread
     * go. The fake thread is joined before music stops; with leaveRoom, release leaves the channel
     * and destroys the engine. The mix wrapper is set back to the pipeline's recorder settings and
     * detached, and both member maps are cleared.
     */
    private void stopRecord(boolean leaveRoom) {
        mediaLogsReporters.mediaLogs("stopRecord", "[" + MediaLogsTools.makeLogItem(new Object[] {hashCode(), mediaLogsValOfPush.pushUrl}) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AgoraPushFilter stopRecord");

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
        if (leaveRoom)
            release();
        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper)mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig,"Momo");
        }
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

    public int getCodecType() {
        return 1;
    }



    /**
     * Keeps the texture id, then pushes it to the engine at once.
     */
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        MDLog.d("zk","newTextureReady");
        this.texture_in = texture;
        rendFrameBufferToCodec();
    }


    private boolean bStartPublised = false;

    private long mSendTick = 0;
    /**
     * Picks up the EGL context late if it was not ready at start. Frames go out only on the
     * texture path, with a texture, while pushing and while video is not muted.
     */
    public void rendFrameBufferToCodec() {
        if (mEGLContext == null && momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }

        if (!mRecommendedHardwareEncoderType || texture_in == 0 || !mStartPush || mMuteLocalVideo)
            return;

        // the first frames are skipped before pushing textures to the engine
        if (mLocalCaptureCount > 2) {
            // Counting starts at 0, so the first three frames are dropped and the fourth is the
            // first sent.
            AgoraVideoFrame agoraVideoFrame = new AgoraVideoFrame();
            agoraVideoFrame.format = 10;
            agoraVideoFrame.timeStamp = System.currentTimeMillis();
            // The stride carries the width; on a landscape UDP link width and height are swapped,
            // so 720x1280 is sent as 1280x720.
            if (mParameters.isLandMode && mParameters.isUdpLink() == 1) {
                agoraVideoFrame.stride = mParameters.encodeHeight;
                agoraVideoFrame.height = mParameters.encodeWidth;
            } else {
                agoraVideoFrame.stride = mParameters.encodeWidth;
                agoraVideoFrame.height = mParameters.encodeHeight;
            }
            agoraVideoFrame.textureID = texture_in;
            agoraVideoFrame.eglContext14 = mEGLContext;
            agoraVideoFrame.transform = IDENTITY_MAT;
            // The lock and isRelease keep a frame from reaching an engine that release is
            // destroying.
            synchronized (mJoinChannalObj) {
                if (mRtcEngine != null && !isRelease) {
                    mRtcEngine.pushExternalVideoFrame(agoraVideoFrame);
                }
            }
        }
        mLocalCaptureCount++;

        // From the 30th frame on, or at once with ignore-SEI, publishing is announced and the 5 s
        // timer starts on its first pass.
        if (mLocalCaptureCount >= 30 || mIsAgnoreSET) {
            notifyPublished();
            if (mSendTick <= 0) {
                mSendTick = System.currentTimeMillis();
            }
        }

        // 4104 is posted once, after the engine confirmed publishing and 120 frames passed, or 5 s
        // after the timer started; at 15 fps the timer starts near 2 s, so without confirmation
        // the event comes at about 7 s.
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
     * After this, setSei lays out the mix from the own SEI again.
     */
    @Override
    public void clearSei() {
        synchronized (mJoinChannalObj) {
            mMergeSei = null;
        }

    }

    /**
     * Without a merged SEI the own SEI lays out the mix; otherwise the stored merged SEI is laid
     * out again.
     */
    @Override
    public void setSei(String sei) {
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
     * Stores both and lays out from the merged SEI with the Ex builder, which puts this user over
     * the whole canvas when only "has" is given.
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
     * The flag is stored even without an engine. Enabling also needs parameters: it sets key frame
     * interval 1 and the encode size at 15 fps with bitrate in kbps, swapped on landscape UDP
     * links; without parameters video is disabled.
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

    /**
     * Same switch as enableVideo: the choice is kept in mEnableVideo, which joinChannel applies
     * again on each join.
     */
    public void setVideoEnable(boolean enable) {
        enableVideo(enable);
    }

    private boolean mAgnoreMonitor = false;


    /**
     * Reports at this interval feed onAudioVolumeIndication; the third argument is passed as
     * false.
     */
    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        if (mRtcEngine != null) {
            mRtcEngine.enableAudioVolumeIndication(interval, smooth, false);
        }
    }

    @Override
    public void ignoreWriterSEI(boolean enable) {
        mIsAgnoreSET = enable;
    }

    public void ignoreMonitor(boolean enable) {
        mAgnoreMonitor = enable;
    }

    /**
     * Posts 4103 once: the timestamp stored in onIsPublishing turns later calls into no-ops while
     * it is non-zero.
     */
    private void notifyPublished() {
        if (mediaLogsValOfPush.onIsPublishing == 0) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AGORA_PUBLISHING");
            mPostEvent.postEventFromNative(4103, 0, 0, this);
            mediaLogsValOfPush.onIsPublishing = System.currentTimeMillis();
        }
    }

    /**
     * Reports success whether or not the frame was pushed.
     */
    public boolean writeFakeFrame(ByteBuffer byteBuffer) {
        writeSoftEncodeData(byteBuffer);
        return true;
    }

    public void writeExternEncodeData(ByteBuffer buffer) {
    }

    /**
     * YUV path, taken only when texture frames are off; the size is logged on each call. It reads
     * byteBuffer.array(), so the buffer must be array-backed, as ByteBuffer.wrap gives. After 30
     * frames, or at once with ignore-SEI, publishing is announced.
     */
    public void writeSoftEncodeData(ByteBuffer byteBuffer) {
        long timeStamp = System.currentTimeMillis();
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "writevideo:" + byteBuffer.limit() + ";timeStamp:" + timeStamp);
        if (!mRecommendedHardwareEncoderType && mStartPush && !mMuteLocalVideo) {
            AgoraVideoFrame vf = new AgoraVideoFrame();
            vf.format = 1;
            vf.timeStamp = System.currentTimeMillis();
            vf.stride = mParameters.encodeWidth;
            vf.height = mParameters.encodeHeight;
            vf.rotation = 0;
            vf.buf = byteBuffer.array();
            synchronized (mJoinChannalObj) {
                if (mRtcEngine != null && !isRelease) {
                    mRtcEngine.pushExternalVideoFrame(vf);
                }
            }
            mPostTextureNub++;
            if (mPostTextureNub >= 30 || mIsAgnoreSET) {
                notifyPublished();
            }
        }
    }

    public void writeAudioSample(SavedFrames buffer) {

    }

    /**
     * External video source with texture input while mRecommendedHardwareEncoderType is set and
     * raw buffers otherwise; configEngine calls it after startRecord settled that flag.
     */
    private void writerTexturePrepare() {
        if (mRtcEngine != null) {
            mRtcEngine.setExternalVideoSource(true, mRecommendedHardwareEncoderType, true);
        }
    }

    /**
     * Gates delivery to the pipeline callback in onRecordFrame; the engine callbacks keep coming
     * either way.
     */
    @Override
    public void startAudioRecord() {
        mAudioRecordStart = true;
    }

    @Override
    public void stopAudioRecord() {
        mAudioRecordStart = false;
    }

    @Override
    public void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        mAudioCallback = callback;
    }

    @Override
    public boolean getIsStart() {
        return mAudioRecordStart;
    }


    private int mAudioFrameIndex = 0;

    /**
     * Captured audio runs through the PCM callback, the music mixer and the downlink mix before
     * the pipeline gets it. It returns true in all cases.
     */
    public boolean onRecordFrame(byte[] samples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec) {

        if (mRecordFrameCount % 200 == 0) {
            MDLog.v("Pipeline_Normal_pip->PIPLINE->AGORA", "onRecordFrame samples.len" + samples.length + " numOfSamples:" + numOfSamples);
        }
        mRecordFrameCount++;
        SavedFrames mixdate = null;
        // A new array starts zeroed, so a muted singer yields silence of the same length.
        byte[] data = new byte[samples.length];
        if (!mMuteSingerAudio) {
            System.arraycopy(samples, 0, data, 0, samples.length);
        }

        // The PCM callback is handed 44100 as the rate whatever mSampleRate is, and stereo when
        // there is more than one channel.
        if (mRecordPcmDataCallback != null) {
            mRecordPcmDataCallback.onPcmDateCallback(mParameters.mUid, data, 44100, channels != 1);
        }

        // The wrapper mixes the voice with external music; its output is copied back into samples,
        // the buffer the engine passed in.
        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper) mMixAudioWrap).setSlaveAudioLevel(mSlaveAudioLevel);
            ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, channels, "Agora");
            mixdate = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(data, mSampleRate, channels));
            if (mixdate != null && mixdate.frameByteBuffer != null) {
                mixdate.frameByteBuffer.get(samples, 0, samples.length);
            }
        }
        SavedFrames mixOutdate = null;

        // Pipeline delivery needs both a callback and startAudioRecord.
        if (mAudioCallback != null && mAudioRecordStart) {
            if (mMixAudioWrap != null) {

                // Queued downlink audio from onPlaybackFrame is mixed with the music mix when
                // there is one, else with the plain voice.
                if (mAudioQueue != null) {
                    mAudioQueue.setMasterAudioLevel(1);
                    mixOutdate = mAudioQueue.getSurroundData();
                }

                //混合混音
                if (mixOutdate != null) {
                    ByteBuffer outBuffer = null;
                    if (mixdate != null) {
                        outBuffer = mAudioQueue.normalize_mix(mixdate.getFrameBytesData(), mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());

                    } else {
                        outBuffer = mAudioQueue.normalize_mix(data, mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                    }

                    if (outBuffer != null) {
                        mixOutdate = new SavedFrames(outBuffer.array(), mixOutdate.getTimeStamp(), channels);
                    }
                }
            }

            // Frames are labeled two channels; mono input is widened by monoToStereo first.
            if (mixOutdate != null) {

                byte[] loopData;
                if (channels == 1) {
                    loopData = MixAudioWrap.monoToStereo(mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                } else {
                    loopData = mixOutdate.getFrameBytesData();
                }
                SavedFrames savedFrames = new SavedFrames(loopData, mSampleRate, 2);
                savedFrames.setAudioWrapper(false);
                if (mAudioCallback != null) {
                    mAudioCallback.onAudioFrameAvailable(savedFrames);
                    if (mAudioFrameIndex++ % 50 == 0) {
                        MDLog.v("Pipeline_Normal_pip->PIPLINE->AGORA", "=====replace======:Agora send pcm to IJK ");
                    }
                }

            } else if (this.mClientRole != 2) {

                // Without queued downlink audio a publishing user sends its own voice; role 2
                // sends nothing here and gets the downlink through onPlaybackFrame.
                byte[] loopData;
                if (channels == 1) {
                    loopData = MixAudioWrap.monoToStereo(data, data.length);
                } else {
                    loopData = data;
                }
                SavedFrames savedFrames = new SavedFrames(loopData, mSampleRate, 2);
                savedFrames.setAudioWrapper(false);
                if (mAudioCallback != null) {
                    mAudioCallback.onAudioFrameAvailable(savedFrames);
                    if (mAudioFrameIndex++ % 50 == 0) {
                        MDLog.v("Pipeline_Normal_pip->PIPLINE->AGORA", "=====replace======:Agora send pcm to IJK ");
                    }
                }
            }

        }
        return true;

    }

    /**
     * Without a queue or a pipeline callback the frame is left alone.
     */
    public boolean onPlaybackFrame(byte[] downSamples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec) {
        if (mAudioQueue != null && mAudioCallback != null) {

            // Role 2 hands the downlink straight to the pipeline, widened when the recorder
            // channel config is not 1 and the frame is mono; publishers queue it for onRecordFrame
            // to mix.
            if (this.mClientRole == 2) {
                byte[] loopData;
                if (mParameters.audioRecoderChannelConfig != 1 && channels == 1) {
                    loopData = MixAudioWrap.monoToStereo(downSamples, downSamples.length);
                } else {
                    loopData = downSamples;
                }

                mAudioCallback.onAudioFrameAvailable(new SavedFrames(loopData, System.currentTimeMillis(), 2));
            } else {
                mAudioQueue.putSurroundData(new SavedFrames(downSamples, System.currentTimeMillis(), channels));
            }
            return true;
        } else {
            return true;
        }
    }

//    --------------------------------连麦逻辑接口--------------------------

    public void onFpsInfoChange(MomoSurfaceRender render, int fps, int renderUse, int codecUse, int codecFps) {
        // Only codecFps is kept of the frame rates; fps and render are not stored.
        this.fps = codecFps;
        this.renderUse = renderUse;
        this.codecUse = codecUse;
    }

    public void pauseSurroundMusic() {
        if (mRtcEngine != null) {
            mRtcEngine.pauseAudioMixing();
        }
    }

    public void resumeSurroundMusic() {
        if (mRtcEngine != null) {
            mRtcEngine.resumeAudioMixing();
        }

    }

    /**
     * Plays once without looping or replacing; the listener gets status 1 even when no engine
     * started the mix.
     */
    public void startSurroundMusic(String sound) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "startSurroundMusic");
        if (mIsStartMusic)
            return;

        if (mRtcEngine != null) {
            mRtcEngine.startAudioMixing(sound, false, false, 1);
            mIsStartMusic = true;
        }
        setSurroundMusicStatus(null, 1, 0);
    }

    /**
     * No status goes to the listener here; the flag is cleared only with an engine.
     */
    public void stopSurroundMusic() {

        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "stopSurroundMusic:");
        if (mRtcEngine != null) {
            mRtcEngine.stopAudioMixing();
            mIsStartMusic = false;
        }
    }

    public long getSurroundMusicPos() {
        if (mRtcEngine != null) {
            return mRtcEngine.getAudioMixingCurrentPosition();
        }
        return 0;
    }

    public void setAudioMixingPitch(int pitch) {
        if (mRtcEngine != null) {
            mRtcEngine.setAudioMixingPitch(pitch);
        }
    }

    public void setSurroundMusicPos(int pos) {
        if (mRtcEngine != null) {
            mRtcEngine.setAudioMixingPosition(pos);
        }
    }

    public long getSurroundMusicDuration() {
        if (mRtcEngine != null) {
            return mRtcEngine.getAudioMixingDuration();
        }
        return 0;
    }

    public float getMasterAudioLevel() {
        return mMasterAudioLevel;
    }

    /**
     * Negative levels become 0. The stored value is 1.3 times the level while the engine gets
     * level * 100, so 1.0 stores 1.3 and sends 100.
     */
    public void setMasterAudioLevel(float masterAudioLevel) {
        if (masterAudioLevel <= 0) {
            masterAudioLevel = 0;
        }
        mMasterAudioLevel = masterAudioLevel * 1.3F;
        mediaLogsValOfPush.masterAudioLevel = mMasterAudioLevel;
        if (mRtcEngine != null) {
            mRtcEngine.adjustRecordingSignalVolume((int) (masterAudioLevel * 100));
        }
    }

    public float getSlaveAudioLevel() {
        return mSlaveAudioLevel;
    }

    /**
     * Negative levels become 0. The wrapper reads 0.8 times the level and the engine's mixing
     * volume is level * 100, so 0.5 stores 0.4 and sends 50.
     */
    public void setSlaveAudioLevel(float slaveAudioLevel) {
        if (slaveAudioLevel <= 0) {
            slaveAudioLevel = 0;
        }
        mSlaveAudioLevel = slaveAudioLevel * 0.8f;
        if (mRtcEngine != null) {
            mRtcEngine.adjustAudioMixingVolume((int) (slaveAudioLevel * 100));
        }
    }

    public void pauseRecording() {
        mediaLogsReporters.mediaLogs("pauseRecording", "[" + MediaLogsTools.makeLogItem(new Object[]{this.hashCode()}) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "pauseRecording");
        // Only audio is muted; mStartPush stays on, so video frames keep flowing.
        if (mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(true);
        }

        // A pause that lasts 30 s is treated as the end of the stream. A host posts event 4353
        // with code 201 and reports a pusher error; a guest reports its own uid as offline with
        // reason 201. resumeRecording cancels this; a repeated pause replaces the pending one.
        mUIHandler.removeCallbacks(mPauseMonitorR);
        mPauseMonitorR = new Runnable() {
            @Override
            public void run() {
                // 如果是主播，发送结束推流事件
                if (mParameters.isHost) {
                    mPostEvent.postEventFromNative(4353, 201, 0, AgoraPushFilter.this);
                    onPusherError(4353, 201);
                } else {
                    if (mEventHandler != null) {
                        mEventHandler.onUserOffline(mParameters.mUid, 201);
                    }
                }
            }
        };
        mUIHandler.postDelayed(mPauseMonitorR, 30 * 1000);

    }

    /**
     * Unmutes and turns pushing back on, both only with an engine, and cancels the pending pause
     * check.
     */
    public void resumeRecording() {
        mediaLogsReporters.mediaLogs("resumeRecording", "[" + MediaLogsTools.makeLogItem(new Object[]{this.hashCode()}) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "resumeRecording");
        if (mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(false);
            mStartPush = true;
        }

        if (mUIHandler != null) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }

    }

    /**
     * 1024 samples per callback, as set at engine creation: 200 callbacks give 204800.
     */
    public long getAudioFrameCapture() {
        return mRecordFrameCount * 1024L;
    }

    public int getRenderToDisplayCost() {
        return renderUse;
    }

    public int getRenderToCodecSurfaceCost() {
        return codecUse;
    }

    /**
     * While pushing this is the local sent frame rate, otherwise the rendered rate of the remote
     * user who reported last; 0 before any report.
     */
    public int getVideoFrameRate() {
        if (mStartPush) {
            IRtcEngineEventHandler.LocalVideoStats localStats = getRtcLocalStats();
            if (localStats != null) {
                return localStats.sentFrameRate;
            }
        } else {
            IRtcEngineEventHandler.RemoteVideoStats remoteStats = getRtcRemoteStats();
            if (remoteStats != null) {
                return remoteStats.rendererOutputFrameRate;
            }
        }
        return 0;
    }

    public int getVideoFreezeCount() {
        if (mStartPush) {
            return getLocalVideoFreezeCount();
        } else {
            return getRemoteVideoFreezeCount();
        }
    }


    public void setWatcher(IMomoPipelineWatcher watcher) {
        mWatcher = watcher;
    }

    public String getPushPath() {

        if (mediaLogsValOfPush.pushUrl != null) {
            return mediaLogsValOfPush.pushUrl;
        }
        return "";
    }

    public long getAVDiff() {
        return 0;
    }

    public long getConnectTime() {
        return 0;
    }

    public long getFirstSendPacketTime() {
        return 0;
    }

    public String getServerIpAddr() {
        return "0.0.0.0";
    }


    public long getWriteByte() {
        if (mRtcStats != null)
            return mRtcStats.txBytes;

        return 0;
    }


    public long getAcodecSendSize() {
        return 0;
    }

    public long getVcodecSendSize() {
        return 0;
    }

    public long getRtmpSendSize() {
        return 0;
    }


    /**
     * kbps to bytes per second: 800 gives 100000.
     */
    public long getAverageSendBitRateB() {
        if (mRtcStats != null)
            return mRtcStats.txKBitRate * 1000 / 8;

        return 0;
    }


    public long getVideoPacketCache() {
        return 0;
    }


    public long getVideoCacheSize() {
        return 0;
    }


    public long getAudioCacheSize() {
        return 0;
    }


    public long getVideoPts() {
        return 0;
    }

    public int getAudioBitRate() {
        if (mRtcStats != null)
            return mRtcStats.txAudioKBitRate;

        return 0;
    }


    @Override
    public long getTxbytes() {
        if (mRtcStats != null)
            return mRtcStats.txBytes;
        return 0;

    }

    @Override
    public long getRxbytes() {
        if (mRtcStats != null)
            return mRtcStats.rxBytes;
        return 0;

    }


    public int getVideoBitRate() {
        if (mRtcStats != null)
            return mRtcStats.txVideoKBitRate;

        return 0;
    }

    public long getVideoEncoderSize() {
        return mVideoEncodeSize;
    }

    public long getVideoEncoderPackets() {
        return 0;
    }

    public long getAudioEncoderSize() {
        return mAudioEncodeSize;
    }

    public long getFirstAuidoPacketTime() {
        return 0;
    }

    public long getFirstVideoPacketTime() {
        return 0;
    }


    @Override
    public long getAudioFrameCache() {
        return 0;
    }


    @Override
    public long getAudioPacketCache() {
        return 0;
    }


    @Override
    public long getPacketCacheDuration() {
        return 0;
    }


    @Override
    public long getVideoCacheDuration() {
        return 0;
    }


    public int getReConnectTimes() {
        return reConnectTimes;
    }


    public long getVideoFrameCapture() {
        return MediaStatisticModel.getInstance().getCaptureFrame();
    }

    /**
     * 0 while no video is sent, else the encode width.
     */
    public int getVideoWidth() {
        if (isAudioOnly || mIsAgnoreSET) {
            return 0;
        }
        return mrCoreParameters.encodeWidth;
    }


    public int getVideoHight() {
        if (isAudioOnly || mIsAgnoreSET) {
            return 0;
        }
        return mrCoreParameters.encodeHeight;
    }

    /**
     * Falls back to the video size when no merge canvas is set; the height getter below does the
     * same.
     */
    public int getMergeCanvasWidth() {
        if (mParameters.mergeCanvaWidth > 0) {
            return mParameters.mergeCanvaWidth;
        }
        return mParameters.videoWidth;
    }

    public int getMergeCanvasHight() {
        if (mParameters.mergeCanvaWidth > 0) {
            return mParameters.mergeCanvaHeight;

        }
        return mParameters.videoHeight;
    }

    /**
     * Only the bitrate is kept, in kbps, so 750000 gives 750; it is used by the next
     * configPublisher, which runs at join.
     */
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        mVideoMixerBitratekbps = bitrate / 1000;
    }

    public void setRoomType(int roomType) {
        mRoomType = roomType;
    }


    /**
     * Only the mode is kept; the mixer flag is not stored.
     */
    public void setRoomMode(int mode, boolean useServerAudioMixer) {
        mRoomMode = mode;
    }

    public void setRoomMode(int mode) {
        mRoomMode = mode;
    }


    public void setAvFlag(int avFlag) {
        mediaLogsValOfPush.avFlag = avFlag;
    }

    public int getAvFlag() {
        return (int) mediaLogsValOfPush.avFlag;
    }

    public int getRoomType() {
        return mRoomType;
    }

    public int getReceiveSize() {
        if (mRtcStats != null)
            return mRtcStats.rxBytes;
        return 0;
    }

    public int getVReceiveSize() {
        return mRemoteVideoEncodeSize;
    }

    public int getAReceiveSize() {
        return 0;
    }

    /**
     * Builds "[info1,info2]" from each member's getInfo, or "[(0)]" when there are none; each
     * entry's receiveSize is first set to audio plus video bytes.
     */
    private String getAudioVideoStatics() {
        int idx = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iter = memberStatisticsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MemberStatistics as = (MemberStatistics) entry.getValue();
            if (idx != 0) {
                sb.append(",");
            }
            as.receiveSize = as.aReceiveSize + as.vReceiveSize;
            sb.append(as.getInfo());
            ++idx;
        }
        if (idx == 0) {
            sb.append("(0)");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * "M" for a host and also while no parameters exist, "S" otherwise.
     */
    @Override
    public String getIsHost() {
        if (mParameters != null) {
            return mParameters.isHost ? "M" : "S";
        }
        return "M";
    }

    /**
     * Kept apart from the log so pushOrpullWatch can restore the log's business type before each
     * report.
     */
    public void setBusinessType(int type) {
        mLocalBusinessType = type;
        mediaLogsValOfPush.businessType = type;
    }

    public long getIntValByOption(int nOption, int nType, Object object) {
        return 0;
    }

    @Override
    public String getStrValByOption(int nOption, int nType, Object object) {
        return "";
    }

    /**
     * Role 1 writes the push start log, any other role the pull start log; logPushStop below
     * splits the same way.
     */
    public void logPushStart() {
        if (mediaLogsValOfPush.clientRole == 1) pushStart_v3();
        else pullStart_v3();
    }

    public void logPushStop() {
        if (mediaLogsValOfPush.clientRole == 1) pushStop_v3();
        else pullStop_v3();
    }

    private long errCode14cnt = 0;
    private int agora_pushwatch_sendsize0 = 0;//默认值0，如果不为0,且sendsize连续为0的次数达到这个值，则错误码记为14
    /**
     * The errcode 14 check needs a positive threshold and business type 119; with its initial 0 it
     * is off. Each report with sendsize 0 counts up, any other resets the count. With threshold 3
     * the third zero sets errcode 14, a fourth is still reported, and after that calls return at
     * once.
     */
    public void pushOrpullWatch() {
        boolean enableErrCode14cnt = (agora_pushwatch_sendsize0 > 0) && (mediaLogsValOfPush.businessType == 119);
        if (enableErrCode14cnt && (errCode14cnt > agora_pushwatch_sendsize0)) return;
        //恢复
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        if (mediaLogsValOfPush.clientRole == 1) pushWatch_v3();
        else pullWatch_v3();
        if (0 == mediaLogsValOfPush.sendsize) {
            ++errCode14cnt;
        } else {
            errCode14cnt = 0;
        }
        if (enableErrCode14cnt) {
            if (errCode14cnt == agora_pushwatch_sendsize0) mediaLogsValOfPush.errcode = 14;
        }
    }

    /**
     * Makes the start logs run once per session; the stop methods clear it.
     */
    volatile private boolean startAlreadySend = false;
    volatile private long mLocalBusinessType = 0;

    /**
     * Once per session: start time, sizes and business type are logged, and joinDuration, which
     * held a start timestamp, becomes the time taken to get here.
     */
    @Override
    protected void pushStart_v3() {
        mediaLogsReporters.mediaLogs("pushStart_v3", "[" + MediaLogsTools.makeLogItem(new Object[]{hashCode(), startAlreadySend}) + "]");
        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.videoWidth = getVideoWidth();
        mediaLogsValOfPush.videoHeight = getVideoHight();
        mediaLogsValOfPush.cdnVideoWidth = getMergeCanvasWidth();//CDN宽高
        mediaLogsValOfPush.cdnVideoHeight = getMergeCanvasHight();//CDN宽高
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        mediaLogsValOfPush.joinDuration = System.currentTimeMillis() - mediaLogsValOfPush.joinDuration;
        super.pushStart_v3();
    }

    /**
     * Clears the once-flag first; the duration is computed only if the room was entered.
     */
    @Override
    protected void pushStop_v3() {
        startAlreadySend = false;
        mediaLogsReporters.mediaLogs("pushStop_v3", "[" + MediaLogsTools.makeLogItem(new Object[]{hashCode()}) + "]");
        if (mediaLogsValOfPush.onEnterRoomSucced) {
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        }
        super.pushStop_v3();
    }

    /**
     * Fills the push report from the getters: captured samples, estimated encode sizes, sent
     * bytes, rates, sizes, receive totals, per-member details and mute states.
     */
    protected void pushWatch_v3() {
        //上报声音采集、编码数据、发送数据
        mediaLogsValOfPush.aCaptureSize = getAudioFrameCapture();
        mediaLogsValOfPush.aEncodeSize = getAudioEncoderSize();
        mediaLogsValOfPush.vEncodeSize = getVideoEncoderSize();
        mediaLogsValOfPush.sendsize = getWriteByte();

        mediaLogsValOfPush.conferenceType = getIsHost();

        mediaLogsValOfPush.audioBitrate = getAudioBitRate();
        mediaLogsValOfPush.videoBitrate = getVideoBitRate();
        mediaLogsValOfPush.videoFramerate = getVideoFrameRate();

        mediaLogsValOfPush.videoWidth = getVideoWidth();
        mediaLogsValOfPush.videoHeight = getVideoHight();

        mediaLogsValOfPush.receiveSize = getReceiveSize();
        mediaLogsValOfPush.vReceiveSize = getVReceiveSize();
        mediaLogsValOfPush.aReceiveSize = getAReceiveSize();
        //多个人参与的音视频统计数据
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsValOfPush.capWidth = getParameters().targetWidth;
        mediaLogsValOfPush.capHeight = getParameters().targetHeight;
        mediaLogsValOfPush.videoMute = isVideoMute();
        mediaLogsValOfPush.audioMute = mMuteLocalAudio ? 1 : 0;
        mediaLogsValOfPush.gopDuration = 1000;// ms
        mediaLogsValOfPush.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
        mediaLogsReporters.pushWatch_v3();
    }

    /**
     * Same once-per-session rule as pushStart_v3, and audioRenderTime also becomes an elapsed
     * time.
     */
    @Override
    protected void pullStart_v3() {
        mediaLogsReporters.mediaLogs("pullStart_v3", "[" + MediaLogsTools.makeLogItem(new Object[]{hashCode(), startAlreadySend}) + "]");
        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        mediaLogsValOfPush.joinDuration = System.currentTimeMillis() - mediaLogsValOfPush.joinDuration;
        mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis() - mediaLogsValOfPush.audioRenderTime;
        super.pullStart_v3();
    }

    @Override
    protected void pullStop_v3() {
        startAlreadySend = false;
        mediaLogsReporters.mediaLogs("pullStop_v3", "[" + MediaLogsTools.makeLogItem(new Object[]{hashCode()}) + "]");
        if (mediaLogsValOfPush.onEnterRoomSucced) {
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        }
        super.pullStop_v3();
    }

    protected void pullWatch_v3() {
        //多个人参与的音视频统计数据
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsReporters.pullWatch_v3();
    }


    /**
     * 1 is logged as "down", any other value as "up".
     */
    private void logPushLevelChange(int nResult, int oldBitrate, int newBitrate, int newFramerate) {
        String levelChange = null;
        if (nResult == 1) {
            levelChange = "down";
        } else {
            levelChange = "up";
        }

        int nWidth = getParameters().encodeWidth;
        int nHeight = getParameters().encodeHeight;
        // Scaled by 1000, so 800 becomes 800000, while newBitrate and oldBitrate are passed as given.
        int videoBitrate = getVideoBitRate() * 1000;

        DebugLog.pf("agora_minkbs", "logPushLevelChange " + oldBitrate + " -> " + newBitrate);

        mediaLogsReporters.pushLevelChange(0, 0, 0, 0, levelChange,
                nWidth, nHeight, newBitrate, videoBitrate, oldBitrate, newFramerate);
    }

    public int getTransferType() {
        return 2;
    }

    public int setMomoParms(int keys, String val) {
        return 0;
    }

    public boolean isCameraCodec() {
        return mIsAttachedMode;
    }

    //以约15fps持续写入伪造的YUV帧
    private class SoftFakeFrameThread extends Thread {
        /**
         * Set by quit; the loop checks it once per frame, so quit waits about one frame interval
         * in join.
         */
        private volatile boolean shouldQuit = false;

        public SoftFakeFrameThread(String name) {
            super(name);
        }

        /**
         * Joins the thread; if the caller is interrupted while waiting, the fake thread is
         * interrupted instead.
         */
        public void quit() {
            shouldQuit = true;
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE", "SoftCodecThread quit");
            try {
                join();
            } catch (InterruptedException e) {
                interrupt();
            }
        }

        @Override
        public void run() {
            // Sleeps 1000 / 15 = 66 ms in integer math, about 15 frames a second. An interrupt
            // during sleep is printed and clears the flag, so then only shouldQuit ends the loop.
            while (!Thread.interrupted()) {
                if (shouldQuit) {
                    break;
                }
                //1s 15 帧伪数据
                try {
                    Thread.sleep(1000 / 15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (H264FakePacket.fakeYUVFrame == null || H264FakePacket.fakeYUVFrame.length != mParameters.encodeWidth * mParameters.encodeHeight * 3 / 2) {
                    // The frame is sized as YUV 4:2:0, width * height * 3 / 2. For example,
                    // 640x360 gives 345600 bytes. It is kept in a shared static and allocated
                    // again when the encode size changes.
                    H264FakePacket.fakeYUVFrame = new byte[mParameters.encodeWidth * mParameters.encodeHeight * 3 / 2];
                }
                // The frame stays zero-filled; writeFakeFrame hands it to writeSoftEncodeData,
                // which pushes it because simulators use the buffer path.
                writeFakeFrame(ByteBuffer.wrap(H264FakePacket.fakeYUVFrame));
            }
        }
    }


    //通知环绕声音乐状态监听
    protected void setSurroundMusicStatus(Object o, int what, int extra) {
        // Callers pass 1 when mixing starts, 2 when state 713 ends it and -1 on warning 701;
        // without a wrapper or listener nothing happens.
        if (mMixAudioWrap == null) {
            return;
        }
        AudioInput.OnSurroundMusicStatusListener onSurroundMusicStatusListener = ((ExtAudioWrapper) mMixAudioWrap).getOnSurroundMusicStatusListener();
        if (onSurroundMusicStatusListener != null) {
            onSurroundMusicStatusListener.OnSurroundMusicStatus(o, what, extra);
        }

    }

    /**
     * Registers the observer only if no other mode did; isMixed stays false, so stopMix_KTV knows
     * to drop it again.
     */
    public void startMix_KTV() {
        mMixingKTV = true;
        if (!isMixed) {
            mRtcEngine.registerAudioFrameObserver(null);
            mRtcEngine.registerAudioFrameObserver(AgoraPushFilter.this);// KTV模式，混音数据在回调中
        }
    }

    /**
     * Drops the observer only if KTV registered it, that is while isMixed is false.
     */
    public void stopMix_KTV() {
        if (!isMixed) {
            mRtcEngine.registerAudioFrameObserver(null);
        }
        mMixingKTV = false;
    }

    /**
     * Gain is scaled to percent, so 0.5 gives 50, and publish is inverted for the last argument;
     * the engine takes pan before gain. It returns true whether or not an engine exists.
     */
    public boolean playEffect(int soundId, String filePath,
                              int loopCount, double pitch, double gain, boolean publish, double pan) {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).playEffect(soundId, filePath, loopCount, pitch, pan, gain * 100, !publish);
        }
        return true;
    }

    public void stopEffect(int soundId) {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).stopEffect(soundId);
        }
    }

    public void resumeEffect(int soundId) {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).resumeEffect(soundId);
        }
    }

    public void pauseEffect(int soundId) {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).pauseEffect(soundId);
        }
    }

    public void resumeAllEffects() {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).resumeAllEffects();
        }
    }

    public void pauseAllEffects() {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).pauseAllEffects();
        }
    }

    public void stopAllEffects() {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).stopAllEffects();
        }
    }

    public void setVolumeOfEffects(int soundId, double gain) {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).setVolumeOfEffect(soundId, gain * 100);
        }
    }

    public void setEffectsVolume(double gain) {
        if (mRtcEngine != null) {
            ((RtcEngineImpl) mRtcEngine).setEffectsVolume(gain * 100);
        }
    }

    /**
     * Engine volume in percent back to a gain: 50 gives 0.5.
     */
    public double getEffectsVolume() {
        if (mRtcEngine != null) {
            return ((RtcEngineImpl) mRtcEngine).getEffectsVolume() / 100.;
        }
        return 0.0D;
    }

    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler seiHandler) {
        mReceiveSeiHandler = seiHandler;
    }

    public void addMRtcPusherHandler(MRtcPusherHandler handler) {
        this.mRtcPusherHandler = handler;
    }

    public void enableAudioStereo(boolean enableStero) {
        this.enableSterero = enableStero;
    }

    /**
     * The first decoded video of a known member is logged and posted as 8198 once, since
     * audio-only joins already marked it. The handler hears about each decode, and the view setup
     * is put at the front of the main thread's queue.
     */
    public void notifyRemoteVideoDecoding(final int uid, final int elapsed) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onFirstRemoteVideoDecoded:" + "uid" + uid + "width" + width + "height" + height + "elapsed" + elapsed);
        if (getContext() == null) return;
        MemberInfomations mm = memberInfoMap.get((long) uid);
        if (mm != null && !mm.isAlreadyGetFirstVideoData()) {
            DebugLog.d("testuser", "agora get first idr");

            mm.setFirstVideoData(true);
            if (mediaLogsValOfPush.clientRole == 1) {
                mediaLogsReporters.confRenderStart(true, mm.getUserRole(), uid);
            }
            mPostEvent.postEventFromNative(8198, uid, 0, this);
        }
        if (mRtcHandler != null) {
            mRtcHandler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
        //保证UI线程更新
        mUIHandler.postAtFrontOfQueue(new Runnable() {

            @Override
            @RequiresApi(api = 15)
            public void run() {
                // Plain mode: the engine renders into a new SurfaceView with render mode 1, shown
                // through the plain listener unless audio-only or ignore-SEI; this mode makes a
                // new view on each call.
                if (!mIsAttachedMode && mVideoTextureListener == null) {
                    SurfaceView surfaceV = RtcEngine.CreateRendererView(getContext());
                    if(mRtcEngine != null) {
                        mRtcEngine.setupRemoteVideo(new VideoCanvas(surfaceV, 1, uid));
                    }
                    if (mVideoChannelListener != null && !isAudioOnly && !mIsAgnoreSET) {
                        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "----onVideoChannelAdded: userID=" + uid);
                        mVideoChannelListener.onVideoChannelAdded(uid, surfaceV, width, height);
                    }
                } else if (!mViewMap.containsKey(uid)) {
                    mViewMap.put(uid, uid);
                    if (mVideoTextureListener != null) {
                        // The texture listener supplies a SurfaceTexture, which is sized to the
                        // stream and handed to CongressUtil as a Surface for that uid.
                        mVideoTextureListener.onVideoChannelAdded(uid, new VideoTextureListener.SurfaceTextureReadyListener() {
                            @Override
                            public void onTextureReady(SurfaceTexture surfaceTexture) {
                                surfaceTexture.setDefaultBufferSize(width, height);
                                mCongressUtil.setVideoSurface(uid, new Surface(surfaceTexture));
                            }
                        }, width, height);
                    } else {
                        // Without a texture listener a TextureInput bound to the uid and
                        // CongressUtil goes to the Ex listener, unless audio-only or ignore-SEI.
                        TextureInput extTextureInput = new TextureInput(uid, width, height, mCongressUtil);
                        if (mVideoChannelListenerEx != null && !isAudioOnly && !mIsAgnoreSET) {
                            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", getClass().getSimpleName() + "----onVideoChannelAddedExt: userID=" + uid);
                            mVideoChannelListenerEx.onVideoChannelAdded(uid, extTextureInput, width, height);
                        }
                    }
                }
            }
        });
    }
}
