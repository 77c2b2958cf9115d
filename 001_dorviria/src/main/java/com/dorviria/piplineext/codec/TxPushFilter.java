/*
 * Connects the media pipeline to a real-time room SDK reached through OneSecWrapper. startRecord
 * creates the engine, registers this object as room listener and audio delegate, and joins the
 * room; stopRecord reports, tears the engine down and clears member state. Rendered textures leave
 * through rendFrameBufferToCodec. Microphone frames are mixed with accompaniment and queued remote
 * playback before they reach the pipeline's audio callback, while SDK callbacks update member
 * maps, statistics fields and the registered MRtc handlers. For hosts, SEI JSON given to the
 * setSei methods becomes the cloud mix layout, and the mJoinChannalObj lock is shared by engine
 * setup, release, texture sending and the SEI setters. Role, audio-only mode, channel key and
 * speaker choice are read when startRecord runs, so they are set before it.
 */
package com.dorviria.piplineext.codec;

import android.content.Context;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.BatteryMetrics;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediabase.AudioResampleUtils;
import com.immomo.mediacore.audio.AudioVolumeWeight;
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
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.mediacore.sink.CongressUtil;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MediaStatisticModel;
import com.immomo.medialog.MemAndCpuStatistics;
import com.immomo.medialog.MemberInfomations;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.IReconnectFilter;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.H264FakePacket;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.tencent.OneSec;
import com.dorviria.piplineext.tencent.OneSecListener;
import com.dorviria.piplineext.tencent.OneSecWrapper;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;
import com.tencent.adapter.TXIAudioVolumeInfo;
import com.tencent.adapter.TXILiveRoomAudioDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.iliveroom.TXILiveRoomVideoRenderDelegate;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class TxPushFilter extends MediaBaseCodecFilter implements OneSecListener, IAudioCodecInput, IReconnectFilter,IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {
    private final String LOG_TAG = "Pipeline_Normal_pip->PIPLINE->TX";
    private final String TAG = "TxPushFilter";

    private static final String CLASS_LABEL = "Pipeline_Normal_pip->PIPLINE->TX";
    //variable
    //base
    private EGLContext mEGLContext;
    /**
     * Cleared by release and stopRecord; getVideoFreezeCount reads it to choose between the local
     * and the remote freeze count.
     */
    private volatile boolean mStartPush = false;
    private boolean mHighAudioQuality = false;
    /**
     * Set by enableDualStreamMode and passed to enableEncSmallVideoStream when a non-audience
     * joins, together with the Extern encode size, codec rate and bitrate, so a change applies at
     * the next joinChannel.
     */
    private boolean mEnableExternStreamMode = false;
    /**
     * Applied through enableVideo inside startRecord's setup block. setAudioOnly(true) clears it
     * and nothing in this class sets it back to true, so audio-only stays in force for later
     * startRecord calls on this instance.
     */
    private boolean mEnableVideo = true;
    private String mJsonForPos = null;//json字符串，用于同步摄像头布局位置

    private MomoSurfaceRender momoSurfaceRender;
    /**
     * Created fresh by each startRecord and dropped by stopRecord. onPlaybackAudioFrame fills it
     * with 2048-byte remote frames and onRecordAudioFrame drains them for the mix; playback frames
     * that arrive while it is null are ignored.
     */
    private AudioQueueThread mAudioQueue;
    private long mVideoEncodeSize = 0;
    private long mAudioEncodeSize = 0;

    //会议成员
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<>();
    /**
     * Per-member role and first-video flag, keyed by member id. Filled in onMemberIn, read by
     * onHasVideo, onMemberOut and the 4105 statistic, and cleared in stopRecord.
     */
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<>();
    /**
     * SurfaceView created for each remote member in onMemberIn and given to startRemoteRender;
     * onHasVideo hands the same view to the channel listener once video arrives.
     */
    private PipelineConcurrentHashMap<Long, SurfaceView> memberSurfaceMap = new PipelineConcurrentHashMap<>();
    private TXILiveRoomAudioDelegateAdapter mAudioDelegateAdapter = null;

    //变量
    private int mLocalVideoFreezeCount = 0;
    private int mRemoteVideoFreezeCount = 0;
    /**
     * startRecord returns at once while this is 1 and sets it to 1 only after engine setup has
     * finished. stopRecord resets it, so a second startRecord without a stopRecord in between does
     * nothing.
     */
    private volatile int mPlayStatus = 0;// 0 停止 1播放
    /**
     * Set while startRecordWithNotJoinRoom runs startRecord, which then enters no room.
     */
    private boolean mNotJoinRoom = false;
    //角色
    public static final int CLIENT_ROLE_BROADCASTER = 1;// 主播
    public static final int CLIENT_ROLE_AUDIENCE = 2;/// 观众
    // QCloud 相关
    private String mAppId = null;
    // Tencent SDK app id placeholder
    private long mSDKAppID = 0L;
    //Video
    private VideoChannelListener mVideoChannelListener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;
    private VideoTextureListener mVideoTextureListener = null;
    //接收Audio数据
    private IAudioCodecInput.AudioFrameAvailabelCallback mAudioCallback;
    /**
     * Gate for the pipeline audio path: onRecordAudioFrame hands frames to mAudioCallback only
     * after startAudioRecord has set this, and getIsStart reports it.
     */
    private boolean mAudioRecordStart = false;
    /**
     * onRoomEntered, stopRecord, onWarning and the publishing checks call postEventFromNative on
     * it without a null check, so the constructor argument must be non-null for those paths.
     */
    private MomoEventHandler.IMomoPostEvent mPostEvent;
    /**
     * PK state: connectOtherRoom sets the mode, room name and user id and disconnectOtherRoom
     * resets them. onRoomEntered uses them to connect after entry, and setJsonForPostion gives
     * guest tiles mPKRoomName as their room id while the mode is on.
     */
    private boolean mIsPKMode = false;
    private String mPKRoomName = "";
    private long mPKUserId = 0;

    private float mMasterAudioLevel = 1.f;
    private float mMicVolume = 1.f; // the unscaled level the SDK gets
    /**
     * Already scaled by 0.8 in setSlaveAudioLevel; every record frame pushes it into the
     * ExtAudioWrapper before mixing.
     */
    private float mSlaveAudioLevel = 1.f;

    /**
     * Target rate for the playback resampler in onPlaybackAudioFrame. The vocal PCM callback in
     * onRecordAudioFrame is passed a fixed 44100 instead of this value.
     */
    public int mSampleRate = 44100; // hz

    private int frames = 0;
    /**
     * Counts record callbacks; every 200th one logs the frame size, and getAudioFrameCapture
     * multiplies the count by 1024.
     */
    private int mPcmNumsk = 0;
    /**
     * fps, renderUse and codecUse are copied from onFpsInfoChange; renderUse and codecUse back
     * getRenderToDisplayCost and getRenderToCodecSurfaceCost.
     */
    private int fps = 0;
    private int renderUse = 0;
    private int codecUse = 0;

    //=======================
    private LinkMicParameters mParameters;
    /**
     * Stays 2 unless setAudioProfile is given a value from 1 to 3; joinChannel passes it as the
     * last argument of enterSdkRoom.
     */
    private int mAudioProfile = 2; //音频配置信息

    // TX 相关
    protected int mRoomType = -1;   ///房间类型

    /**
     * joinChannel enters a room only while this is non-null, and its bytes go to enterSdkRoom, so
     * it is set through setChannelkey before startRecord or JoinRoom.
     */
    private String mChannelKey = null;  /// TXkey

    /**
     * Chooses the enterSdkRoom role code (2 for audience, 1 otherwise), whether sendMessageEx
     * sends anything, and the playback channel count. startRecord and changeRole copy it into the
     * log role that decides between push and pull reporting.
     */
    private int mClientRole = CLIENT_ROLE_BROADCASTER;
    private int mUseRole = 0;

    /**
     * Lock held by startRecord's engine setup, release, JoinRoom, the texture send in
     * rendFrameBufferToCodec, clearSei and the SEI setters.
     */
    private Object mJoinChannalObj = new Object();

    private MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    /**
     * Written by both setAttachedMode and ignoreWriterSEI. While true it zeroes the reported video
     * size, lets the first sent frame report publishing, marks members audio-only, and makes
     * getSeiAddTs strip the conf key.
     */
    private boolean mIsAgnoreSET = false; //是否不写状态信息SEI

    private boolean isAudioOnly = false;
    private boolean mHavaPublish = false;

    /**
     * Raw map consulted only in onMemberOut, where a known id or the local uid triggers the
     * removal call on the Ex or the texture listener.
     */
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    //音乐相关
    private volatile boolean mIsStartMusic = false;
    /**
     * Latest SEI from the setSei methods. setJsonForPostion does nothing while it is empty and
     * uses it as the mix extra info, and the host's timer resends it each second.
     */
    private String mSei;
    /**
     * Merge SEI; while non-empty, the setSei methods build the layout from it instead of mSei.
     * clearSei empties it.
     */
    private String mMergeSei;
    private CongressUtil mCongressUtil = null;
    /**
     * Read only in onRoomEntered: a non-zero mode combined with audio-only or SEI-ignoring lets
     * room entry report publishing without waiting for frames.
     */
    private int mRoomMode = 0;
    private int mLifeCycle = 2;

    /**
     * Mixer bitrate in kbit/s, updated by setVideoMixerBitrate and passed to configPublisher from
     * joinChannel.
     */
    private int mVideoMixerBitratekbps = 750;
    //agora log
    private boolean mEnableAgoraLog = false;
    private String mPathLog = null;
    /**
     * Number of textures passed through rendFrameBufferToCodec; 30 and 120 are its publishing
     * thresholds, and pushWatch_v3 reports it as vEncodeCount.
     */
    private long mLocalCaptureCount = 0;
    Runnable mPauseMonitorR = null; //暂停后的超时监控
    Runnable mDestroyMonitorR = null;

    // Tx回调
    private MRtcAudioHandler mRtcAudioHandler;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcEventHandler mRtcHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander; ///token 有效期
    private MRtcStatsUpdataHandle mRtcStatsUpdataHandle;
    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;
    private MRtcQualityHandler mRtcQualityHandler;
    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler; /// 角色切换
    private MRtcExitRoomHandler mRtcExitRoomHandler;
    //MRTC 数据
    private MRtcStats mMRtcStats = new MRtcStats(); // MomoRtc 数据
    /**
     * Totals from the previous onStatus call; onStatus subtracts them to turn the SDK's running
     * totals into per-report deltas.
     */
    private MRtcStats mPreRtcStats = new MRtcStats();  //MomoRtc 前一个数据
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();

    //process
    public VideoChannelListener mVideoChannellistener = null;

    /**
     * Exists only when startRecord saw isRunSimulators with local video on and audio-only off;
     * stopRecord quits and joins it.
     */
    private SoftFakeFrameThread mFakeFrameThread;
    private boolean mIsAttachedMode = false;//ext 相机模式
    private boolean mIsStreamReplace = false;

    private boolean mDefaultAudioRoutetoSpeakerphone = true;
    /**
     * Remembered so startRecord can apply it after creating the engine; setAudioMode gets 0 for
     * speaker and 1 otherwise.
     */
    private boolean mSpeakerphoneEnable = true;
    /**
     * Silences only the copy fed to the vocal callback and the pipeline mixes; see
     * onRecordAudioFrame.
     */
    private boolean mMuteSingerAudio = false;
    private pcmDataAvailableCallback mRecordPcmDataCallback ;// 获取人声数据
    /**
     * Host tile of the cloud mix, created only in the host branch of onRoomEntered.
     * setJsonForPostion resizes it and returns early while it is null.
     */
    TXILiveRoomDefine.TXILiveRoomMixUser mMixHost = null;

    //数据信息
    private int mVideoBitrate = 0;
    private int mAudioBitrate = 0;
    private int mVideoCacheDuration = 0;
    private int mAudioCacheDuration = 0;
    private int mAudioUpCacheFrames = 0;
    /**
     * Sum of the local entry's video and audio totals from the latest onStatus; returned by
     * getWriteByte and getTxbytes.
     */
    private long mTxbytes = 0;
    /**
     * Grows on each onStatus by every remote entry's reported totals; mReceiveSize is assigned the
     * same value.
     */
    private long mRxbytes = 0;
    private long mReceiveSize = 0;
    private long mReceiveVideoSize = 0;
    private long mReceiveAudioSize = 0;

    private MRtcRealLayoutNotifyHander mRealLayoutNotifyHander = null;
    /**
     * Built on the first playback frame whose rate or channel count differs from the target, then
     * reused. Its input and output formats stay as configured for that first frame, and stopRecord
     * does not reset it.
     */
    private AudioResampleUtils mAudioResample = null;

    /**
     * Host-only repeater created in onRoomEntered and cancelled and nulled in stopRecord.
     */
    Timer mUdpSeiTimer = null;

    /**
     * Sizes recorded at the end of each setJsonForPostion call that gets past all its early
     * returns.
     */
    private int mLastCanvaWidth = 0;
    private int mLastCanvaHeight = 0;
    private int mLastVideoWidth = 0;
    private int mLastVideoHeight = 0;
    //当前推流流地址
    private String mRtmpUrl = "";
    private RtcEventHandlerAdapter mRtcHandlerAdapter;
    private MMRtcAudioMixingStatusHandle mAudioMixingStatusHandler;

    public void setDefaultAudioRoutetoSpeakerphone(boolean speaker) {
        mDefaultAudioRoutetoSpeakerphone = speaker;
    }

    public void setReconnectTimeoutSeconds(int seconds) {
        // nothing to do
    }

    /**
     * Attached mode also turns on SEI ignoring until ignoreWriterSEI changes it.
     * Attached mode also turns off SEI writing. ignoreWriterSEI can change that flag again on its
     * own.
     */
    public void setAttachedMode(boolean attach) {
        if (attach) {
            // 双路推流的情况
            PipelineLog.getInstance().e(LOG_TAG, "set double push");
        }
        mIsAttachedMode = attach;
        mIsAgnoreSET = attach;
    }

    public void setStreamReplaceMode(boolean replace) {
        if (replace) {
            PipelineLog.getInstance().e(LOG_TAG, "set Stream ReplaceMode");
        }
        mIsStreamReplace = replace;
    }

    /**
     * Main-looper handler used to post the NotifyError and layout callbacks and to run the pause
     * timeout.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private boolean mMuteLocalVideo = false;
    private boolean mMuteLocalAudio = false;
    private MRtcPusherHandler mRtcPusherHandler;

    /**
     * Read when the playback resampler is first built, so it is set before playback frames arrive;
     * a later change does not reconfigure an existing resampler.
     */
    public void setAudioSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setVideoChannellistener(VideoChannelListener videoChannellistener) {
        mVideoChannelListener = videoChannellistener;
    }

    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener) {
        mVideoTextureListener = videoTexturelistener;
    }

    public void setVideoChannellistenerEx(VideoChannelListenerEx videoChannellistener) {
        mVideoChannelListenerEx = videoChannellistener;
    }

    public int getLocalVideoFreezeCount() {
        return mLocalVideoFreezeCount;
    }

    public int getRemoteVideoFreezeCount() {
        return mRemoteVideoFreezeCount;
    }

    public String getJsonForPos() {
        return mJsonForPos;
    }

    public void setNsStatus(boolean enable, int nsmode) {
        // nothing to do
    }

    /**
     * A non-numeric app id is only printed, and mSDKAppID stays 0.
     * A non-numeric appId is logged and the default SDK app id is kept. This constructor leaves
     * mCongressUtil null.
     */
    public TxPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent momoPostEvent, MRRecordParameters parameters, String appId) {
        super(context);
        mAppId = appId;
        try {
            // Parsed once here; startRecord passes it to the wrapper's init and joinChannel passes
            // it to enterSdkRoom.
            mSDKAppID = Long.parseLong(mAppId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // init casts parameters to LinkMicParameters, so another parameter type throws
        // ClassCastException before mrCoreParameters is assigned.
        init(surfaceRender, momoPostEvent, parameters);
        mrCoreParameters = parameters;
    }

    /**
     * Without an app id, mSDKAppID keeps its default of 0 for init and enterSdkRoom.
     */
    public TxPushFilter(Context context, MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent momoPostEvent, MRRecordParameters parameters) {
        super(context);
        mCongressUtil = new CongressUtil();
        init(surfaceRender, momoPostEvent, parameters);
        mrCoreParameters = parameters;
    }

    /**
     * Shared setup for both constructors: caches the render, parameters and event sink, tags the
     * push log with codec type 259 (read back by key 4115) and a UUID taken from hashCode, and
     * initializes CPU and memory statistics with the context.
     */
    private void init(MomoSurfaceRender surfaceRender, MomoEventHandler.IMomoPostEvent momoPostEvent, MRRecordParameters parameters) {
        momoSurfaceRender = surfaceRender;
        mParameters = (LinkMicParameters) parameters;
        mPostEvent = momoPostEvent;
        mediaLogsValOfPush.codecFilterType = 259L;
        mediaLogsValOfPush.UUID = String.valueOf(hashCode());
        mediaLogsValOfPush.isDynamicChannelKey = 1;
        MemAndCpuStatistics.getInstance().init(getContext());
        DebugLog.pf(TAG, "2");
    }

    /**
     * Takes effect at once only if an engine exists; otherwise startRecord calls this again after
     * creating the engine while logging is enabled.
     */
    public void enableConfLog(boolean enable, String fileName) {
        mEnableAgoraLog = enable;
        mPathLog = fileName;
        DebugLog.pf(TAG, "" + enable + "/" + fileName);
        if (mEnableAgoraLog) {
            if (null != OneSecWrapper.instance().getOneSec()) {
                OneSecWrapper.instance().getOneSec().setLogPath(mPathLog);
            }
        }
    }

    public void enableMulPusherInRoom(boolean enable) {
        DebugLog.pf(TAG, "" + enable);
        if (enable) {
            mLifeCycle = 1;
        } else {
            mLifeCycle = 2;
        }
    }

    /**
     * true also turns video off. false does not turn it back on.
     * true also disables video. false does not turn video back on.
     */
    public void setAudioOnly(boolean audioOnly) {
        DebugLog.pf(TAG, "" + audioOnly);
        isAudioOnly = audioOnly;
        if (isAudioOnly) {
            mEnableVideo = false;
        }
    }

    public void enableCommMode(boolean enable) {
        DebugLog.pf(TAG, "" + enable);
    }

    @Override
    public MomoCodec.MomoCodecState getPlayState() {
        return state;
    }

    public boolean getCodecSupport() {
        return true;
    }

    public void addMRtcChannelHandler(MRtcChannelHandler handler) {
        mRtcChannelHandler = handler;
    }

    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hander) {
        mRtcTokenWillExpireHander = hander;
    }

    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle handler) {
        mRtcStatsUpdataHandle = handler;
    }

    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle handler) {
        mRtcLRemoteStatsUpdataHandle = handler;
    }

    public void addMRtcConnectHandler(MRtcConnectHandler handler) {
        mMRtcConnectHandler = handler;
    }

    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler) {
        mMRtcClientRoleChangedHandler = handler;
    }

    public void addMRtcPusherHandler(MRtcPusherHandler handler) {
        mRtcPusherHandler = handler;
    }

    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander handler) {
    }

    public void addMRtcMixingStatusHandle(MMRtcAudioMixingStatusHandle handler) {
        mAudioMixingStatusHandler = handler;
    }

    public void addMRtcQualityHandler(MRtcQualityHandler handler) {
        mRtcQualityHandler = handler;
    }

    public void addMRtcAudioHandler(MRtcAudioHandler handler) {
        mRtcAudioHandler = handler;
    }

    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx handler) {
        mRtcAudioHandlerEx = handler;
    }

    public void addEventHandler(MRtcEventHandler handler) {
        mRtcHandler = handler;
    }

    public void setAudioHighQualityParameters(boolean HighQuality) {
        mHighAudioQuality = HighQuality;
    }

    /**
     * Forwards conference JSON to the engine when one exists; without an engine the data is
     * dropped.
     */
    public void sendConferenceDate(String Json) {
        if (null != OneSecWrapper.instance().getOneSec())
            OneSecWrapper.instance().getOneSec().sendConferenceDate(Json);
    }

    /**
     * Sent through the engine with no role check, unlike sendMessageEx, which sends only for
     * broadcasters.
     */
    public void sendCommenMessage(String Json) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().sendMessageEx(Json);
        }
    }

    /**
     * Used by the host's one-second SEI timer and the two-argument setSei. Audiences send nothing,
     * and without an engine the call is dropped.
     */
    public void sendMessageEx(String sei) {
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            if (null != OneSecWrapper.instance().getOneSec()) {
                OneSecWrapper.instance().getOneSec().sendMessageEx(sei);
            }
        }
    }

    /**
     * The SDK's long user id is narrowed to int for the channel handler, and 0 fills its last
     * argument.
     */
    @Override
    public void onStreamMessageError(String roomName, long userId, int streamId,
                                     int errCode, int missed) {
        DebugLog.pf(TAG, "");
        if (null != mRtcChannelHandler) {
            mRtcChannelHandler.onStreamMessageError((int) userId, streamId, errCode, missed, 0);
        }
    }

    @Override
    public void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] data) {
        DebugLog.pf(TAG, "");
        if (null != mRtcChannelHandler) {
            mRtcChannelHandler.onStreamMessage((int) userId, streamId, data);
        }
    }

    /**
     * Decodes the bytes with the platform default charset and parses them as JSON. A payload with
     * a canvas key goes to the SEI handler; other JSON goes to the channel handler as a stream
     * message whose stream id is the numeric room name. Non-JSON payloads and non-numeric room
     * names are dropped without a log.
     */
    @Override
    public void onRecvMessage(String roomName, long userId, byte[] sei) {
        String seiStr = new String(sei);
        try {
            JSONObject jsonObject = new JSONObject(seiStr);
            if (jsonObject.has("canvas")) {
                if (null != mReceiveSeiHandler) {
                    mReceiveSeiHandler.OnReceiveH264Sei(sei, userId, roomName);
                }
            } else {
                if (null != mRtcChannelHandler) {
                    try {
                        mRtcChannelHandler.onStreamMessage((int) userId, (int) Long.parseLong(roomName), sei);
                    } catch (NumberFormatException n) {

                    }
                }
            }
        } catch (JSONException e) {
        }
        seiStr = null;
    }

    /**
     * Entry result from the SDK. A non-zero error goes only to NotifyError. On success it marks
     * the codec started, measures the join time, sets up the host's mix tile and SEI timer, makes
     * a pending PK connection, re-applies the mic volume, notifies the event handler and event
     * sink, and starts the push report for broadcasters.
     */
    @Override
    public void onRoomEntered(String roomId, int error, String message) {
        DebugLog.pf(TAG, " roomid " + roomId);
        PipelineLog.getInstance().e(LOG_TAG, "onRoomEntered bitrate:" + mParameters.encodeWidth + "<>" + mParameters.encodeHeight + "<>" + mParameters.videoBitrate + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);
        mediaLogsReporters.mediaLogs2("onRoomEntered", roomId, error, message);
        if (0 != error) {
            NotifyError(error);
            return;
        }
        state = MomoCodec.MomoCodecState.START;
        mediaLogsValOfPush.onEnterRoomSucced = true;
        // innerStartTime is reset by startRecord just before joinChannel; for example, a reset at
        // 1000 ms and entry at 1450 ms give a joinDuration of 450 ms.
        mediaLogsValOfPush.joinDuration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        // Only hosts get a mix layout: the list is reset to one full encode-size tile at z-order
        // 1, and later setJsonForPostion calls rebuild the list around this tile.
        if (mParameters.isHost) {
            //主播
            if (null == OneSecWrapper.instance().getOneSec()) {
                return;
            }
            TXILiveRoomDefine.TXILiveRoomTranscodingConfig transcodingConfig = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
            assert transcodingConfig != null;
            // 构造MixUsers混流画面人员结构体
            ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser> mixUsers = OneSecWrapper.instance().getOneSec().getmMixUsers();
            assert mixUsers != null;
            mixUsers.clear();
            TXILiveRoomDefine.TXILiveRoomMixUser mixUser = new TXILiveRoomDefine.TXILiveRoomMixUser();
            mixUser.x = 0;
            mixUser.y = 0;
            mixUser.width = mParameters.encodeWidth;
            mixUser.height = mParameters.encodeHeight;
            mixUser.zOrder = 1;
            mixUser.userId = mParameters.mUid;
            mixUser.roomId = mParameters.mChannel;
            // 记录下主播的布局信息
            mMixHost = mixUser;
            mixUsers.add(mMixHost);

            // 转推参数配置
            transcodingConfig.mixUsers = mixUsers;

            // Created once per session. The task reads mSei on each run, so later setSei calls
            // change what is resent without restarting the timer.
            if (null == mUdpSeiTimer) {
                mUdpSeiTimer = new Timer();
                final TimerTask udpSeiTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(mSei)) {
                            sendMessageEx(mSei);
                        }
                    }
                };
                // First send after 100 ms, then every 1000 ms until stopRecord cancels the timer.
                mUdpSeiTimer.schedule(udpSeiTask, 100, 1000);

            }
        }
        // A connectOtherRoom made before entry only stored its target, so the connection is made
        // here, and any stored SEI is re-applied so the layout reaches the SDK.
        if (mIsPKMode && null != OneSecWrapper.instance().getOneSec()) {
            Log.e(TAG, "=========== onRoomEntered  onRoomEntered: mPKRoomName:" + mPKRoomName + ", mPKUserId:" + mPKUserId);
            OneSecWrapper.instance().getOneSec().connectOtherRoom(mPKRoomName, mPKUserId);
            if (!(mSei == null || mSei.isEmpty())) {
                setSei(mMergeSei, mSei);
            }
        }
        // setMasterAudioLevel may have run before the engine existed, so the stored unscaled level
        // is pushed now.
        if (null != OneSecWrapper.instance().getOneSec()) OneSecWrapper.instance().getOneSec().setMasterAudioLevel(mMicVolume);

        // Audio-only or SEI-ignoring rooms with a non-zero room mode report publishing right away,
        // without waiting for captured video frames.
        // audioonly模式下不等待编码成功就已经回调推流成功事件
        if (isAudioOnly | mIsAgnoreSET) {
            if (mRoomMode != 0) {
                notifyPublished();
            }
        }
        if (null != mRtcHandler) {
            mRtcHandler.onJoinChannelSuccess(roomId, mParameters.mUid, 0);
        }

        // Event 8192 is posted for every successful entry, host or guest.
        mPostEvent.postEventFromNative(8192, 0, 0, this);
        // Audiences start their pull report later, from onEvent code 13011. startAlreadySend keeps
        // the start from being reported twice.
        // 上报
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            pushStart_v3();
        }

        logHasHeadSet();
    }

    /**
     * Forwards the quit to the handler set by addExitRoomHandler; the error code and message are
     * only logged.
     */
    @Override
    public void onRoomQuited(String channel, int error, String message) {
        Log.e(TAG, "onRoomQuited: roomId:" + channel + ", errCode:" + error + ", errMsg" + message);
        if (null != mRtcExitRoomHandler) {
            mRtcExitRoomHandler.onExitRoom();
        }
    }

    /**
     * The role stored for the member comes from the local host flag, not from the member. Members
     * other than mMid get a SurfaceView for remote rendering. In audio-only or ignore-SEI mode
     * they are marked as already having video, so the render-start report does not wait for
     * frames.
     * 成员进房，绑定远端画面到Uid
     */
    @Override
    public void onMemberIn(String channel, long memberId) {
        mediaLogsReporters.mediaLogs2("onMemberIn", channel, memberId);
        PipelineLog.getInstance().e(LOG_TAG, "onMemberIn bitrate:" + mParameters.encodeWidth + "<>" + mParameters.encodeHeight + "<>" + mParameters.videoBitrate + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);
        // getIsHost gives M for a host and S otherwise, so a local host stores role 2 for every
        // member and a local guest stores role 1.
        MemberInfomations mm = new MemberInfomations(memberId, "S".equals(getIsHost()) ? 1 : 2);
        memberInfoMap.put(memberId, mm);
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            mediaLogsReporters.conferenceStart(true, mm.getUserRole(), memberId);
        }
        PipelineLog.getInstance().e(LOG_TAG, this.getClass().getSimpleName() + " onUserJoined:uid:" + memberId + ",elapsed:" + 0);
        // mMid is the id getUserID returns; only other members get a view and a remote render.
        if (mParameters.mMid != memberId) {
            SurfaceView surfaceV = new SurfaceView(getContext());
            if (null != OneSecWrapper.instance().getOneSec())
                OneSecWrapper.instance().getOneSec().startRemoteRender(memberId, surfaceV);
            memberSurfaceMap.put(memberId, surfaceV);
            // Because the member is marked as already having video, onHasVideo will not report
            // render start for it a second time.
            if (isAudioOnly || mIsAgnoreSET) {
                mm.setAudioOnly(true);
                // 纯音频状态无需等待第一个IDR到来
                mm.setFirstVideoData(true);
                // 纯音频连麦 一进房就向后台发送报表
                if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                    mediaLogsReporters.confRenderStart(true, mm.getUserRole(), memberId);
                }
            }
        }
        // A statistics entry is created for every member, mMid included, and onStatus fills these
        // entries by user id.
        memberStatisticsMap.put(memberId, new MemberStatistics(memberId));

        if (null != mRtcHandler) {
            // Member arrivals reuse onJoinChannelSuccess with an empty room id, while the local
            // entry in onRoomEntered passes the real room id and mUid.
            mRtcHandler.onJoinChannelSuccess("", memberId, 0);
        }

        if (null != OneSecWrapper.instance().getOneSec()) {
            // A pass-through render delegate: each remote texture id is returned unchanged.
            OneSecWrapper.instance().getOneSec().setVideoRenderDelegate(memberId, new TXILiveRoomVideoRenderDelegate() {
                public void onRenderStart(javax.microedition.khronos.egl.EGLContext eglContext) {

                }

                public int onPreRenderTextureFrame(int textureId, int width, int height) {
                    return textureId;
                }

                public void onRenderStop() {

                }
            });
        }
    }


    /**
     * 根据key获取对应的整型值
     *
     * @param key  由于这个函数要统计很多东西，所以定义不同的value
     * @param ext 标志是第几个，比方每一行的解码器信息， 第几条解码线程，等等
     * @param obj 扩充
     * @return 返回对应的值
     */
    public long getIntValByOption(int key, int ext, Object obj) {
        // Unknown keys give 0. Key 4122 is a constant 1, and 4125 is 1 only after a successful
        // room entry.
        long value = 0;
        switch (key) {
            case 4112:
                value = mClientRole; //= 1 broadcaster,    =2 audience
                break;
            case 4113:
                value = mediaLogsValOfPush.userid;
                break;
            case 4115:
                value = mediaLogsValOfPush.codecFilterType;
                break;
            case 4118:
                value = mediaLogsValOfPush.gopDuration;
                break;
            case 4122:
                value = 1;
                break;
            case 4123:
                value = mediaLogsValOfPush.businessType;
                break;
            case 4124:
                value = mediaLogsValOfPush.onIsPublishing;
                break;
            case 4125:
                value = mediaLogsValOfPush.onEnterRoomSucced ? 1 : 0;
                break;
            case 4129:
                value = mediaLogsReporters.isInited() ? 1 : 0;
                break;
            case 4135:
                value = mAgnoreMonitor ? 1 : 0;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * 连入对方房间的回调
     *
     * @param errMsg 错误信息
     * @param errCode 错误码
     * @param userId  连入对方房间的人
     */
    @Override
    public void onConnectOtherRoom(long userId, int errCode, String errMsg) {
        Log.e(TAG, "onConnectOtherRoom: userId:" + userId + ", errCode:" + errCode + ", errMsg:" + errMsg);
    }

    /**
     * 断开对方房间的回调
     *
     * @param errMsg 错误信息
     * @param errCode 错误码
     */
    @Override
    public void onDisconnectOtherRoom(int errCode, String errMsg) {
        Log.e(TAG, "onDisconnectOtherRoom, errCode:" + errCode + ", errMsg:" + errMsg);
    }

    private volatile boolean startAlreadySend = false;

    private volatile long mLocalBusinessType = 0;

    @Override
    protected void pushStart_v3() {
        mediaLogsReporters.mediaLogs2("pushStart_v3");
        // onRoomEntered and onEvent 13011 can both start the report; startAlreadySend lets only
        // the first through until pushStop_v3 or pullStop_v3 clears it.
        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        // Resetting innerStartTime here makes the duration computed in pushStop_v3 run from the
        // report start.
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.videoWidth = getVideoWidth();
        mediaLogsValOfPush.videoHeight = getVideoHight();
        mediaLogsValOfPush.cdnVideoWidth = getMergeCanvasWidth();
        mediaLogsValOfPush.cdnVideoHeight = getMergeCanvasHight();
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        super.pushStart_v3();
    }

    @Override
    protected void pushStop_v3() {
        mediaLogsReporters.mediaLogs2("pushStop_v3");
        // Clearing the flag lets the next pushStart_v3 or pullStart_v3 report again.
        startAlreadySend = false;
        // Duration is only recorded for sessions that entered the room.
        // A duration is only reported when the room was actually entered.
        if (mediaLogsValOfPush.onEnterRoomSucced) {
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        }
        super.pushStop_v3();
    }

    /**
     * Periodic push snapshot: refreshes sizes, capture size, frame count, member statistics, the
     * mute flag and the host type, then hands off to the reporter.
     */
    protected void pushWatch_v3() {
        mediaLogsValOfPush.videoWidth = getVideoWidth();
        mediaLogsValOfPush.videoHeight = getVideoHight();
        mediaLogsValOfPush.capWidth = getParameters().targetWidth;
        mediaLogsValOfPush.capHeight = getParameters().targetHeight;
        mediaLogsValOfPush.vEncodeCount = mLocalCaptureCount;
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsValOfPush.videoMute = getVideoMute();
        mediaLogsValOfPush.conferenceType = getIsHost();
        mediaLogsValOfPush.aCaptureSize = getAudioFrameCapture();
        mediaLogsReporters.pushWatch_v3();
    }

    @Override
    protected void pullStart_v3() {
        mediaLogsReporters.mediaLogs2("pullStart_v3");
        // Shares startAlreadySend with pushStart_v3, so only one of push or pull starts per
        // session.
        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        super.pullStart_v3();
    }

    @Override
    protected void pullStop_v3() {
        mediaLogsReporters.mediaLogs2("pullStop_v3");
        startAlreadySend = false;
        if (mediaLogsValOfPush.onEnterRoomSucced) {
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        }
        super.pullStop_v3();
    }

    //这里包括获取一些qos的状态，相当于pullWatch
    protected void pullWatch_v3() {
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsReporters.pullWatch_v3();
    }

    /**
     * Copies the current business type first, then takes the push or the pull snapshot according
     * to the log role that startRecord and changeRole set.
     */
    public void pushOrpullWatch() {
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            pushWatch_v3();
        } else {
            pullWatch_v3();
        }
    }


    /**
     * 获取String 类型的值
     * @param key 由于统计关键信息太多，这里可以通过key来进行不同的操作
     * @param ext 标志是第几个，比方每一行的解码器信息， 第几条解码线程，等等
     * @param obj 扩充
     * @return 字符串
     */
    @Override
    public String getStrValByOption(int key, int ext, Object obj) {
        // Unhandled keys fall through to getSomethingByType, which gives null for keys it does not
        // know either. For 4128 the level is scaled to percent and truncated, so 0.5 gives "50".
        switch (key) {
            case 4114:
                return mediaLogsValOfPush.channelID;
            case 4116:
                return mediaLogsValOfPush.sdkVersion;
            case 4117:
                return MemAndCpuStatistics.getInstance().getCPUandMemStatistics();
            case 4119:
                return MemAndCpuStatistics.getInstance().getCPUandMemStatistics();
            case 4120:
                return BatteryMetrics.getInstance().getBatteryInfo();
            case 4128:
                return (int) (mediaLogsValOfPush.masterAudioLevel * 100) + "";
            default:
                return getSomethingByType(key,ext);
        }
    }

    // 当前码流参数
    private int mOldBitrateParms = 0;

    // 网络错误
    private void postNerworkErrorMessage(int whatDetail) {
        // Posts 12545 with the detail code, moves the codec to WAIT and reports a pusher error.
        mPostEvent.postEventFromNative(12545, whatDetail, 0, this);
        state = MomoCodec.MomoCodecState.WAIT;
        onPusherError(12545, whatDetail);
    }

    private int getVideoMute() {
        // Returns 1 when audio-only or local video is muted, 0 otherwise; used by pushWatch_v3 and
        // key 4107.
        boolean hasVideo = true;
        if (isAudioOnly) {
            hasVideo = false;
        } else {
            if (mMuteLocalVideo) {
                hasVideo = false;
            } else {
                hasVideo = true;
            }
        }
        return (hasVideo ? 0 : 1);
    }

    /**
     * Member departure: drops the member's statistics and surface, reports render and conference
     * stop for broadcasters with the received bytes, and tells the channel listener, the event
     * handler and, for tracked views, the Ex or texture listener.
     */
    @Override
    public void onMemberOut(String channel, long userID) {
        mediaLogsReporters.mediaLogs2("onMemberOut", channel, userID);
        PipelineLog.getInstance().e(LOG_TAG, "onUserOffline:uid:" + userID + ",reason:" + 0);
        // recv holds the member's received bytes, read before the entry is removed so
        // conferenceStop can report them.
        long recv = 0;
        // 清除对应的成员统计
        if (null != memberStatisticsMap && memberStatisticsMap.containsKey(userID)) {
            MemberStatistics av = memberStatisticsMap.get(userID);
            if (null != av) {
                recv = av.receiveSize;
                av = null;

            }
            memberStatisticsMap.remove(userID);
        }
        // Members never seen by onMemberIn have no info entry, so no stop reports are sent for
        // them.
        if (null != memberInfoMap && memberInfoMap.containsKey(userID)) {
            DebugLog.d(TAG, "onMemberExit userid " + userID + " reason " + 0);
            if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                mediaLogsReporters.confRenderStop(true, memberInfoMap.get(userID).getUserRole(), userID, 0);
                mediaLogsReporters.conferenceStop(true, memberInfoMap.get(userID).getUserRole(), recv, 0, userID, 0);
            }

        }
        //清理local
        if (null != memberSurfaceMap && memberSurfaceMap.containsKey(userID)) {
            memberSurfaceMap.remove(userID);
        }
        if (null != mVideoChannelListener) {
            // In attached mode the channel listener is only told about removals in audio-only or
            // ignore-SEI mode.
            // In attached mode the plain channel listener is told only for audio-only or
            // SEI-ignoring sessions. Otherwise the Ex listener below handles removal.
            if (!mIsAttachedMode || isAudioOnly || mIsAgnoreSET) {
                PipelineLog.getInstance().e(LOG_TAG, this.getClass().getSimpleName() + "----onVideoChannelRemove userID=" + userID);
                mVideoChannelListener.onVideoChannelRemove(userID, 0);
            }
        }
        //chat interface
        if (null != mRtcHandler) {
            mRtcHandler.onUserOffline(userID, 0);
        }
        //回调给业务层
        if (null != mViewMap) {
            // The local uid reaches the listener here even without a map entry; it is notified but
            // not removed.
            if (mViewMap.containsKey(userID) || userID == mParameters.mUid) {
                //如果是自己，不清理
                if (userID != mParameters.mUid) {
                    mViewMap.remove(userID);
                }
                if (mIsAttachedMode) {
                    if (null != mVideoChannelListenerEx) {
                        PipelineLog.getInstance().e(LOG_TAG, this.getClass().getSimpleName() + "----onVideoChannelRemoveExt userID=" + userID);
                        mVideoChannelListenerEx.onVideoChannelRemove(userID, 0);
                    }
                } else {
                    if (null != mVideoTextureListener) {
                        mVideoTextureListener.onVideoChannelRemove(userID, 0);
                    }
                }
            }
        }
    }

    /**
     * 某个人是否静音
     *
     * @roomId 房间id
     * @userID 谁的声音
     * @mute 是否静音
     */
    @Override
    public void onRoomAudioMuted(String channel, long memberId, boolean muted) {
        // Statistics keep the mute flag for the member report, and the handler receives the id
        // narrowed to int.
        MemberStatistics av = memberStatisticsMap.get(memberId);
        if (null != av) {
            av.onUserMuteAudio(muted);
        }
        if (null != mRtcHandler) {
            mRtcHandler.onUserMuteAudio((int) memberId, muted);
        }
    }

    @Override
    public void onStartPublishCDNStream(int error, String message) {
        mediaLogsReporters.mediaLogs2("onStartPublishCDNStream", error, message);
        // Only success posts 4104; rendFrameBufferToCodec posts the same event from its own
        // frame-based checks.
        if (error == 0) {
            mPostEvent.postEventFromNative(4104, error, 0, this);
        }
    }

    @Override
    public void onStopPublishCDNStream(int error, String message) {
        Log.e(TAG, "onStopPublishCDNStream: err:" + error + "msg:" + message);
    }

    @Override
    public void onSetMixTranscodingConfig(int errCode, String errMsg) {
        Log.e(TAG, "onSetMixTranscodingConfig: err:" + errCode + "msg:" + errMsg);
    }

    @Override
    public void onClearMixTranscodingConfig(int errCode, String errMsg) {
        Log.e(TAG, "onClearMixTranscodingConfig: err:" + errCode + "msg:" + errMsg);
    }

    @Override
    public void onRoomVideoMuted(String channel, long memberId, boolean muted) {
        MemberStatistics av = memberStatisticsMap.get(memberId);
        if (null != av) {
            av.onUserMuteVideo(muted);
        }
        if (null != mRtcHandler) {
            mRtcHandler.onUserMuteVideo((int)memberId, muted);
        }
    }

    /**
     * The width and height passed on are inherited filter fields, not the member's stream size,
     * which this callback does not carry.
     */
    @Override
    public void onHasVideo(String channel, long memberId, int streamType) {
        DebugLog.pf(TAG, "");
        if (null == getContext()) {
            return;
        }
        MemberInfomations mm = memberInfoMap.get(memberId);
        //已经有数据来了
        if (null != mm) {
            // Render start is reported once per member; the flag set here, or by onMemberIn in
            // audio-only sessions, stops repeats.
            if (!mm.isAlreadyGetFirstVideoData()) {
                DebugLog.d(TAG, "txlive get first idr");
                mm.setFirstVideoData(true);
                if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                    mediaLogsReporters.confRenderStart(true, mm.getUserRole(), memberId);
                }
            }
        }
        // MRtc回调
        if (null != mRtcHandler) {
            mRtcHandler.onFirstRemoteVideoDecoded(memberId, width, height, 0);
        }
        // A view exists only for members other than mMid that came through onMemberIn, so mMid is
        // not added as a channel.
        if (null != memberSurfaceMap && null != mVideoChannelListener) {
            SurfaceView surfaceV = memberSurfaceMap.get(memberId);
            if (null != surfaceV) {
                mVideoChannelListener.onVideoChannelAdded((int) memberId, surfaceV, width, height);
            }
        }
    }

    @Override
    public void onNoVideo(String channel, long memberId, int streamType) {
        DebugLog.pf(TAG, "");
    }

    @Override
    public void onStartPlay(String channel, long memberId, int streamType) {
        DebugLog.pf(TAG, "");
    }

    /**
     * The entry for the local uid fills the send statistics. Every other entry is treated as a
     * remote member.
     * Per-user status. The entry for the local uid drives the send statistics; every other entry
     * adds to receive totals and to that member's statistics.
     */
    @Override
    public void onStatus(String channel, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> status) {
        long vRecv = 0;
        long aRecv = 0;
        boolean jitterbuffer = true;
        boolean hasMembers = false;
        // Read before the loop because the loop overwrites mPreRtcStats.rxBytes. Each remote entry
        // sets rxBytes from the running sum, so after the last one it is this report's total minus
        // the previous one; for example, a previous 50000 and remotes of 30000 and 40000 give
        // 20000.
        final int preRxBytes = mPreRtcStats.rxBytes;
        for (TXILiveRoomDefine.TXILiveRoomStatus data : status) {
            DebugLog.pf(TAG, "roomid " + channel + " Parameters.mUid " + mParameters.mUid + " " + data.userId);
            if (data.userId == mParameters.mUid) {
                mVideoBitrate = data.videoBitrate;
                mAudioCacheDuration = data.audioCacheDuration;
                mVideoCacheDuration = data.videoCacheDuration;
                // Send totals and encoder figures come straight from the local entry, which the
                // continue below keeps out of all receive sums.
                mediaLogsValOfPush.aSendSize = data.audioTotalBytes;
                mediaLogsValOfPush.vSendSize = data.videoTotalBytes;
                mediaLogsValOfPush.sendsize = mTxbytes = data.videoTotalBytes + data.audioTotalBytes;
                mediaLogsValOfPush.gopDuration = data.videoGop;
                /**
                 * 由于通知上层使用的是MediaInfo中的字段，不是 MRtcStats中的字段，所以要更新上去
                 */
                mediaLogsValOfPush.audioBitrate = data.audioBitrate;
                mediaLogsValOfPush.videoBitrate = data.videoBitrate;
                mediaLogsValOfPush.videoFramerate = data.videoFps;
                mediaLogsValOfPush.aCaptureSize = data.audioCaptureBytes;
                mediaLogsValOfPush.aEncodeSize = data.audioEncodeBytes;
                mediaLogsValOfPush.vEncodeSize = data.videoEncodeBytes;
                mediaLogsValOfPush.appCpu = data.appCpu;
                mediaLogsValOfPush.sysCpu = data.sysCpu;
                // txBytes is the growth since the previous status, e.g. 130000 now minus 100000
                // before gives 30000.
                // txBytes is the delta since the previous report. For example, SDK totals of
                // 150000 and then 180000 give 30000. Values are narrowed to int.
                mMRtcStats.txBytes = (int) (data.videoTotalBytes + data.audioTotalBytes - mPreRtcStats.txBytes);
                mPreRtcStats.txBytes = (int) (data.videoTotalBytes + data.audioTotalBytes);
                DebugLog.pf(TAG, "1 videoTotalBytes " + data.videoTotalBytes + " audioTotalBytes " + data.audioTotalBytes);
                continue;
            }
            // The field totals add the SDK-reported totals on every callback, while vRecv and
            // aRecv sum only this callback's entries.
            mReceiveVideoSize += data.videoTotalBytes;
            mReceiveAudioSize += data.audioTotalBytes;
            mReceiveSize = mRxbytes = mRxbytes + data.videoTotalBytes + data.audioTotalBytes;
            vRecv += data.videoTotalBytes;
            aRecv += data.audioTotalBytes;
            // 个人数据就从这里走
            MemberStatistics av = memberStatisticsMap.get(data.userId);
            if (null != av) {
                av.audioBitrate = data.audioBitrate;
                av.videoBitrate = data.videoBitrate;
                av.videoFramerate = data.videoFps;
                av.vReceiveSize = data.videoTotalBytes;
                av.aReceiveSize = data.audioTotalBytes;
                av.receiveSize = av.aReceiveSize + av.vReceiveSize;
                av.videoWidth = data.videoWidth;
                av.videoHeight = data.videoHeight;
                av.audioDelay = data.audioCacheDuration;
                av.videoDelay = data.videoCacheDuration;
                // audioPlayLag adds each report's block count, while expandCount keeps only the
                // latest value.
                av.audioPlayLag += data.audioBlockCount;
                av.audioLost = data.upLossRate;
                av.expandCount = data.audioBlockCount;
                av.expandCartonCount = data.audioExpandBlockCnt;
            }
            // audioPlayLag is bumped below only when every remote entry in this callback
            // reported at least one audio block. An empty list leaves it alone and sets all
            // receive sizes to 0.
            // audioPlayLag is only incremented when at least one remote member was reported and
            // every remote member had a non-zero audioBlockCount.
            if (data.audioBlockCount == 0) {
                jitterbuffer = false;
            }
            hasMembers = true;
            // rx 会有多路，所以用本次各路的累计总和减去上一次报告时的总和

            mMRtcStats.rxBytes = (int) (vRecv + aRecv) - preRxBytes;
            mPreRtcStats.rxBytes = (int) (vRecv + aRecv);
            DebugLog.pf(TAG, "2 videoTotalBytes " + data.videoTotalBytes + " audioTotalBytes " + data.audioTotalBytes);
        }
        // The same mMRtcStats object is passed each time, so a handler that keeps it sees later
        // updates.
        if (null != mRtcStatsUpdataHandle) {
            mRtcStatsUpdataHandle.onRtcStats(mMRtcStats);
        }
        if (hasMembers && jitterbuffer) {
            mediaLogsValOfPush.audioPlayLag++;
        }
        // These log sizes are replaced by this callback's sums, so a report that holds only the
        // local entry sets them to 0.
        mediaLogsValOfPush.vReceiveSize = vRecv;
        mediaLogsValOfPush.aReceiveSize = aRecv;
        mediaLogsValOfPush.receiveSize = aRecv + vRecv;
    }

    public void onKickOut() {
        DebugLog.pf(TAG, "");
    }

    @Override
    public void onRoomClosed(String roomID) {
        DebugLog.pf(TAG, "");
    }


    /**
     * Event 13011 (logged as StartPlayAudioFrame) records audioRenderTime only once, relative to
     * innerStartTime, and then starts the push or pull report for the current role. Event 13013
     * stores the message as the server address. Event 13001 clears the reconnect clock.
     */
    @Override
    public void onEvent(long userId, int eventId, String msg) {
        DebugLog.pf(TAG, "id " + userId + " " + eventId + " [" + msg + "]");
        if (eventId == 13011) {
            mediaLogsReporters.mediaLogs2("StartPlayAudioFrame", userId, msg);
            if (mediaLogsValOfPush.audioRenderTime == 0) {
                mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
            }
            if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                pushStart_v3();
            } else {
                pullStart_v3();
            }
        } else if (eventId == 13013) {
            //log network nodes
            if (null != msg) {
                mediaLogsValOfPush.serverIp = msg;
            }
        } else if (eventId == 13010) {

        } else if (eventId == 13001) {
            // Set by onWarning when a connection loss starts; clearing it makes the next 12001
            // warning open a fresh 10 s window.
            mLastReconnectTime = 0;
            Log.e(TAG, "onEvent: 连接恢复，计时清零");
        }
    }

    @Override
    public void onDebugLog(final String message) {
    }

    public long getUserID() {
        return mParameters.mMid;
    }

    /**
     * The listed codes only add a PK log line and then take the same path as every other error.
     * Handler callbacks run on the main thread and also report the local user offline with the
     * error code.
     * Records the error, posts event 8448 and the pusher error at once. It then tells the RTC
     * handler on the main thread, both onError and onUserOffline for the local id. The codes
     * listed only add a PK log line.
     */
    private void NotifyError(final int error) {
        switch (error){
            case -102048:
            case -102046:
            case -102044:
            case -102034:
            case -102033:
                Log.e(TAG, "=========== NotifyError, PK ERROR:" + error);
                break;
        }
        mediaLogsValOfPush.errcode = error;
        PipelineLog.getInstance().e(CLASS_LABEL, this.getClass().getSimpleName() + "TX_ERROR_SYSTEM" + error);
        if (mPostEvent != null) {
            mPostEvent.postEventFromNative(8448, error, 0, this);
        }
        onPusherError(8448, error);
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mRtcHandler) {
                        mRtcHandler.onError(error);
                        mRtcHandler.onUserOffline(getUserID(), error);
                    }
                }
            });
        }
    }

    /**
     * 用来回调通知的错误
     */
    @Override
    public void onError(int error, String message) {
        // Code 0 is ignored; any other code takes the NotifyError path, which also reports the
        // local user offline.
        if (0 == error) {
            return;
        }
        mediaLogsReporters.mediaLogs2("onError", error, message);
        DebugLog.pf(TAG, "====== onError:" + error + ", errorMessage" + message);
        NotifyError(error);
    }

    @Override
    public void onWarning(long userId, int warningCode, String warnMsg) {
        DebugLog.pf(TAG, "");
        // Only 12001 is acted on. The first one starts the clock; a later one at least 10 s after
        // it posts 8449 with detail 10, calls onReconnectTimeout and resets the clock. For
        // example, warnings at 0 s, 4 s and 11 s give one timeout at 11 s. The check runs only
        // when a new warning arrives; no timer drives it.
        if (warningCode == 12001) {
            PipelineLog.getInstance().e(LOG_TAG, "onConnectionLost");
            Log.e(TAG, "onWarning: 连接丢失 onConnectionLost");
            if (mLastReconnectTime <= 0) {
                mLastReconnectTime = System.currentTimeMillis();
                Log.e(TAG, "onWarning: 连接丢失，开始计时");
            } else {
                long tick = System.currentTimeMillis();
                if (tick - mLastReconnectTime >= 1000 * 10) {
                    Log.e(TAG, "onWarning: 连接丢失，已经超过10秒，向业务层报告错误");
                    mPostEvent.postEventFromNative(8449, 10, 0, this);
                    // 重连超时
                    if (null != mMRtcConnectHandler) {
                        mMRtcConnectHandler.onReconnectTimeout();
                    }
                    mediaLogsValOfPush.errcode = 10;
                    onPusherError(8449, 10);
                    mLastReconnectTime = 0;
                }
            }
        }
    }

    /**
     * 0 means no loss is being timed; onEvent 13001 and a reported timeout both reset it.
     */
    private long mLastReconnectTime = 0;

    @Override
    public void addExtAudio(ISurroundMusic surroundMusic) {
        super.addExtAudio(surroundMusic);
        if (!(surroundMusic instanceof ExtAudioWrapper)) {
            throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
        }
        // When the inherited mMixAudioWrap is set, its surround data is cleared, a listener
        // reporting streamer type 2 is installed, and the wrapper is switched to one channel.
        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper) mMixAudioWrap).surroundClear();
            ((ExtAudioWrapper) mMixAudioWrap).setAudioWrapperListener(new ExtAudioWrapper.PushFilterAudioWrapperListener() {
                public void OnStartSurroundMusic(String musicPath) {
                    // 开始伴奏
                }

                public void OnStopSurroundMusic() {
                    // 结束伴奏
                }

                public int getStreamerType() {
                    return 2;
                }

                public void setHeadSet(boolean isHeadSet) {
                }
            });
            ((ExtAudioWrapper) mMixAudioWrap).setChannelNum(1);
        }
    }

    /**
     * 设置拓展参数
     * @param para
     */
    public void setEngineParameters(String key) {

    }

    /**
     * 重新设置参数，分辨率，帧率， 目标帧率等
     * @param params
     */
    @Override
    public void setParameters(MRRecordParameters parameters) {
        super.setParameters(parameters);
        // Casts mrCoreParameters after super.setParameters, so a value that is not
        // LinkMicParameters throws ClassCastException here.
        mParameters = (LinkMicParameters) mrCoreParameters;
        if (mParameters != null) {
        }
    }

    public void setEncryptionSecret(String secret) {
        // nothing to do
    }

    public void setEncryptionMode(String encryptionMode) {
        // nothing to do
    }

    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handler) {
    }

    public void linkOtherAnchor(long anchorDeviceId, long anchorUserId) {
        DebugLog.pf(TAG, "");
    }

    public void unlinkOtherAnchor(long anchorDeviceId, long anchorUserId) {
        DebugLog.pf(TAG, "");
    }

    //sei
    private String getSeiAddTs(String whole) {
        // Empty input gives an empty string and non-JSON input comes back unchanged. Otherwise ts
        // is replaced by getNetAnchorTime and, while SEI writing is ignored, the conf key is
        // removed.
        if (TextUtils.isEmpty(whole)) {
            return "";
        }
        try {
            JSONObject j = new JSONObject(whole);
            if (j.has("ts")) {
                j.remove("ts");
            }
            j.put("ts", getNetAnchorTime());

            if (j.has("conf") && mIsAgnoreSET) {
                j.remove("conf");
            }
            return j.toString();
        } catch (JSONException e) {
            return whole;
        }
    }

    /**
     * Rebuilds the cloud mix layout from a position JSON and pushes it to the SDK. Nothing happens
     * unless every one of these holds: a host mix entry exists (mMixHost is only created in the
     * host branch of onRoomEntered), the room has been entered, an SDK instance exists, and mSei
     * is non-empty. Non-hosts therefore always return early.
     * Json方式发送混流位置配置信息，以及其他特殊信息
     * 这个可以外部来提供
     * @param pos 布局信息
     */
    public void setJsonForPostion(String jsonforposiont) {
        if (null == mParameters || null == jsonforposiont || mrCoreParameters == null || null == mMixHost) {
            return;
        }
        if (null == OneSecWrapper.instance().getOneSec() || !mediaLogsValOfPush.onEnterRoomSucced) {
            return;
        }

        if (null == mSei || mSei.isEmpty()) {
            return;
        }

        // The SDK's transcoding config is one shared object. Its canvas size is written before the
        // layout JSON is checked, and its mixExtraInfo becomes mSei even when the layout comes
        // from the merge SEI.
        TXILiveRoomDefine.TXILiveRoomTranscodingConfig transcodingConfig = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
        assert transcodingConfig != null;
        // Landscape on a UDP link swaps the merge canvas, so a 720x1280 merge canvas gives a
        // 1280x720 mix. Without a merge canvas the plain video size is used.
        if (mParameters.mergeCanvaWidth > 0) {
            transcodingConfig.videoWidth = mParameters.mergeCanvaWidth;
            transcodingConfig.videoHeight = mParameters.mergeCanvaHeight;
            if (mParameters.isLandMode && mParameters.isUdpLink() == 1) {
                transcodingConfig.videoWidth = mParameters.mergeCanvaHeight;
                transcodingConfig.videoHeight = mParameters.mergeCanvaWidth;
            }
        } else {
            transcodingConfig.videoWidth = mParameters.videoWidth;
            transcodingConfig.videoHeight = mParameters.videoHeight;
        }
        // 业务层SEi直接给透传下去
        transcodingConfig.mixExtraInfo = mSei;

        ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser> mixUsers = OneSecWrapper.instance().getOneSec().getmMixUsers();
        assert mixUsers != null;
        // The list is rebuilt from scratch on every call and always starts with the host tile
        // recorded in onRoomEntered.
        // From this point on, the shared transcoding config and mix list are already changed.
        // Later early returns (missing mid, no conf or has array, JSON errors) leave them changed
        // without calling setMixTranscodingConfig.
        mixUsers.clear();

        // The host tile follows the same swap with the encode size; for example, 540x960 becomes
        // 960x540.
        if (mParameters.isLandMode && mParameters.isUdpLink() == 1) {
            mMixHost.width = mParameters.encodeHeight;
            mMixHost.height = mParameters.encodeWidth;
        } else {
            mMixHost.width = mParameters.encodeWidth;
            mMixHost.height = mParameters.encodeHeight;

        }

        mixUsers.add(mMixHost);

        String realLayout = null;
        try {
            JSONObject j = null;
            // The ts key is refreshed with getNetAnchorTime. If the string is not JSON, j stays
            // null and the outer parse of the same text throws, ending the method in the catch
            // below.
            try {
                j = new JSONObject(jsonforposiont);
                if (j.has("ts")) {
                    j.remove("ts");
                }
                j.put("ts", getNetAnchorTime());
            } catch (JSONException e) {
                j = null;
            }

            if (null != j) {
                jsonforposiont = j.toString();
            }
            JSONObject obj = new JSONObject(jsonforposiont);
            String mid = "";
            if (null != obj) {
                if (obj.has("mid")) {
                    mid = obj.getString("mid");
                }
            }
            // mid is checked only for presence; its value is not used further.
            if (TextUtils.isEmpty(mid)) {
                return;
            }

            if (null != obj) {
                JSONArray array = null;
                // "conf" takes precedence over "has" when both are present. With neither, or with
                // an empty array, nothing is sent.
                // "conf" is preferred over "has". If neither is present, the layout is ignored.
                if (obj.has("conf")) {
                    array = obj.getJSONArray("conf");
                } else {
                    if (obj.has("has")) {
                        array = obj.getJSONArray("has");
                    } else {
                        return;
                    }
                }

                // An empty array leaves realLayout null, so no layout is notified, yet the
                // host-only list is still stored and sent to the SDK below.
                if (null != array && array.length() > 0) {
                    realLayout = "{ \"canvas\":{ \"w\":" + transcodingConfig.videoWidth + ",\"h\":" + transcodingConfig.videoHeight + ",\"conf\":[";
                    // Remote entries get z-order 2, 3 and so on, in array order. The host always
                    // keeps 1.
                    // Guest tiles get zOrder 2, 3, … in array order. The host stays at 1.
                    int zOrder = 2;
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemObject = (JSONObject) array.get(i);
                        String id = "";
                        double x = 0;
                        double y = 0;
                        double w = 1;//默认1
                        double h = 1;//默认1
                        int z = 1;//默认1
                        double alpha = 1;//默认 1 透明
                        String renderMode = "";//默认处理为 fit;保持原有视频比例适应
                        TXILiveRoomDefine.TXILiveRoomMixUser mixUser = new TXILiveRoomDefine.TXILiveRoomMixUser();
                        if (null != itemObject) {
                            if (itemObject.has("id")) {
                                id = itemObject.getString("id");
                                // getLong throws JSONException for a non-numeric id, which
                                // abandons the whole layout through the outer catch.
                                mixUser.userId = itemObject.getLong("id");
                            }
                            if (itemObject.has("x")) {
                                x = itemObject.getDouble("x");
                                // Positions are fractions of the canvas and are truncated, while
                                // width and height are rounded. On a 720x1280 canvas, x 0.5 gives
                                // 360, w 0.25 gives 180 and h 0.3 gives 384.
                                mixUser.x = (int) (x * (double) transcodingConfig.videoWidth);
                            }
                            if (itemObject.has("y")) {
                                y = itemObject.getDouble("y");
                                mixUser.y = (int) (y * (double) transcodingConfig.videoHeight);
                            }
                            if (itemObject.has("w")) {
                                w = itemObject.getDouble("w");
                                mixUser.width = (int) (w * (double) transcodingConfig.videoWidth + 0.5);
                            }
                            if (itemObject.has("h")) {
                                h = itemObject.getDouble("h");
                                mixUser.height = (int) (h * (double) transcodingConfig.videoHeight + 0.5);
                            }
                            if (itemObject.has("z")) {
                            }
                            if (itemObject.has("alpha")) {
                                alpha = itemObject.getDouble("alpha");
                            }
                            if (itemObject.has("renderMode")) {
                                renderMode = itemObject.getString("renderMode");
                            }

                            // Remote users take the PK room name in PK mode and the host's room
                            // otherwise. An entry carrying the host's own id replaces the default
                            // full-size host entry with one that has the layout's coordinates.
                            // An entry carrying the host's own id replaces the host tile and keeps zOrder
                            // 1 and the host's room id. Its geometry comes from the JSON.
                            if (mixUser.userId != mMixHost.userId) {
                                if (mIsPKMode) {
                                    mixUser.roomId = mPKRoomName;
                                } else {
                                    mixUser.roomId = mMixHost.roomId;
                                }
                                mixUser.zOrder = zOrder++;
                                mixUsers.add(mixUser);
                            } else {
                                mixUsers.remove(mMixHost);
                                mixUser.zOrder = 1;
                                mixUser.userId = mMixHost.userId;
                                mixUser.roomId = mMixHost.roomId;
                                mixUsers.add(mixUser);
                            }

                            // Each tile is written with pixel values, not the JSON fractions; the
                            // trailing comma is removed after the loop.
                            realLayout += "{\"id\":" + mixUser.userId + ",\"x\":" + mixUser.x + ",\"y\":" + mixUser.y + ",\"width\":" + mixUser.width + ",\"height\":" + mixUser.height + "},";
                        }
                    }
                }

                // For example, a layout ending in "}," becomes "}]}}", closing the conf array, the
                // canvas object and the outer object.
                realLayout = null == realLayout ? null : realLayout.substring(0, realLayout.length() - 1) + "]}}";
                transcodingConfig.mixUsers = mixUsers;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (null != OneSecWrapper.instance().getOneSec()) {
            // 转推参数配置
            // Only sent once the room is entered. The same check exists at the top, so only the
            // mixUsers condition is new here.
            if (null != transcodingConfig.mixUsers && mediaLogsValOfPush.onEnterRoomSucced) {
                if (null != realLayout) {
                    // Both arrays use the platform default charset; the handler receives the real
                    // layout and the mix extra info on the main thread.
                    byte[] sei = transcodingConfig.mixExtraInfo.getBytes();
                    byte[] layout = realLayout.getBytes();
                    notifyRealLayloutChange(layout, sei);
                }
                OneSecWrapper.instance().getOneSec().setMixTranscodingConfig(transcodingConfig);
            }
        }
        // Recorded once a layout has passed the mid and key checks, whether or not anything was
        // sent.
        if (null != mrCoreParameters) {
            mLastCanvaWidth = mrCoreParameters.mergeCanvaWidth;
            mLastCanvaHeight = mrCoreParameters.mergeCanvaHeight;
            mLastVideoWidth = mrCoreParameters.videoWidth;
            mLastVideoHeight = mrCoreParameters.videoHeight;
        }

        return;
    }

    /**
     * Only hosts configure CDN publishing. A null path becomes empty, which configLiveTransCoding
     * logs and does not publish.
     * 配置推流信息，只有房主才配置
     * @isOwnner 自己是不是房主
     */
    private void configPublisher(final boolean isHost, final int canvasWidth, final int canvasHeight, final int bitRate, final int fps, String rtmpPath) {
        DebugLog.pf(TAG, "" + isHost + "/" + rtmpPath);
        // A null path is turned into an empty one before the host check.
        if (rtmpPath == null) {
            rtmpPath = "";
        }
        if (!isHost) {
            return;
        }

        // 配置 直播流参数
        configLiveTransCoding(rtmpPath);
        // Re-applies any stored SEI once CDN publishing has been configured, so the layout and the
        // message reach the SDK.
        if (!(mSei == null || mSei.isEmpty())) {
            setSei(mMergeSei, mSei);
        }
        return;
    }

    /**
     * 如果有推流地址，就开始推到CDN
     */
    private void configLiveTransCoding(String rtmpPath) {
        DebugLog.pf(TAG, "" + rtmpPath);

        if (null != OneSecWrapper.instance().getOneSec() && null != rtmpPath && !rtmpPath.isEmpty()) {
            // The same URL is not published twice; stopRecord empties mRtmpUrl, so the next
            // session publishes again.
            if (!rtmpPath.equals(mRtmpUrl)) {
                OneSecWrapper.instance().getOneSec().startPublishCDNStream(rtmpPath);
                mRtmpUrl = rtmpPath;
            }
        } else {
            Log.e(TAG, "configLiveTransCoding Error, tx instance:" + OneSecWrapper.instance().getOneSec() + " rtmppath:" + rtmpPath);
        }
        return;
    }

    public void changeVideoEncodeSize() {
        DebugLog.pf(TAG, "");
    }

    /**
     * Pushes only the bitrate, with a null size; audio-only sessions and a missing engine skip it.
     * resetCodec calls it with the new parameters.
     */
    private void setVideoBitrate() {
        if (null == mParameters) {
            return;
        }

        DebugLog.pf(TAG, "setVideoProfileEx1 bitrate:" + mParameters.encodeWidth + "<>" + mParameters.encodeHeight + "<>" + mParameters.videoBitrate + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);
        //纯音频状态下不需要设置分辨率
        if (isAudioOnly) {
            return;
        }

        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setCustomVideoParam(null, mParameters.videoBitrate);
        }
    }

    public boolean getIsMusic() {
        return mIsStartMusic;
    }

    // 这个Key 是单独配置的
    public void setChannelkey(String channelkey) {
        mChannelKey = channelkey;
    }

    public void updateChannelkey(String key) {
        mChannelKey = key;
    }

    public void registerAudioFrameObserver(boolean observer) {
    }

    /**
     * channel is the room channel, stored in mChannelID. mChannelKey is the key set
     * through setChannelkey. When mChannelKey is null, nothing is configured or joined. It is
     * called from startRecord with mJoinChannalObj held.
     * Enters the room only when a channel key is set; otherwise nothing is sent. Role code 2 is
     * used for audiences, 1 for everyone else. Statistics keep bitrate in kbit/s, e.g. 800000
     * becomes 800.
     */
    final private void joinChannel(String channel, int uid, String userSig) {
        DebugLog.pf(TAG, "" + channel + "/" + uid);

        // mChannelID and mUserSig are inherited fields; they are stored even when no channel key
        // is set and the join is skipped.
        mChannelID = channel;
        mUserSig = userSig;
        mVideoBitrate = mParameters.videoBitrate;
        // Reported in kbit/s. For example, 800000 becomes 800.
        mediaLogsValOfPush.videoBitrate = mParameters.videoBitrate / 1000;
        if (null != mChannelKey) {
            // The publisher gets the merge canvas when one is set and the encode size otherwise,
            // with 15 fps and the mixer bitrate in kbit/s in both cases.
            if (mParameters.mergeCanvaWidth > 0) {
                configPublisher(mParameters.isHost, mParameters.mergeCanvaWidth, mParameters.mergeCanvaHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
            } else {
                configPublisher(mParameters.isHost, mParameters.encodeWidth, mParameters.encodeHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
            }
            // Audiences ask for remote stream type 0 and enter with role code 2; every other role
            // first turns the small stream on or off and enters with code 1.
            if (mClientRole == CLIENT_ROLE_AUDIENCE) {
                OneSecWrapper.instance().getOneSec().setPriorRemoteVideoStreamType(0);
                OneSecWrapper.instance().getOneSec().enterSdkRoom(mSDKAppID,
                        mParameters.mUid,
                        channel,
                        -1,
                        mChannelKey.getBytes(),
                        2,
                        mParameters.isHost,
                        mParameters.videoBitrate,
                        mUserSig,
                        mAudioProfile);
            } else {
                // Small-stream size, rate and bitrate come from the Extern fields and mCodecRate
                // of the parameters.
                TXILiveRoomDefine.TXILiveSize size = new TXILiveRoomDefine.TXILiveSize(mParameters.ExternEncodeWidth, mParameters.ExternEncodeHeight);
                OneSecWrapper.instance().getOneSec().enableEncSmallVideoStream(mEnableExternStreamMode,
                        size, mParameters.mCodecRate, mParameters.externvideoBitrate);
                OneSecWrapper.instance().getOneSec().enterSdkRoom(mSDKAppID,
                        mParameters.mUid,
                        channel,
                        -1,
                        mChannelKey.getBytes(),
                        1,
                        mParameters.isHost,
                        mParameters.videoBitrate,
                        mUserSig,
                        mAudioProfile);
            }

        }
    }

    public void setVoicebackwardsEnable(boolean enable) {
        // nothing to do
    }

    /**
     * The PK target is stored whether or not the room has been entered yet. onRoomEntered uses it
     * to connect later.
     * Before room entry, or without an engine, the request is only stored and onRoomEntered makes
     * the connection.
     */
    public void connectOtherRoom(String roomName, long userId) {
        mediaLogsReporters.mediaLogs2("connectOtherRoom", roomName, userId);
        if (null != OneSecWrapper.instance().getOneSec() && mediaLogsValOfPush.onEnterRoomSucced) {
            Log.e(TAG, "=========== 业务层调用 connectOtherRoom  onRoomEntered: mPKRoomName:" + mPKRoomName + ", mPKUserId:" + mPKUserId);
            OneSecWrapper.instance().getOneSec().connectOtherRoom(roomName, userId);
        }
        mIsPKMode = true;
        mPKRoomName = roomName;
        mPKUserId = userId;
    }

    public void disconnectOtherRoom() {
        mediaLogsReporters.mediaLogs2("disconnectOtherRoom");
        Log.e(TAG, "========= 1 disconnectOtherRoom: ");
        // The PK fields are cleared even without an engine, so onRoomEntered will not reconnect.
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().disconnectOtherRoom();
            Log.e(TAG, "========= 2 disconnectOtherRoom: ");
        }
        mIsPKMode = false;
        mPKRoomName = "";
        mPKUserId = 0;
    }

    /**
     * The delegate and listener are detached before quitRoom, so no SDK callbacks reach this
     * filter during teardown. This runs under mJoinChannalObj, so rendFrameBufferToCodec and the
     * SEI setters cannot use the instance while it is being destroyed.
     * Runs under the join lock so it cannot overlap engine setup or a texture send. The delegate
     * and listener are detached before quitRoom and destory.
     */
    private void release() {
        DebugLog.pf(TAG, "");
        PipelineLog.getInstance().e(LOG_TAG, "TXPushFilter release");
        mediaLogsReporters.mediaLogs2("release");
        isRelease = true;
        mStartPush = false;
        synchronized (mJoinChannalObj) {
            if (null != OneSecWrapper.instance().getOneSec()) {
                OneSecWrapper.instance().getOneSec().clearMixTranscodingConfig();
                OneSecWrapper.instance().getOneSec().stopPublishCDNStream();
                OneSecWrapper.instance().getOneSec().setAudioDelegate(null);
                OneSecWrapper.instance().getOneSec().setLiveRoomListener(null);
                OneSecWrapper.instance().getOneSec().quitRoom();
                OneSecWrapper.instance().getOneSec().destory();
                OneSecWrapper.instance().destroy();
            }
        }
    }

    public Surface codecSurface() {
        return null;
    }

    /**
     * Only stores the role: startRecord copies it into the log and joinChannel uses it, while
     * changeRole is the path that also switches the SDK.
     */
    public void setRole(int role) {
        DebugLog.pf(TAG, "" + role);
        mediaLogsReporters.mediaLogs2("setRole", role);
        mClientRole = role;
    }

    /**
     * Returns -1 when the role is unchanged or no SDK instance exists, and 0 otherwise. The report
     * for the old role is stopped before the SDK switches.
     * Returns -1, changing nothing, when the role is unchanged or there is no engine. Otherwise
     * the old role's report stops here; the new one starts on the next onEvent 13011.
     */
    public int changeRole(int newRole) {
        mediaLogsReporters.mediaLogs2("changeRole", newRole);
        PipelineLog.getInstance().e(CLASS_LABEL, "call changeRole:" + newRole);
        if (newRole != mClientRole) {
            if (null != OneSecWrapper.instance().getOneSec()) {
                int ret = 0;
                mediaLogsValOfPush.clientRole = mClientRole = newRole;
                // Becoming audience ends the push report and becoming broadcaster ends the pull
                // report; publishType is recomputed from the host flag as in startRecord.
                if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_AUDIENCE) {
                    pushStop_v3();
                    mediaLogsValOfPush.publishType = "TencentAudience";
                    OneSecWrapper.instance().getOneSec().changeAVRole(false);
                } else {
                    pullStop_v3();
                    mediaLogsValOfPush.publishType = "M".equals(getIsHost()) ? "TencentMaster" : "TencentSlaver";
                    OneSecWrapper.instance().getOneSec().changeAVRole(true);
                }

                return ret;
            } else {
                return -1;
            }
        }
        return -1;
    }

    /**
     * 启动双码流功能
     *
     * @param mode
     */
    public void enableDualStreamMode(boolean enable) {
        // Stored only; joinChannel passes it to the engine at the next join, and
        // getAudioVideoStatics reads the small-stream sizes while it is set.
        DebugLog.pf(TAG, "" + enable);
        PipelineLog.getInstance().e(CLASS_LABEL, "call enableDualStreamMode:" + enable);
        mEnableExternStreamMode = enable;
    }

    public void requestExpectStream(int uid, int stream) {
        DebugLog.pf(TAG, "");
        // The uid is passed to the engine as a decimal string.
        OneSecWrapper.instance().getOneSec().setRemoteVideoStreamType(String.valueOf(uid), stream);
    }

    /**
     * Only profiles 1 to 3 are accepted. Other values are silently ignored, and audioScenario is
     * never used.
     * 设置音频配置
     * @param profile 音频配置，取值1-3，其他值忽略
     */
    public void setAudioProfile(int audioProfile, int audioScenario) {
        if (audioProfile <= 0 || audioProfile > 3) {
            return;
        }
        mAudioProfile = audioProfile;
    }

    public void adjustRemoteUserVolumeScale(long remoteId, float gain) {
    }

    /**
     * Only reports and notifies. It does not republish to the new URL.
     * 更新推流地址
     * @param path 路径为rtmp地址
     */
    public void updateRtmpUrl(String newRtmpUrl) {
        mediaLogsReporters.mediaLogs2("updateRtmpUrl", newRtmpUrl);
        // Without an event sink nothing is recorded or reported, not even newUrl.
        if (null == newRtmpUrl || null == mPostEvent) {
            return;
        }
        mediaLogsValOfPush.newUrl = newRtmpUrl;
        if (null != mRtcPusherHandler) {
            mRtcPusherHandler.onPushChangeStreamUrl(newRtmpUrl);
        }
        // pushRestart gets the new URL and the URL recorded in startRecord.
        mediaLogsReporters.pushRestart(newRtmpUrl, mediaLogsValOfPush.pushUrl);
        mPostEvent.postEventFromNative(12308, 0, 0, this);
    }

    ///////////////////////////////////////////////////audio filter////////////////////////////////////////////////////////
    private byte[] mLoopData = null;

    /**
     * The same array is reused while the size matches. Its contents are not cleared between uses.
     * Reuses one buffer and reallocates only when the requested size changes.
     */
    protected byte[] getLoopData(int size) {
        if (mLoopData == null || mLoopData.length != size) {
            mLoopData = new byte[size];
        }
        return mLoopData;
    }

    /**
     * Pending playback PCM: the position marks the bytes waiting to be cut into 2048-byte frames.
     * It starts at 8192 bytes and only grows.
     */
    ByteBuffer mPlayPcmBuf = ByteBuffer.allocate(8192);

    /**
     * Grows the buffer when size bytes will not fit and keeps the pending bytes. For example, with
     * 1000 pending in 8192 bytes, 7192 remain; a 9000-byte request makes a 10000-byte buffer
     * holding the 1000 bytes, positioned at 1000.
     */
    protected void getPlayPcmBuffer(int size) {
        if (size > mPlayPcmBuf.remaining()) {
            ByteBuffer newBuf = ByteBuffer.allocate(size + mPlayPcmBuf.position());
            newBuf.clear();
            if (mPlayPcmBuf.position() > 0) {
                newBuf.put(mPlayPcmBuf.array(), 0, mPlayPcmBuf.position());
            }
            mPlayPcmBuf.clear();
            mPlayPcmBuf = newBuf;
        }
    }

    //------------------------------------------------------------- 标准接口------------------------------------------------------------------------------//
    /**
     * 推流开始
     * @param parameters 推流参数
     * @param eglContext EGLContext
     * Ignored for null parameters and while already playing (mPlayStatus 1). stopRecord sets
     * mPlayStatus back to 0.
     */
    @Override
    public void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        if (null == parameters || mPlayStatus == 1) {
            return;
        }

        DebugLog.pf(TAG, "");
        super.startRecord(parameters, eglContext);
        mrCoreParameters = parameters;
        // The fake-frame thread starts only for simulator runs with local video on and not
        // audio-only, and only when none is running.
        if (mrCoreParameters.isRunSimulators && !mMuteLocalVideo && !isAudioOnly) {
            if (null == mFakeFrameThread) {
                mFakeFrameThread = new SoftFakeFrameThread("live-media-aFFrame");
                mFakeFrameThread.start();
            }
        }

        if (!(mrCoreParameters instanceof LinkMicParameters)) {
            throw new InvalidParameterException("Parameters error");
        }

        PipelineLog.getInstance().e(CLASS_LABEL, "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:"
                + mrCoreParameters.videoHeight + ",visualWidth:" + mrCoreParameters.visualWidth
                + ",visualHeight:" + mrCoreParameters.visualHeight + ",encodeWidth:"
                + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight
                + ",videoBitrate:" + mrCoreParameters.videoBitrate + ",audioBitrate:"
                + mrCoreParameters.audioBitrate + ",videoFPS:" + mrCoreParameters.videoFPS
                + ",codecFPS:" + mrCoreParameters.mCodecRate + ",mergeCanvasWidth:"
                + ((LinkMicParameters) mrCoreParameters).mergeCanvaWidth + ",mergeCanvasHeight:"
                + ((LinkMicParameters) mrCoreParameters).mergeCanvaHeight + ",codecFPS:"
                + mrCoreParameters.mCodecRate + ",isHard:" + mrCoreParameters.mType);

        mParameters = (LinkMicParameters) mrCoreParameters;

        MemAndCpuStatistics.getInstance().start();

        mediaLogsValOfPush.pushUrl = mrCoreParameters.mRtmpPath;
        mOldBitrateParms = mrCoreParameters.videoBitrate;

        mediaLogsValOfPush.userid = mParameters.mUid;
        mediaLogsValOfPush.channelID = mParameters.mChannel;
        mediaLogsValOfPush.videoBitrateSetByuser = mParameters.videoBitrate;
        // The user audio bitrate is logged as a fixed 64000 whatever the parameters say.
        mediaLogsValOfPush.audioBitrateSetByUser = 64 * 1000;

        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.isUdpLink = mrCoreParameters.isUdpLink();
        mediaLogsValOfPush.isSimulators = mrCoreParameters.isRunSimulators ? 1 : 0;
        // 当前是否为连麦角色
        mediaLogsValOfPush.clientRole = mClientRole;
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            mediaLogsValOfPush.publishType = "M".equals(getIsHost()) ? "TencentMaster" : "TencentSlaver";
        } else {
            mediaLogsValOfPush.publishType = "TencentAudience";
        }

        // A fresh queue per session; stopRecord clears and drops the previous one.
        mAudioQueue = new AudioQueueThread();

        if (momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }
        // Reset so rendFrameBufferToCodec can report publishing again in this session.
        isRelease = false;
        mHavaPublish = false;
        bStartPublised = false;
        if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality()) {
            setAudioHighQualityParameters(true);
        }
        // Init, configuration, room join and the audio delegate are set up under the same lock
        // that texture sending and the SEI setters take. Those wait until the setup is complete.
        // Engine setup runs under the same lock as release and texture sending, so a frame cannot
        // reach a half-created or destroyed engine. The listener is registered before joinChannel
        // so onRoomEntered comes back to this filter.
        synchronized (mJoinChannalObj) {
            mVideoBitrate = mParameters.videoBitrate;
            // The wrapper creates the engine for this app id and uid; the rest of this block
            // relies on it.
            OneSecWrapper.instance().init(getContext(), mSDKAppID,
                    parameters.mUid);

            // Re-applies the remembered speaker choice now that an engine may exist.
            setEnableSpeakerphone(mSpeakerphoneEnable);

            if (null != OneSecWrapper.instance().getOneSec()) {
                TXILiveRoomDefine.TXILiveRoomTranscodingConfig transcodingConfig = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
                assert transcodingConfig != null;
                // Initial mix output: merge canvas size, video fps, GOP 1 and bitrate in kbit/s,
                // so 1200000 becomes 1200; setJsonForPostion rewrites the size later.
                transcodingConfig.videoWidth = mrCoreParameters.mergeCanvaWidth;
                transcodingConfig.videoHeight = mrCoreParameters.mergeCanvaHeight;
                transcodingConfig.videoFramerate = mrCoreParameters.videoFPS;
                transcodingConfig.videoGOP = 1;
                transcodingConfig.videoBitrate = mrCoreParameters.videoBitrate / 1000;
            }
            // Re-applies mEnableVideo, which setAudioOnly(true) has turned off.
            // Applies mEnableVideo, which setAudioOnly(true) clears. Audio-only therefore has to
            // be set before this point to take effect.
            enableVideo(mEnableVideo);
            if (mEnableAgoraLog) {
                enableConfLog(mEnableAgoraLog, mPathLog);
            }
            OneSecWrapper.instance().getOneSec().setLiveRoomListener(this);
            //房间进入
            // 加入房间统计
            mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
            // startRecordWithNotJoinRoom sets mNotJoinRoom, so the engine is ready but the join
            // waits for JoinRoom.
            if (!mNotJoinRoom) {
                joinChannel(parameters.mChannel, parameters.mUid, parameters.mUserSig);
            }
            // The audio delegate is set after the join request; it feeds the volume reports, music
            // status and both PCM paths below.
            OneSecWrapper.instance().getOneSec().setAudioDelegate(new TXILiveRoomAudioDelegateAdapter() {
                // what 2 tells the surround listener that music finished; the start methods send
                // 1.
                public void onMusicPlayFinish() {
                    setSurroundMusicStatus(null, 2, 0);
                    if (null != mRtcHandler) {
                        mRtcHandler.onAudioMixingFinished();
                    }
                    if(null != mAudioMixingStatusHandler) {
                        mAudioMixingStatusHandler.onAudioMixingFinished();
                    }
                }

                public void onMusicPlayBegin() {
                    if(null != mAudioMixingStatusHandler) {
                        mAudioMixingStatusHandler.onAudioMixingBegin();
                    }
                }

                public void onMusicPlayError(int error) {
                    if(null != mAudioMixingStatusHandler) {
                        mAudioMixingStatusHandler.onAudioMixingError();
                    }
                }

                // An empty report becomes one entry for the local uid at volume 0, so the handlers
                // get at least one entry. Three speakers give three entries, with the ids narrowed
                // to int.
                public void onReportAudioVolumeIndicationOfSpeakers(List<TXIAudioVolumeInfo> audioList) {
                    int total_volume = audioList.size();
                    int i = 0;
                    AudioVolumeWeight[] info = null;
                    if (total_volume > 0) {
                        info = new AudioVolumeWeight[total_volume];
                        for (final TXIAudioVolumeInfo VolumeInfo : audioList) {
                            AudioVolumeWeight item = new AudioVolumeWeight();
                            item.uid = (int) VolumeInfo.userId;
                            item.volume = VolumeInfo.volume;
                            info[i++] = item;
                        }
                    } else {
                        info = new AudioVolumeWeight[1];
                        AudioVolumeWeight item = new AudioVolumeWeight();
                        item.uid = mParameters.mUid;
                        item.volume = 0.0f;
                        info[0] = item;
                        total_volume = 1;
                    }

                    if (info != null) {
                        if (null != mRtcAudioHandler) {
                            mRtcAudioHandler.onAudioVolumeIndication(info, total_volume);
                        }
                        if (null != mRtcAudioHandlerEx) {
                            mRtcAudioHandlerEx.onAudioVolumeIndication(info, total_volume);
                        }
                    }
                }

                // Runs for every captured microphone frame. Steps, in order: log once every 200
                // frames; copy the PCM for the vocal callback; mix in the ExtAudioWrapper
                // accompaniment and write the mix back into the frame's own array; then, only
                // while a callback is registered and startAudioRecord has been called, mix in
                // remote audio queued by onPlaybackAudioFrame and hand a stereo frame to the
                // pipeline. Always returns true.
                // Runs for every captured frame. The mic samples are copied into data first. When
                // the singer is muted, data stays all zeros, so the PCM callback and the mix see
                // silence. The SDK's own buffer is still overwritten by the mixed result further
                // down.
                public boolean onRecordAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame audioFrame) {
                    boolean bDrop = false;
                    byte[] samples = audioFrame.audioData;
                    // Logs on frames 0, 200, 400 and so on.
                    if (mPcmNumsk % 200 == 0) {
                        PipelineLog.getInstance().v(CLASS_LABEL, "onRecordFrame samples.len" + samples.length + " numOfSamples:");
                    }
                    mPcmNumsk++;
                    SavedFrames mixdate = null;
                    SavedFrames mixOutdate = null;
                    //1.发送原始pcm数据
                    byte[] data = new byte[samples.length];
                    if (!mMuteSingerAudio) {
                        System.arraycopy(samples, 0, data, 0, samples.length);
                    }
                    if (null != mRecordPcmDataCallback) {
                        // The vocal callback gets the local id, the copy made before any mixing,
                        // and a fixed 44100.
                        mRecordPcmDataCallback.onPcmDateCallback(getUserID(),data, 44100, false);
                    }
                    //====第一步====仅仅实现，麦克风音源输入+背景音+音效
                    if (null != mMixAudioWrap) {
                        ((ExtAudioWrapper) mMixAudioWrap).setSlaveAudioLevel(mSlaveAudioLevel);
                        ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, audioFrame.audioChannels, "TX");
                        mixdate = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(data, mSampleRate, audioFrame.audioChannels));
                        if (null != mixdate && null != mixdate.frameByteBuffer) {
                            mixdate.frameByteBuffer.get(samples, 0, samples.length);
                        }
                    }

                    //===第二步===麦克风（上一步）+对方人声或者背景音
                    if (null != mAudioCallback) {
                        if (!mAudioRecordStart) {
                            bDrop = true;
                        }
                        if (!bDrop) {
                            if (null != mMixAudioWrap) {
                                if (null != mAudioQueue) {
                                    // The queued remote audio is mixed at full level.
                                    mAudioQueue.setMasterAudioLevel(1.0f);
                                    mixOutdate = mAudioQueue.getSurroundData();
                                }
                                if (null != mixOutdate) {
                                    ByteBuffer mixData = null;
                                    if (null != mixdate) {
                                        // The mix length comes from the remote frame. The
                                        // first-step mix is used when the wrapper produced one,
                                        // and the raw copy otherwise.
                                        mixData = mAudioQueue.normalize_mix(mixdate.getFrameBytesData(), mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());

                                    } else {
                                        mixData = mAudioQueue.normalize_mix(data, mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                                    }
                                    if (null != mixData) {
                                        mixOutdate = new SavedFrames(mixData.array(), mixOutdate.getTimeStamp(), audioFrame.audioChannels);
                                    }
                                }
                            }
                            if (null != mixOutdate) {
                                byte[] finalData = MixAudioWrap.monoToStereo(mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                                SavedFrames savedF = new SavedFrames(finalData, mSampleRate, 2);
                                savedF.setAudioWrapper(false);//直接传递
                                if (null != mAudioCallback) {
                                    mAudioCallback.onAudioFrameAvailable(savedF);
                                    // Logs the first frame sent and then every 50th.
                                    if (mAudioFrameIndex++ % 50 == 0) {
                                        PipelineLog.getInstance().e(CLASS_LABEL, "=====replace======:TX send pcm to IJK ");
                                    }
                                }
                            } else {
                                // Without remote audio the frame of the first step (with its
                                // accompaniment) is handed on.
                                byte[] finalData = null != mixdate ? MixAudioWrap.monoToStereo(mixdate.getFrameBytesData(), mixdate.getframeSize()) : MixAudioWrap.monoToStereo(data, data.length);
                                SavedFrames savedF = new SavedFrames(finalData, mSampleRate, 2);
                                savedF.setAudioWrapper(false);//直接传递
                                if (null != mAudioCallback) {
                                    mAudioCallback.onAudioFrameAvailable(savedF);
                                    if (mAudioFrameIndex++ % 50 == 0) {
                                        PipelineLog.getInstance().e(CLASS_LABEL, "=====replace======:TX send pcm to IJK ");
                                    }
                                }
                            }
                        }
                    }
                    return true;
                }

                public boolean onPlayPcmData(long userId, TXILiveRoomDefine.TXILiveRoomAudioFrame audioFrame) {
                    // nothing to do
                    return true;
                }

                public boolean onPlaybackAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame audioFrame) {
                    byte[] samples = audioFrame.audioData;
                    // Samples per channel for 16-bit PCM; for example, 1920 bytes of stereo give
                    // 480.
                    int numsamplers = samples.length / audioFrame.audioChannels / 2;
                    // Audience output is stereo and every other role gets mono. A resampler is
                    // needed whenever the incoming rate or channel count differs from mSampleRate
                    // and this target.
                    // 观众不用混音， 不用转出单声道
                    int OutChannels = mClientRole == CLIENT_ROLE_AUDIENCE ? 2 : 1;
                    // The resampler is built once, from the first frame that needs one; a later
                    // frame in a different format reuses that first configuration.
                    if (null == mAudioResample && (audioFrame.audioSampleRate != mSampleRate || audioFrame.audioChannels != OutChannels)) {
                        mAudioResample = new AudioResampleUtils();
                        int ret = mAudioResample.initResampleInfo(audioFrame.audioSampleRate, audioFrame.audioChannels, 16,
                                mSampleRate, OutChannels, 16);
                        // Bytes buffered before the resampler existed are discarded, so audio in
                        // the old format is not joined with resampled audio.
                        mPlayPcmBuf.clear();
                        if (ret < 0) {
                            Log.e(TAG, "onPlaybackAudioFrame: 创建重采样模块失败！！");
                        }
                    }

                    // Frames that arrive before startRecord creates the queue, or after stopRecord
                    // drops it, are ignored; only the resampler may already have been created.
                    if (null == mAudioQueue) {
                        return true;
                    }

                    // Remote audio is buffered only while the pipeline has registered an audio
                    // callback.
                    if (null != mAudioCallback) {
                        if (null != mAudioResample && (audioFrame.audioSampleRate != mSampleRate || audioFrame.audioChannels != OutChannels)) {
                            // A null result from the resampler drops that frame.
                            ByteBuffer outRss = mAudioResample.resamplePcmData(samples, numsamplers);
                            if (null != outRss) {
                                getPlayPcmBuffer(outRss.capacity());
                                mPlayPcmBuf.put(outRss.array(), 0, outRss.capacity());
                            }
                        } else {
                            getPlayPcmBuffer(samples.length);
                            mPlayPcmBuf.put(samples, 0, samples.length);
                        }
                        int totalLen = mPlayPcmBuf.position();
                        int iter = 0;
                        // split the buffered pcm into 2048-byte frames, keep the remainder
                        for (int i = 0; (totalLen - i * 2048) >= 2048; ++i) {
                            ByteBuffer tmp = ByteBuffer.allocate(2048);
                            tmp.put(mPlayPcmBuf.array(), i*2048, 2048);
                            tmp.flip();
                            if (null != mAudioQueue)
                                mAudioQueue.putSurroundData(new SavedFrames(tmp, System.currentTimeMillis(), OutChannels));
                            iter = i+1;
                        }
                        // Example: 5000 pending bytes give two frames (0-2047 and 2048-4095) and
                        // 904 bytes moved to the start of the buffer. An exact multiple of 2048
                        // leaves the buffer empty.
                        int lastLen = totalLen - iter * 2048;
                        if (lastLen > 0) {
                            ByteBuffer tmp = ByteBuffer.allocate(lastLen);
                            tmp.put(mPlayPcmBuf.array(), iter*2048, lastLen);
                            tmp.flip();
                            mPlayPcmBuf.clear();
                            mPlayPcmBuf.put(tmp);
                        } else if (lastLen == 0) {
                            mPlayPcmBuf.clear();
                        }
                    }
                    return true;
                }


            });
        }

        mPlayStatus = 1;// 0 停止  1播放
        mediaLogsValOfPush.sdkVersion = OneSecWrapper.instance().getOneSec().getSDKVersionStr();
        mediaLogsReporters.mediaLogs2("startRecord");
    }

    /**
     * Null parameters keep the previous ones.
     * A null parameter set still updates the render but keeps the old parameters.
     */
    @Override
    public void resetCodec(MomoSurfaceRender surfaceRender, MRRecordParameters parameters) {
        DebugLog.pf(TAG, "");
        super.resetCodec(surfaceRender, parameters);
        //更新canvasRender
        momoSurfaceRender = surfaceRender;
        if (parameters == null) {
            return;
        }

        mParameters = (LinkMicParameters) parameters;

        // 更新参数
        setVideoBitrate();
        if (momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }
        PipelineLog.getInstance().e(CLASS_LABEL, "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:"
                + mrCoreParameters.videoHeight + ",visualWidth:" + mrCoreParameters.visualWidth
                + ",visualHeight:" + mrCoreParameters.visualHeight + ",encodeWidth:"
                + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight
                + ",videoBitrate:" + mrCoreParameters.videoBitrate + ",audioBitrate:"
                + mrCoreParameters.audioBitrate + ",videoFPS:" + mrCoreParameters.videoFPS
                + ",codecFPS:" + mrCoreParameters.mCodecRate + ",mergeCanvasWidth:"
                + ((LinkMicParameters) mrCoreParameters).mergeCanvaWidth + ",mergeCanvasHeight:"
                + ((LinkMicParameters) mrCoreParameters).mergeCanvaHeight + ",codecFPS:"
                + mrCoreParameters.mCodecRate + ",isHard:" + mrCoreParameters.mType);
    }

    public void prepareRecord(MRRecordParameters parameters) {
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 设置PCM数据回调
     *
     * @param callback pcmDataCallback
     */
    public void setRecordPcmDataCallback(pcmDataAvailableCallback pcmDataCallback) {
        mRecordPcmDataCallback = pcmDataCallback;
    }

    /**
     * publish is passed inverted. A cycleCount of -1 loops. Pitch, pan and gain are not passed on,
     * and the result is always true.
     * 播放音效
     * @return 是否成功
     */
    public boolean playEffect(int filterId, String path, int cycleCount, double pitch, double pan, boolean publish, double gain) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().playEffectWithId(filterId, path, !publish, cycleCount == -1 ? true : false);
        }
        return true;
    }

    /**
     * 停止音效
     *
     * @param soundId 音效id
     */
    public void stopEffect(int filterId) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().stopEffectWithId(filterId);
        }
    }

    /**
     * @param volume 设置音效音量
     */
    public void setEffectsVolume(double volume) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setEffectsVolume(volume);
        }
    }

    public void setVolumeOfEffects(int filterId, double volume) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setVolumeOfEffect(filterId, volume);
        }
    }

    public void forwardDownlinkAudio(ArrayList<Long> uidList, boolean forward) {
        // Forwarding with a null list changes nothing; forwarding with a list sets an audio-only
        // local mix of those users; false clears the local mix.
        if (forward) {
            TXILiveRoomDefine.TXILiveRoomLocalMixConfig config = new TXILiveRoomDefine.TXILiveRoomLocalMixConfig();
            if (null != uidList) {
                for (Long id : uidList) {
                    TXILiveRoomDefine.TXILiveRoomLocalMixUser mixUser = new TXILiveRoomDefine.TXILiveRoomLocalMixUser();
                    mixUser.userId = id;
                    config.mixUsers.add(mixUser);
                }
                config.onlyMixAudio = true;
                OneSecWrapper.instance().getOneSec().setLocalMixConfig(config);
            }
        } else {
            OneSecWrapper.instance().getOneSec().clearLocalMixConfig();
        }
    }

    public void stopAllEffects() {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().stopAllEffect();
        }
    }

    public void resumeEffect(int filterId) {
        // nothing to do
    }

    public void pauseEffect(int filterId) {
        // nothing to do
    }

    public void startSurroundMusicEx(String musicPath, boolean startplay, boolean playpublish, int loopCount) {
        // Ignored while mIsStartMusic is set; the status listener hears what 1 before the engine
        // plays the URL.
        if (mIsStartMusic) {
            return;
        }
        setSurroundMusicStatus(null, 1, 0);
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().playMusicWithUrl(musicPath, startplay, loopCount);
        }
    }

    public int setEnableSpeakerphone(boolean enabled) {
        // Stored first so startRecord can re-apply it; returns 1 whether or not an engine exists.
        mSpeakerphoneEnable = enabled;
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setAudioMode(mSpeakerphoneEnable ? 0 : 1);
        }
        return 1;
    }

    /**
     * Uses the engine's setMute, while muteLocalAudioStream uses muteLocalAudio; both record the
     * flag reported by key 4132.
     */
    public void muteLocalAudioStreamForEx(boolean isMute) {
        mMuteLocalAudio = isMute;
        mediaLogsValOfPush.audioMute = isMute ? 1 : 0;
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setMute(isMute);
        }
    }

    public void muteLocalAudioStream(boolean mute) {
        mMuteLocalAudio = mute;
        mediaLogsValOfPush.audioMute = mute ? 1 : 0;
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteLocalAudio(mute);
        }
    }


    public void muteSingerAudioStream(boolean isMute) {
        DebugLog.e("zk", "--ktv,muteSingerAudioStream:" + mMuteSingerAudio + "-->" + isMute);
        // Read on each record frame, so it takes effect from the next captured frame.
        mMuteSingerAudio = isMute;
    }

    public void muteRemoteAudioStream(long uid, boolean muted) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteRemoteAudio(uid, muted);
        }
    }

    public void muteAllRemoteAudioStream(boolean muted) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteAllRemoteAudio(muted);
        }
    }

    public void muteLocalVideoStream(boolean stop) {
        // Also stops rendFrameBufferToCodec from sending and counting textures, and makes
        // getVideoMute report 1.
        mMuteLocalVideo = stop;
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteLocalVideo(stop);
        }
    }

    public void muteRemoteVideoStream(long uid, boolean stop) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteRemoteVideo(uid, stop);
        }
    }

    public void muteAllRemoteVideoStream(boolean stop) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteAllRemoteVideoStream(stop);
        }
    }

    /**
     * 停止推流，没有释放资源
     */
    public void stopCodec() {
        // Runs only the base class stop: no reports, no engine release, and mPlayStatus stays 1,
        // so startRecord keeps ignoring calls.
        super.stopRecord();
    }

    /**
     * 停止推流
     */
    public void stopConf() {
        DebugLog.pf(TAG, "");
        stopRecord();
    }

    @Override
    public void stopRecord() {
        DebugLog.pf(TAG, "");
        mediaLogsReporters.mediaLogs2("stopRecord");
        PipelineLog.getInstance().e(CLASS_LABEL, "TXPushFilter stopRecord");

        // The SEI timer is stopped first so it does not resend during teardown.
        if (mUdpSeiTimer != null) {
            mUdpSeiTimer.cancel();
            mUdpSeiTimer = null;
        }
        mStartPush = false;
        mPlayStatus = 0;
        super.stopRecord();


        // 上报
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            // The stop report follows the current log role, so a session that switched roles stops
            // the report of its latest role.
            pushStop_v3();
        } else {
            pullStop_v3();
        }
        // quit joins the thread, so this blocks until its current 66 ms sleep ends; music is then
        // stopped while the engine still exists.
        if (mFakeFrameThread != null) {
            mFakeFrameThread.quit();
            mFakeFrameThread = null;
        }
        //自己主动停歌
        stopSurroundMusic();
        // A pending pause monitor is cancelled so it cannot quit a room or report a user offline
        // after the stop.
        if (null != mUIHandler && null != mPauseMonitorR) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }
        // Music was stopped just above while the engine existed; release now tears the engine down
        // under the join lock.
        release();

        super.stopMediaLogsUpload();
        MemAndCpuStatistics.getInstance().stop();
        if (null != memberInfoMap && !memberInfoMap.isEmpty()) {
            DebugLog.d(TAG, "stopRecord memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }
        if (null != memberSurfaceMap && !memberSurfaceMap.isEmpty()) {
            memberSurfaceMap.clear();
        }
        if (null != memberStatisticsMap && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }

        // Queued remote frames are discarded; the next startRecord builds a new queue.
        if (null != mAudioQueue) {
            mAudioQueue.clearSurroundFrames();
            mAudioQueue = null;
        }
        // The wrapper's buffer size is set back to the recorder sample rate and channel config of
        // the parameters before its listeners are detached and the reference is dropped.
        if (mMixAudioWrap != null) {
            //清空缓存
            ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
            mMixAudioWrap.setOnSurroundMusicStatusListener(null);
            mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
            mMixAudioWrap.setOnFrameAvailabelCallback(null);
            mMixAudioWrap = null;
        }

        super.stopMediaLogsUpload();
        MemAndCpuStatistics.getInstance().stop();
        if (null != memberInfoMap && !memberInfoMap.isEmpty()) {
            DebugLog.d(TAG, "stopRecord memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }
        if (null != memberSurfaceMap && !memberSurfaceMap.isEmpty()) {
            memberSurfaceMap.clear();
        }
        if (null != memberStatisticsMap && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }

        // STOP and event 8193 come after the engine has been released; the URL is then cleared so
        // the next session's configLiveTransCoding publishes again.
        state = MomoCodec.MomoCodecState.STOP;
        mPostEvent.postEventFromNative(8193, 0, 0, this);

        //清空当前流地址
        mRtmpUrl = "";

        PipelineLog.getInstance().e(TAG, "stopRecordOK!!!!!!!!!!!!!!!!!!!!");
    }

    /**
     * 获取当前实例
     *
     * @return 当前的Filter ： TxPushFilter
     */
    @Override
    public MediaBaseCodecFilter getFilter() {
        return this;
    }

    private volatile boolean isRelease = false;

    public int getCodecType() {
        return 3;
    }

    /**
     * texture_in is the inherited texture field that rendFrameBufferToCodec reads.
     */
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        DebugLog.e("zk", "newTextureReady");
        texture_in = texture;
        rendFrameBufferToCodec();
    }

    /**
     * True once event 4104 has been posted by the frame checks; reset in startRecord.
     */
    private boolean bStartPublised = false;
    /**
     * Time at which the first frame reached the publishing threshold; 0 until then.
     */
    private long mSendTick = 0;

    public void rendFrameBufferToCodec() {
        // The EGL context is fetched here when startRecord ran before the render had one.
        if (mEGLContext == null && momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }

        // With no texture yet, or local video muted, nothing is sent and the frame is not counted.
        if(0 == texture_in || mMuteLocalVideo){
            return;
        }
        synchronized (mJoinChannalObj) {
            if (null != OneSecWrapper.instance().getOneSec()) {
                // Landscape on a UDP link swaps encode width and height, matching the swapped mix
                // canvas in setJsonForPostion.
                if (mParameters.isLandMode && mParameters.isUdpLink() == 1) {
                    OneSecWrapper.instance().getOneSec().sendCustomVideoTexture(texture_in, mParameters.encodeHeight, mParameters.encodeWidth, 180, mEGLContext);
                } else {
                    OneSecWrapper.instance().getOneSec().sendCustomVideoTexture(texture_in, mParameters.encodeWidth, mParameters.encodeHeight, 180, mEGLContext);
                }
            }
        }
        // Counted after the send attempt, even when there was no engine.
        mLocalCaptureCount++;
        // Publishing is reported from the 30th frame on, or from the first frame while SEI is
        // ignored; mSendTick records when that first happened.
        if (mLocalCaptureCount >= 30 || mIsAgnoreSET) {
            notifyPublished();
            if (mSendTick <= 0) {
                mSendTick = System.currentTimeMillis();
            }
        }

        // The 120-frame path also needs mHavaPublish, which startRecord resets to false.
        if (!bStartPublised && mHavaPublish) {
            if (mLocalCaptureCount >= 120) {
                PipelineLog.getInstance().e(CLASS_LABEL, "TX 推流成功 TX_RTMP_PUBLISHED");
                bStartPublised = true;
                mPostEvent.postEventFromNative(4104, 0, 0, this);
            }
        }

        // report published once frames have been sent for more than 5 seconds
        // 5秒以后直接发
        if(!bStartPublised && mSendTick > 0){
            // Example: the threshold is reached at time t and frames keep arriving; the first
            // frame after t plus 5000 ms posts 4104. If frames stop, nothing is posted.
            if(System.currentTimeMillis()-mSendTick > 5000){
                bStartPublised = true;
                mPostEvent.postEventFromNative(4104, 0, 0, this);
            }
        }
    }

    @Override
    public void clearSei() {
        // Only the merge SEI is cleared; the layout already sent stays until the next SEI call.
        synchronized (mJoinChannalObj) {
            mMergeSei = null;
        }
    }

    @Override
    public void setSei(String sei) {
        DebugLog.e("zk", "setSei"+mMergeSei);
        // mSei is stored first because setJsonForPostion does nothing while it is empty. Unlike
        // the two-argument form, no message is sent.
        synchronized (mJoinChannalObj) {
            mSei = sei;
            if (TextUtils.isEmpty(mMergeSei)) {
                setJsonForPostion(sei);
            } else {
                setJsonForPostion(mMergeSei);
            }
        }
    }

    @Override
    public void setSei(String mergesei, String sei) {
        // Stores both strings, builds the layout from the merge SEI when it is set, and sends that
        // same string as a message, which only broadcasters do.
        synchronized (mJoinChannalObj) {
            mSei = sei;
            mMergeSei = mergesei;
            if (TextUtils.isEmpty(mMergeSei)) {
                setJsonForPostion(mSei);
                sendMessageEx(mSei);
            } else {
                setJsonForPostion(mMergeSei);
                sendMessageEx(mMergeSei);
            }
        }
    }

    @Override
    public void setMergeSei(String sei) {
        DebugLog.e("zk", "setMergeSei");
        // mSei is left unchanged, so the layout is applied only if an earlier setSei stored a
        // non-empty one.
        synchronized (mJoinChannalObj) {
            mMergeSei = sei;
            setJsonForPostion(sei);
        }
    }

    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander hander) {
        mRealLayoutNotifyHander = hander;
    }

    private void notifyRealLayloutChange(final byte[] layout, final byte[] sei) {
        // The uid is captured now, so the posted call reports this value even if the parameters
        // change before it runs.
        final long mid = mParameters.mUid;
        if (null != mRealLayoutNotifyHander) {
            if (null != mUIHandler) {
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRealLayoutNotifyHander.OnRealLayoutChange(layout, sei, 3, mid);
                    }
                });
            }
        }
    }

    /**
     * 是否开启音频
     *
     * @param enabled true:有音频  false:没音频
     */
    public void enableAudio(boolean enable) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().enableAudio(enable);
        }
    }

    /**
     * 是否开启视频
     *
     * @param enabled true:有视频  false:没视频
     */
    public void enableVideo(boolean enable) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().enableVideo(enable);
        }
    }

    /**
     * 设置音量提示
     * @param interval 音量回调间隔
     * @param smooth 未使用
     */
    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setAudioVolumeIndication(interval);
        }
    }

    /**
     * Ignoring SEI also reports a video size of 0, reports publishing from the first frame, and
     * treats members as audio-only.
     * 设置不要写状态信息
     * @param enable true:不写状态信息 false:写状态信息
     */
    @Override
    public void ignoreWriterSEI(boolean enable) {
        mIsAgnoreSET = enable;
    }

    /**
     * Reported through key 4135.
     */
    private boolean mAgnoreMonitor = false;

    /**
     * 是否忽略监控
     * @param enable
     */
    public void ignoreMonitor(boolean ignore) {
        mAgnoreMonitor = ignore;
    }

    /**
     * Posts the publishing event only once per session. onIsPublishing holds its timestamp and is
     * 0 until then.
     * onIsPublishing holds the time publishing began; 0 means not yet. So event 8196 is posted
     * only once until that field is reset.
     */
    private void notifyPublished() {
        if (mediaLogsValOfPush.onIsPublishing == 0) {
            PipelineLog.getInstance().e(CLASS_LABEL, "TX_PUBLISHING");
            mPostEvent.postEventFromNative(8196, 0, 0, this);
            mediaLogsValOfPush.onIsPublishing = System.currentTimeMillis();
        }
    }

    public boolean writeFakeFrame(ByteBuffer buf) {
        writeSoftEncodeData(buf);
        return true;
    }

    /**
     * 写入编码好的带format的ByteBuffer
     *
     * @param data data
     */
    public void writeExternEncodeData(final ByteBuffer buf) {

    }

    public void writeSoftEncodeData(final ByteBuffer buf) {
        System.currentTimeMillis();
    }

    /**
     * 写入音频帧数据
     *
     * @param data data
     */
    public void writeAudioSample(SavedFrames buf) {

    }

    /**
     * 开始接收音频数据
     */
    @Override
    public void startAudioRecord() {
        mAudioRecordStart = true;
    }

    /**
     * 停止接收音频数据
     */
    @Override
    public void stopAudioRecord() {
        mAudioRecordStart = false;
    }

    /**
     * 注册一个监听
     *
     * @param l
     */
    @Override
    public void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        mAudioCallback = callback;
    }

    @Override
    public boolean getIsStart() {
        return mAudioRecordStart;
    }


    private int mAudioFrameIndex = 0;

    public void onFpsInfoChange(MomoSurfaceRender render, int renderFps, int renderUse, int codecUse, int codecFps) {
        this.fps = codecFps;
        this.renderUse = renderUse;
        this.codecUse = codecUse;
    }

    /**
     * 暂停音乐
     */
    public void pauseSurroundMusic() {
        DebugLog.pf(TAG, "");
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().pauseBGM();
        }
    }

    /**
     * 恢复音乐
     */
    public void resumeSurroundMusic() {
        DebugLog.pf(TAG, "");

        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().resumeBGM();
        }
    }

    /**
     * 开始播放一个音乐.
     *
     * @param pathFile 音乐路径
     */
    public void startSurroundMusic(String musicPath) {
        DebugLog.pf(TAG, "" + musicPath);
        PipelineLog.getInstance().e(CLASS_LABEL, "startSurroundMusic");
        if (mIsStartMusic) {
            return;
        }
        setSurroundMusicStatus(null, 1, 0);
        if (null != OneSecWrapper.instance().getOneSec()) {
            // Passes false and 1 for the flag and loop count that startSurroundMusicEx takes from
            // its caller.
            OneSecWrapper.instance().getOneSec().playMusicWithUrl(musicPath, false, 1);
        }
    }

    /**
     * 停止播放一个音乐.
     */
    public void stopSurroundMusic() {
        DebugLog.pf(TAG, "");
        PipelineLog.getInstance().e(CLASS_LABEL, "stopSurroundMusic:");
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().stopMusic();
        }
    }

    /**
     * 获取歌曲位置。
     *
     * @return 返回歌曲位置
     */
    public long getSurroundMusicPos() {
        DebugLog.pf(TAG, "");
        if (null != OneSecWrapper.instance().getOneSec()) {
            return OneSecWrapper.instance().getOneSec().getMusicPos();
        } else {
            return 0;
        }
    }

    /**
     * 更新伴奏到指定位置
     *
     * @param pos 伴奏播放指定的位置
     */
    public void setSurroundMusicPos(int sec) {
        DebugLog.pf(TAG, "" + sec);
    }

    /**
     * 获取伴奏长度
     *
     * @return 返回音乐长度
     */
    public long getSurroundMusicDuration() {
        if (null != OneSecWrapper.instance().getOneSec()) {
            return OneSecWrapper.instance().getOneSec().getMusicDuration();
        } else {
            return 0;
        }
    }

    /**
     * 获取主声音级别
     *
     * @return 声音级别
     */
    public float getMasterAudioLevel() {
        return mMasterAudioLevel;
    }

    /**
     * Negative levels are clamped to 0. The stored and reported value is 1.3 times the level,
     * while the SDK receives the unscaled level. For example, 1.0 is stored as 1.3 and sent as
     * 1.0.
     * 设置主声音音量.
     * @param level 声音级别，小于0时按0处理
     */
    public void setMasterAudioLevel(float level) {
        if (level <= 0) level = 0;
        mMasterAudioLevel = 1.3f * level;
        mMicVolume = level;
        // 上报
        mediaLogsValOfPush.masterAudioLevel = mMasterAudioLevel;
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setMasterAudioLevel(level);
        }
    }

    /**
     * 获取伴奏声音级别.
     *
     * @return 声音级别
     */
    public float getSlaveAudioLevel() {
        return mSlaveAudioLevel;
    }

    /**
     * The level is scaled by 0.8 for both the SDK and the record-path mix. For example, 1.0
     * becomes 0.8.
     * 设置伴奏声音音量.
     */
    public void setSlaveAudioLevel(float level) {
        if (level <= 0) level = 0;
        mSlaveAudioLevel = level * 0.8f;
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setSlaveAudioLevel(mSlaveAudioLevel);
        }
    }

    /**
     * Mutes all audio and arms a 30 s monitor on the main thread. If resumeRecording does not
     * remove it in time, a host quits the room and reports error 201, and a guest is reported
     * offline. Each call replaces the monitor armed by the call before.
     * 暂停录音
     * 静音本地和远端，30秒内未恢复则退出
     */
    public void pauseRecording() {
        DebugLog.pf(TAG, "");
        mediaLogsReporters.mediaLogs2("pauseRecording");
        PipelineLog.getInstance().e(CLASS_LABEL, "pauseRecording");
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteAllRemoteAudio(true);
            OneSecWrapper.instance().getOneSec().muteLocalAudio(true);
        }
        // The previous monitor is removed first, so only the newest pause can fire.
        mUIHandler.removeCallbacks(mPauseMonitorR);
        mPauseMonitorR = new Runnable() {
            @Override
            public void run() {
                // Host path: quits the room, posts 8449 with 201, then calls NotifyError(201),
                // which also posts 8448 and reports the local user offline with 201.
                if (mParameters.isHost) {
                    if (null != OneSecWrapper.instance().getOneSec()) {
                        OneSecWrapper.instance().getOneSec().quitRoom();
                    }
                    mPostEvent.postEventFromNative(8449, 201, 0, TxPushFilter.this);
                    NotifyError(201);
                } else {
                    //从嘉宾直播间移除
                    if (null != mRtcHandler) {
                        // Guests are only reported offline with code 0; the room is not quit.
                        mRtcHandler.onUserOffline(getUserID(), 0);
                    }
                }
            }
        };
        //如果超过30秒没有恢复, 则视为下麦
        mUIHandler.postDelayed(mPauseMonitorR, 30 * 1000);
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        DebugLog.pf(TAG, "");
        mediaLogsReporters.mediaLogs2("resumeRecording");
        PipelineLog.getInstance().e(CLASS_LABEL, "resumeRecording");
        // Unmutes all audio, including local audio muted earlier through muteLocalAudioStream.
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().muteAllRemoteAudio(false);
            OneSecWrapper.instance().getOneSec().muteLocalAudio(false);
        }
        if (null != mUIHandler) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }
    }

    /**
     * Counts captured frames times 1024. For example, 200 frames give 204800.
     * 音频帧采集数量
     * @return
     */
    public long getAudioFrameCapture() {
        return mPcmNumsk * 1024;
    }

    /**
     * 渲染时间
     */
    public int getRenderToDisplayCost() {
        return renderUse;
    }

    /**
     * 获取CodecSurface 时间
     */
    public int getRenderToCodecSurfaceCost() {
        return codecUse;
    }

    /**
     * 视频帧率
     */
    public int getVideoFrameRate() {
        return mStartPush ? 0 : 0;
    }

    /**
     * 视频冻结的次数
     */
    public int getVideoFreezeCount() {
        if (mStartPush) {
            return this.getLocalVideoFreezeCount();
        }
        return this.getRemoteVideoFreezeCount();
    }

    /**
     * Sets Watcher.
     *
     * @param watcher MomoPipline Watcher
     */
    public void setWatcher(IMomoPipelineWatcher watcher) {
        this.mWatcher = watcher;
    }

    /**
     * 获取推流路径
     *
     * @return 路径
     */
    public String getPushPath() {
        return mediaLogsValOfPush.pushUrl != null ? mediaLogsValOfPush.pushUrl : "";
    }

    /**
     * 视频和音频之间的时间差.
     */
    public long getAVDiff() {
        return 0;
    }

    /**
     * 推流连接服务器时间.
     */
    public long getConnectTime() {
        return 0;
    }

    /**
     * 第一个发送数据包的时间.
     */
    public long getFirstSendPacketTime() {
        return 0;
    }

    /**
     * 服务器IP地址
     */
    public String getServerIpAddr() {
        return "0.0.0.0";
    }

    /**
     * 上行发送的总字节数
     */
    public long getWriteByte() {
        return mTxbytes;
    }

    //音频上行发包字节
    public long getAcodecSendSize() {
        return 0;
    }

    //视频上行发包字节
    public long getVcodecSendSize() {
        return 0;
    }

    //rtmp上行发包字节
    public long getRtmpSendSize() {
        return 0;
    }

    //发送速度
    public long getAverageSendBitRateB() {
        // Adds the video bitrate kept from onStatus to the logged audio bitrate; no unit
        // conversion is applied.
        return mVideoBitrate + mediaLogsValOfPush.audioBitrate;
    }

    //发包延时
    public long getVideoPacketCache() {
        return 0;
    }

    //未发送完数据
    public long getVideoCacheSize() {
        return 0;
    }

    public long getAudioCacheSize() {
        return 0;
    }

    //视频当前时间戳
    public long getVideoPts() {
        return 0;
    }

    /**
     * 音频：实时比特率
     */
    @Override
    public int getAudioBitRate() {
        return mediaLogsValOfPush.audioBitrate;
    }

    @Override
    public long getTxbytes() {
        return mTxbytes;
    }

    @Override
    public long getRxbytes() {
        return mRxbytes;
    }

    @Override
    public int getVideoBitRate() {
        return mediaLogsValOfPush.videoBitrate;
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


    /**
     * 第一个音频帧发送的时间.
     */
    public long getFirstAuidoPacketTime() {
        return 0;
    }

    /**
     * 第一帧视频发送的时间.
     */
    public long getFirstVideoPacketTime() {
        return 0;
    }

    /**
     * 获取音频采集缓存列表数量
     */
    @Override
    public long getAudioFrameCache() {
        return 0;
    }

    /**
     * 获取音频 数据发送缓存列表数量
     *
     * @return 缓存的数量
     */
    @Override
    public long getAudioPacketCache() {
        return mAudioUpCacheFrames;
    }

    /**
     * 发包延时
     */
    @Override
    public long getPacketCacheDuration() {
        // 音视频缓存时长之和
        return mVideoCacheDuration + mAudioCacheDuration;
    }

    /**
     * 未发送完数据
     */
    @Override
    public long getVideoCacheDuration() {
        return mVideoCacheDuration;
    }

    /**
     * 获取重连次数
     */
    public int getReConnectTimes() {
        return reConnectTimes;
    }

    /**
     * 视频帧捕获计数
     */
    public long getVideoFrameCapture() {
        return MediaStatisticModel.getInstance().getCaptureFrame();
    }

    /**
     * 0 in audio-only or ignore-SEI mode.
     * 获取视频宽度.
     * @return 纯音频或不写SEI时为0
     */
    public int getVideoWidth() {
        return isAudioOnly || mIsAgnoreSET ? 0 : mrCoreParameters.encodeWidth;
    }

    public int getVideoHight() {
        return isAudioOnly || mIsAgnoreSET ? 0 : mrCoreParameters.encodeHeight;
    }

    /**
     * Falls back to the encode size when no merge canvas is set.
     * Falls back to the encode size when no merge canvas is set. The height getter keys off the
     * width too.
     */
    public int getMergeCanvasWidth() {
        return mParameters.mergeCanvaWidth > 0 ? mParameters.mergeCanvaWidth : mParameters.encodeWidth;
    }

    public int getMergeCanvasHight() {
        return mParameters.mergeCanvaWidth > 0 ? mParameters.mergeCanvaHeight : mParameters.encodeHeight;
    }

    /**
     * Bits per second are converted to kbps. For example, 750000 becomes 750. The fps and size
     * arguments are ignored.
     * Only the bitrate is kept, converted from bit/s to kbit/s, e.g. 750000 becomes 750.
     */
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        mVideoMixerBitratekbps = bitrate / 1000;
    }

    public void setRoomType(int type) {
        mRoomType = type;
    }

    public void setRoomMode(int roomMode, boolean useServerAudioMixer) {
        mRoomMode = roomMode;
    }

    public void setRoomMode(int roomMode) {
        mRoomMode = roomMode;
    }

    public void setAvFlag(int flag) {
        mediaLogsValOfPush.avFlag = flag;
    }

    public int getAvFlag() {
        return (int) mediaLogsValOfPush.avFlag;
    }


    public int getRoomType() {
        return mRoomType;
    }

    public int getReceiveSize() {
        return (int) mReceiveSize;
    }

    public int getVReceiveSize() {
        return (int) mReceiveVideoSize;
    }

    public int getAReceiveSize() {
        return (int) mReceiveAudioSize;
    }

    /**
     * Joins per-member info as "[a,b]", or gives "[(0)]" when there are no members.
     * 统计数据
     * @return 返回统计信息
     */
    private String getAudioVideoStatics() {
        StringBuilder sb = new StringBuilder();
        int _index = 0;
        sb.append("[");
        int dualstream_width = 0, dualstream_height = 0, dualstream_bitrate = 0;
        if (mEnableExternStreamMode) {
            dualstream_width = mrCoreParameters.ExternEncodeWidth;
            dualstream_height = mrCoreParameters.ExternEncodeHeight;
            dualstream_bitrate = mrCoreParameters.externvideoBitrate;
        }
        // Entries come in the map's iteration order and include mMid if onMemberIn saw it.
        Iterator iter = memberStatisticsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MemberStatistics av = (MemberStatistics) entry.getValue();
            if (_index != 0) {
                sb.append(",");
            }

            sb.append(av.getInfo());
            _index++;
        }

        if (_index == 0) {
            sb.append("(0)");//表示没人
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * 获取主播类型
     * @return ： M： 意思是多主播类型的大主播
     *          S： 意思是多主播类型的小主播
     */
    @Override
    public String getIsHost() {
        // Without parameters the filter counts as host and gives M.
        if (null != mParameters) {
            return mParameters.isHost ? "M" : "S";
        }
        return "M";
    }

    public void setBusinessType(int type) {
        mediaLogsReporters.mediaLogs2("setBusinessType", type);
        mLocalBusinessType = type;
        // The log field keeps the first non-zero value; later values reach it when a report start
        // or watch copies mLocalBusinessType. For example, setting 5 then 7 leaves 5 logged until
        // pushStart_v3 copies 7.
        if (mediaLogsValOfPush.businessType == 0) {
            mediaLogsValOfPush.businessType = mLocalBusinessType;
        }
    }

    public int setMomoParms(int id, String params) {
        return 0;
    }

    public boolean isCameraCodec() {
        return mIsAttachedMode;
    }

    /**
     * Starts like startRecord, but enters no room; JoinRoom enters one later.
     */
    public void startRecordWithNotJoinRoom(MRRecordParameters parameters, EGLContext eglContext) {
        // The flag is reset after startRecord returns, including when startRecord returned early.
        mNotJoinRoom = true;
        startRecord(parameters, eglContext);
        mNotJoinRoom = false;
    }

    public void JoinRoom(String roomId, int uid) {
        // Holds the join lock so it cannot overlap setup or release; the stored user sig is
        // reused, and the channel key must already be set.
        synchronized (mJoinChannalObj) {
            if (null != OneSecWrapper.instance().getOneSec()) {
                joinChannel(roomId, uid, mParameters.mUserSig);
            }
        }
    }

    @Override
    public void stopRecordWithNotLeaveRoom() {
    }

    /**
     * Leaves the room and keeps the SDK instance; onRoomQuited follows.
     */
    public void LeaveRoom() {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().quitRoom();
        }
    }

    @Override
    public void addExitRoomHandler(MRtcExitRoomHandler handler) {
        mRtcExitRoomHandler = handler;
    }
///////////////////////////////////////////////////////////////////////////////////////////////////////////

    private class SoftFakeFrameThread extends Thread {
        /**
         * Set by quit; the loop checks it before each sleep.
         */
        private volatile boolean shouldQuit = false;

        public SoftFakeFrameThread(String name) {
            super(name);
        }

        /**
         * Waits for the loop to finish. If the wait is interrupted, the worker thread is
         * interrupted instead.
         * Sets the stop flag and waits for run to finish its current sleep.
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
            // An interrupt during the sleep is caught and clears the interrupt status, so the loop
            // continues until shouldQuit is set.
            while (!Thread.interrupted() && !shouldQuit) { //yuv数据包
                try {
                    // One write roughly every 66 ms, about 15 per second.
                    Thread.sleep(66);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // One shared static buffer of width times height times 3/2 bytes, sized from the
                // first encode size seen; 720x1280 gives 1382400 bytes. Later size changes reuse
                // it.
                if (H264FakePacket.fakeYUVFrame == null) {
                    H264FakePacket.fakeYUVFrame = new byte[mParameters.encodeWidth * mParameters.encodeHeight * 3 / 2];
                }
                writeFakeFrame(ByteBuffer.wrap(H264FakePacket.fakeYUVFrame));
            }
        }
    }

    private void setSurroundMusicStatus(Object obj, int what, int extra) {
        // Without a wrapper, or without a listener on it, nothing is called; callers pass what 1
        // on start and 2 on finish.
        if (mMixAudioWrap == null) return;
        AudioInput.OnSurroundMusicStatusListener listener = ((ExtAudioWrapper) mMixAudioWrap).getOnSurroundMusicStatusListener();
        if (listener != null) {
            listener.OnSurroundMusicStatus(obj, what, extra);
        }
    }

    public void setForceChangeAudioRouter(boolean overrideDefault, boolean usingVoip) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            // usingVoip selects volume type 0, otherwise 1.
            OneSecWrapper.instance().getOneSec().setVolumeType(usingVoip ? 0 : 1);
        }
    }

    public void adjustPlaybackSignalVolume(int volume) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            // Percent to fraction, capped at 1: 40 gives 0.4 and 150 gives 1.0; values below 0 are
            // passed through unchanged.
            float _volume = volume * 1.f / 100.f;
            if (_volume >= 1) {
                _volume = 1;
            }
            OneSecWrapper.instance().getOneSec().setPlaybackVolume(_volume);
        }
    }

    /**
     * 设置音频混音的音调
     *
     * @param pitch 音调
     */
    public void setAudioMixingPitch(int pitch) {
        if (null != OneSecWrapper.instance().getOneSec()) {
            OneSecWrapper.instance().getOneSec().setMusicPitch(pitch);
        }
        DebugLog.pf(TAG, "" + pitch);
    }

    public void setVideoMixerBackgroundImgUrl(String url) {
        DebugLog.pf(TAG, "setVideoMixerBackgroundImgUrl:" + url);
        if (null != OneSecWrapper.instance().getOneSec()) {
            TXILiveRoomDefine.TXILiveRoomTranscodingConfig cfg = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
            cfg.backgroundPicUrl = url;
            // Before room entry the URL is only stored in the shared config and goes out with the
            // next setMixTranscodingConfig call.
            if (mediaLogsValOfPush.onEnterRoomSucced) {
                OneSecWrapper.instance().getOneSec().setMixTranscodingConfig(cfg);
            }
        }
    }

    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler handler) {
        mReceiveSeiHandler = handler;
    }

    public void setRtcHandlerAdapter(RtcEventHandlerAdapter handler) {
        this.mRtcHandlerAdapter = handler;
    }

    @Override
    public void onKickOut(String roomId, long userId) {
        mediaLogsReporters.mediaLogs2("onKickOut", roomId, userId);
        if (null != mRtcHandlerAdapter) {
            mRtcHandlerAdapter.onKickOut(roomId, userId);
        }
    }

    @Override
    public void onRoomVideoQosChanged(String roomId, int adaptedFrameRate, int videoBitrate) {
        // nothing to do
    }

    public void setAudioExpandBlockThreshold(int threshold) {
        OneSec oneSec = OneSecWrapper.instance().getOneSec();
        if( oneSec != null ){
            oneSec.setAudioExpandBlockThreshold(threshold);
        }
    }

    public void setAudioExpandCountPerBlock(int expandCountPerBlock) {
        OneSec oneSec = OneSecWrapper.instance().getOneSec();
        if( oneSec != null ){
            oneSec.setAudioExpandCountPerBlock(expandCountPerBlock);
        }
    }

    public TXILiveRoomDefine.TXILiveRoomAVStatistic getAVStatistic() {
        OneSec oneSec = OneSecWrapper.instance().getOneSec();
        if(oneSec != null) {
            return oneSec.getAVStatistic();
        }
        return null;
    }

    public int getTransferType() {
        return 2;
    }

    public void setCustomVideoParam(TXILiveRoomDefine.TXILiveSize txiLiveSize, int frameRate) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setCustomVideoParam(txiLiveSize, frameRate);
        }
    }

    /**
     * 这里用来获取各种统计数据
     * @param key
     * @param ext 标志是第几个，比方每一行的解码器信息， 第几条解码线程，等等
     * @return
     */
    private String getSomethingByType(int key, int ext) {
        String result = null;
        switch (key) {
            // Joins six values: encode width and height, configured bitrate, live bitrate times
            // 1000, startRecord bitrate and codec rate, for example
            // 720,1280,1200000,980000,1200000,15.
            case 4103:
                int nw = getParameters().encodeWidth;
                int nh = getParameters().encodeHeight;
                int nb = getParameters().videoBitrate;
                int rb = getVideoBitRate() * 1000;
                int cb = mOldBitrateParms;
                int nf = getParameters().mCodecRate;
                result = nw + "," + nh + "," + nb + "," + rb + "," + cb + "," + nf;
                break;
            case 4106:
                int w = getParameters().targetWidth;
                int h = getParameters().targetHeight;
                result = w + "," + h;
                break;
            case 4107:
                result = getVideoMute() + "";
                break;
            case 4105:
                // ext is used as the member id; unknown members and unknown keys give null.
                MemberInfomations mm = memberInfoMap.get((long) ext);
                if (mm != null) {
                    result = (mm.getUserRole() == 1 ? "M" : "S") + "," + ext;
                }
                break;
            case 12308:
                result = mediaLogsValOfPush.newUrl + "," +mediaLogsValOfPush.pushUrl;
                break;
            case 4132:
                result = ""+mediaLogsValOfPush.audioMute;
                break;
        }
        return result;
    }

    public void reCreateSelf() {
        DebugLog.pf(TAG,"");
        // Builds a replacement filter through the factory with this filter's manager, render,
        // event sink and parameters, then makes it the sound source and appends it; this instance
        // is not stopped here.
        TxPushFilter filter = (TxPushFilter) MomoPipelineExtFactory.createTxPushFilter(getContext(),
                this.mManager, mManager.getRootRender(), mManager.getPostEvent(), mParameters);
        mManager.setSourceSound(filter);
        mManager.appendCodecFilter(filter, mrCoreParameters);
    }
}
