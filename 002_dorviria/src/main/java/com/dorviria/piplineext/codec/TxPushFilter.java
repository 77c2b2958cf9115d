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
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.baseutil.MemAndCpuStatistics;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediabase.AudioMixerNative;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.mediacore.sink.CongressUtil;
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
import com.dorviria.pipline.meidautil.AudioProcess;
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
import com.dorviria.piplineext.tencent.OneSecListener;
import com.dorviria.piplineext.tencent.OneSecWrapper;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.tencent.adapter.TXIAudioVolumeInfo;
import com.tencent.adapter.TXILiveRoomAudioDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class TxPushFilter extends MediaBaseCodecFilter implements OneSecListener, IAudioCodecInput, IReconnectFilter,IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {
    private static final String CLASS_LABEL = "Pipeline_Normal_pip->PIPLINE->TX";    private final String LOG_TAG = CLASS_LABEL;
    private final String TAG = "TxPushFilter";

    //variable
    //base
    private EGLContext mEGLContext;
    private volatile boolean mStartPush = false;
    private boolean mHighAudioQuality = false;
    private boolean mEnableExternStreamMode = false;
    private boolean mEnableVideo = true;
    private String mJsonForPos = null;//json字符串，用于同步摄像头布局位置

    private MomoSurfaceRender momoSurfaceRender;
    private AudioProcess mAudioProcess;
    private long mVideoEncodeSize = 0;
    private long mAudioEncodeSize = 0;

    //会议成员
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<Long, MemberStatistics>();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<>();
    private PipelineConcurrentHashMap<Long, SurfaceView> memberSurfaceMap = new PipelineConcurrentHashMap<>();
    private TXILiveRoomAudioDelegateAdapter mAudioDelegateAdapter = null;
    //变量
    private int mLocalVideoFreezeCount = 0;
    private int mRemoteVideoFreezeCount = 0;
    /**
     * 1 after startRecord, 0 after stopRecord. While it is 1 a repeat startRecord does not join
     * again.
     */
    private volatile int mPlayStatus = 0;    //0停止，1开始

    //角色
    public static final int CLIENT_ROLE_BROADCASTER = 1;// 主播
    public static final int CLIENT_ROLE_AUDIENCE = 2;/// 观众

    // QCloud 相关
    private String mAppId = null;
    private long mSDKAppID = 1400154900L;

    //Video
    private VideoChannelListener mVideoChannelListener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;
    private VideoTextureListener mVideoTextureListener = null;

    //接收Audio数据
    private IAudioCodecInput.AudioFrameAvailabelCallback mAudioCallback;
    private boolean mAudioRecordStart = false;
    private MomoEventHandler.IMomoPostEvent mPostEvent;

    private boolean mIsPKMode = false;
    private String mPKRoomName = "";
    private long mPKUserId = 0L;


    private float mMasterAudioLevel = 1.0f;
    private float mSlaveAudioLevel = 1.0f;

    public int mSampleRate = 44100; // hz
    private int frames = 0;
    private int mPcmNumsk = 0;
    private int renderUse = 0;
    private int codecUse = 0;

    //=======================
    private LinkMicParameters mParameters;
    private int mAudioProfile = 2; //音频配置信息
    // TX 相关
    protected int mRoomType = -1;   ///房间类型
    private String mChannelKey = null;  /// TXkey
    private int mClientRole = CLIENT_ROLE_BROADCASTER;
    private int mUseRole = 0;
    /**
     * Lock shared by engine setup, release, texture sending and the SEI fields.
     */
    private Object mJoinChannalObj = new Object();
    private boolean mIsAgnoreSET = false; //是否不写状态信息SEI
    private boolean isAudioOnly = false;
    private boolean mHavaPublish = false;
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    //音乐相关
    private volatile boolean mIsStartMusic = false;
    private String mSei;
    private String mMergeSei;

    private CongressUtil mCongressUtil = null;
    private int mRoomMode;
    private int mLifeCycle = 2;
    /**
     * Used as kbit/s.
     */
    private int mVideoMixerBitratekbps = 750;

    //agora log
    private boolean mEnableAgoraLog = false;
    private String mPathLog = null;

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

    //MRTC 数据
    private MRtcStats mMRtcStats = new MRtcStats(); // MomoRtc 数据
    private MRtcStats mPreRtcStats = new MRtcStats();  //MomoRtc 前一个数据
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();

    //process
    public VideoChannelListener mVideoChannellistener = null;
    private SoftFakeFrameThread mFakeFrameThread;
    private boolean mIsAttachedMode = false;//ext 相机模式
    private boolean mIsStreamReplace = false;

    private boolean mDefaultAudioRoutetoSpeakerphone = true;
    private boolean mSpeakerphoneEnable = true;
    private boolean mMuteSingerAudio = false;
    private pcmDataAvailableCallback mRecordPcmDataCallback ;// 获取人声数据

    TXILiveRoomDefine.TXILiveRoomMixUser mMixHost = null;

    public void setDefaultAudioRoutetoSpeakerphone(boolean speakerphone) {
        this.mDefaultAudioRoutetoSpeakerphone = speakerphone;
    }

    public void setReconnectTimeoutSeconds(int reconnectTimeoutSeconds ) {
    }

    /**
     * Attached mode also turns off SEI writing. ignoreWriterSEI can change that flag again on its
     * own.
     */
    public void setAttachedMode(boolean is) {
        if(is){
            PipelineLog.getInstance().e(CLASS_LABEL,"set double push");
        }
        this.mIsAttachedMode = is;
        this.mIsAgnoreSET = is;
    }

    public void setStreamReplaceMode(boolean is) {
        if(is){
            PipelineLog.getInstance().e(CLASS_LABEL,"set Stream ReplaceMode");
        }
        this.mIsStreamReplace = is;
    }


    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    public void setAudioSampleRate(int rate) {
        this.mSampleRate = rate;
    }

    public void setVideoChannellistener(VideoChannelListener listener) {
        mVideoChannelListener = listener;
    }

    public void setVideoTexturelistener(VideoTextureListener listener) {
        mVideoTextureListener = listener;
    }

    public void setVideoChannellistenerEx(VideoChannelListenerEx listener) {
        mVideoChannelListenerEx = listener;
    }

    private boolean mMuteLocalVideo = false;
    private boolean mMuteLocalAudio = false;

    public int getLocalVideoFreezeCount() {
        return mLocalVideoFreezeCount;
    }

    public int getRemoteVideoFreezeCount() {
        return mRemoteVideoFreezeCount;
    }

    public String getJsonForPos() {
        return mJsonForPos;
    }

    /**
     * A non-numeric appId is logged and the default SDK app id is kept. This constructor leaves
     * mCongressUtil null.
     */
    public TxPushFilter(Context appContext, MomoSurfaceRender cameraSurfaceRender, MomoEventHandler.IMomoPostEvent momoPostEvent,
                        MRRecordParameters paramters, String appId) {
        super(appContext);
        mAppId = appId;
        try {
            mSDKAppID  = Long.parseLong(mAppId);
        }catch(NumberFormatException e){
            e.printStackTrace();
        }
        init(cameraSurfaceRender, momoPostEvent, paramters);
    }

    public TxPushFilter(Context appContext, MomoSurfaceRender cameraSurfaceRender, MomoEventHandler.IMomoPostEvent momoPostEvent,
                        MRRecordParameters paramters) {
        super(appContext);
        mCongressUtil = new CongressUtil();
        init(cameraSurfaceRender, momoPostEvent, paramters);
    }

    private void init(MomoSurfaceRender cameraSurfaceRender, MomoEventHandler.IMomoPostEvent momoPostEvent,
                      MRRecordParameters paramters) {
        momoSurfaceRender = cameraSurfaceRender;
        mParameters = (LinkMicParameters) paramters;
        mPostEvent = momoPostEvent;
        // Filter type 259 is what getIntValByOption returns for key 4115.
        mediaStatistics.codecFilterType = 259;

        MemAndCpuStatistics.getInstance().init(getContext());
        DebugLog.pf(TAG, "2");
    }

    /**
     * Applied now only when the engine exists. startRecord applies it again after engine init.
     */
    public void enableConfLog(boolean enable, String logPath) {
        mEnableAgoraLog = enable;
        mPathLog = logPath;
        DebugLog.pf(TAG, enable + "/" + logPath);
        if (mEnableAgoraLog && OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().setLogPath(mPathLog);
        }
    }

    public int getTransferType() {
        return 2;
    }


    /**
     * mLifeCycle is 1 with several pushers in the room and 2 otherwise.
     */
    public void enableMulPusherInRoom(boolean enable) {
        DebugLog.pf(TAG,enable+"");
        if (enable) {
            mLifeCycle = 1;
        } else {
            mLifeCycle = 2;
        }
    }

    /**
     * true also disables video. false does not turn video back on.
     */
    public void setAudioOnly(boolean is) {
        DebugLog.pf(TAG,is+"");
        this.isAudioOnly = is;
        if (this.isAudioOnly) {
            mEnableVideo = false;
        }
    }

    public void enableCommMode(boolean enable) {
        DebugLog.pf(TAG,enable+"");
    }

    @Override
    public MomoCodec.MomoCodecState getPlayState(){
        return state;
    }

    public boolean getCodecSupport() {
        return true;
    }

    public void addMRtcChannelHandler(MRtcChannelHandler handler) {
        this.mRtcChannelHandler = handler;
    }

    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hander) {
        this.mRtcTokenWillExpireHander = hander;
    }

    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle handler) {
        this.mRtcStatsUpdataHandle = handler;
    }

    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle handler) {
        this.mRtcLRemoteStatsUpdataHandle = handler;
    }

    public void addMRtcConnectHandler(MRtcConnectHandler handler) {
        this.mMRtcConnectHandler = handler;
    }

    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler) {
        this.mMRtcClientRoleChangedHandler = handler;
    }

    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander hl) {

    }

    public void addMRtcQualityHandler(MRtcQualityHandler handler) {
        this.mRtcQualityHandler = handler;
    }

    public void addMRtcAudioHandler(MRtcAudioHandler handler) {
        this.mRtcAudioHandler = handler;
    }

    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx handler) {
        this.mRtcAudioHandlerEx = handler;
    }

    public void addEventHandler(MRtcEventHandler handler) {
        this.mRtcHandler = handler;
    }

    public void setAudioHighQualityParameters(boolean HighQuality) {
        mHighAudioQuality = HighQuality;
    }

    public void sendConferenceDate(String Json) {
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().sendConferenceDate(Json);
        }
    }

    public void sendMessageEx(String sei) {
        // Only broadcasters send SEI messages; for audiences the call does nothing.
        if ((mClientRole == CLIENT_ROLE_BROADCASTER)) {
            if(OneSecWrapper.instance().getOneSec() != null){
                OneSecWrapper.instance().getOneSec().sendMessageEx(sei);
            }
        }
    }

    @Override
    public void onStreamMessageError(String roomName, long userID, int streamID, int errID, int missedMsg) {
        DebugLog.pf(TAG,"");
        if (mRtcChannelHandler != null) {
            // The handler takes an int user id, so the long id is narrowed with a cast.
            mRtcChannelHandler.onStreamMessageError((int)userID, streamID, errID, missedMsg, 0);
        }
    }

    @Override
    public void onRecvStreamMessage(String roomName, long userID, int streamID, byte[] data) {
        DebugLog.pf(TAG,"");
        if (mRtcChannelHandler != null) {
            mRtcChannelHandler.onStreamMessage((int) userID, streamID, data);
        }
    }
    /**
     * SEI from another user. The delay is net anchor time minus the sender's "ts"; with no "ts"
     * the whole anchor time counts. Negative delays are stored as 0, e.g. 10500 - 10200 gives 300.
     * Bad JSON is ignored, and users without a statistics entry are only logged.
     */
    @Override
    public void onRecvMessage(String roomName, long userID, byte[] sei) {
        try {
            // Decoded with the platform default charset.
            JSONObject jb = new JSONObject(new String(sei));
            long ts = 0;
            if (jb.has("ts")) {
                ts = jb.getLong("ts");
            }
            long d = getNetAnchorTime() - ts;
            MemberStatistics av = memberStatisticsMap.get(userID);
            if (av != null) {
                av.video_delayEx = d > 0 ? d : 0;
            }
            DebugLog.pf("sendMessageEx","onRecvMessage " + roomName + "/" + userID + "/" + jb.toString() + "/ ts " + ts + "/ delay " + d);
        } catch (JSONException e) {
        }
    }

    /**
     * Room entry result. A non-zero error goes to NotifyError and nothing else runs. On success
     * the order is: the host lays out its own tile, any pending PK connection is made, the state
     * is set to START and onEnterRoomSucced is marked, CDN publishing is configured, the join
     * event is posted, then the push report starts for broadcasters.
     */
    @Override
    public void onRoomEntered(String roomName, int error, String errMsg) {
        DebugLog.pf(TAG, " roomid "+ roomName);
        PipelineLog.getInstance().e(CLASS_LABEL, "onRoomEntered bitrate:" + mParameters.encodeWidth + "<>" + mParameters.encodeHeight + "<>" + mParameters.videoBitrate
                + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);

        if (error != 0) {
            NotifyError(error);
            return;
        }
        if (mParameters.isHost) {
            if(OneSecWrapper.instance().getOneSec() == null){
                return;
            }
            TXILiveRoomDefine.TXILiveRoomTranscodingConfig cfg = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
            assert cfg != null;
            ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser> userArrayList = OneSecWrapper.instance().getOneSec().getmMixUsers();
            assert userArrayList != null;
            userArrayList.clear();
            // The host starts as the only mix tile: full encode size at the origin, zOrder 1.
            // mMixHost is kept because setJsonForPostion rebuilds every layout around it.
            TXILiveRoomDefine.TXILiveRoomMixUser mxUser = new TXILiveRoomDefine.TXILiveRoomMixUser();
            mxUser.x = 0;
            mxUser.y = 0;
            mxUser.width = mParameters.encodeWidth;
            mxUser.height = mParameters.encodeHeight;
            mxUser.zOrder = 1;
            mxUser.userId = mParameters.mUid;
            mxUser.roomId = mParameters.mChannel;
            // 记录下主播的布局信息
            mMixHost = mxUser;
            userArrayList.add(mMixHost);
            cfg.mixUsers = userArrayList;
        }
        if (mIsPKMode && OneSecWrapper.instance().getOneSec() != null) {
            Log.e("TxPushFilter", "=========== onRoomEntered  onRoomEntered: mPKRoomName:" + mPKRoomName + ", mPKUserId:" + mPKUserId);
            // Replays the PK request that connectOtherRoom stored because it arrived before room
            // entry.
            OneSecWrapper.instance().getOneSec().connectOtherRoom(mPKRoomName, mPKUserId);
            if (mMergeSei != null && !mMergeSei.isEmpty() && mSei != null && !mSei.isEmpty()) {
                setJsonForPostion(mMergeSei);
            }
        }
        state = MomoCodec.MomoCodecState.START;
        // setJsonForPostion, connectOtherRoom and setVideoMixerBackgroundImgUrl only act once this
        // flag is set.
        mediaStatistics.onEnterRoomSucced = true;
        OneSecWrapper.instance().getOneSec().setMasterAudioLevel(mMasterAudioLevel);
        // Audio-only or SEI-ignoring rooms with a non-zero room mode report publishing right away,
        // without waiting for captured video frames.
        if ((isAudioOnly || mIsAgnoreSET) && mRoomMode != 0) {
            notifyPublished();
        }
        if (mRtcHandler != null) {
            mRtcHandler.onJoinChannelSuccess(roomName, mParameters.mUid, 0);
        }
        // The CDN stream uses the merge canvas size when one is set, otherwise the encode size.
        // configPublisher only acts for the host and only with a non-empty RTMP path.
        if (mParameters.mergeCanvaWidth>0) {
            configPublisher(mParameters.isHost, mParameters.mergeCanvaWidth,
                    mParameters.mergeCanvaHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
        } else {
            configPublisher(mParameters.isHost, mParameters.encodeWidth,
                    mParameters.encodeHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
        }
        mPostEvent.postEventFromNative(8192, 0, 0, TxPushFilter.this);
        mediaStatistics.joinDuration = System.currentTimeMillis() - mediaStatistics.innerStartTime;
        // Audiences start their pull report later, from onEvent code 13011. startAlreadySend keeps
        // the start from being reported twice.
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            pushStart_v3();
        }
        logHasHeadSet();
    }


    @Override
    public void onRoomQuited(String roomName, int errCode, String errMsg) {
        Log.e(TAG, "onRoomQuited: roomId:" +roomName + ", errCode:" + errCode + ", errMsg" + errMsg);
    }

    public void setCustomVideoParam(TXILiveRoomDefine.TXILiveSize txiLiveSize, int frameRate) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setCustomVideoParam(txiLiveSize, frameRate);
        }
    }

    /**
     * 成员进房，绑定远端画面到Uid
     */
    @Override
    public void onMemberIn(String roomName, long userID) {
        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL, "onMemberIn bitrate:" + mParameters.encodeWidth + "<>" + mParameters.encodeHeight + "<>" + mParameters.videoBitrate
                + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);
        // Member role is 1 when the local client is not the host ("S"), otherwise 2.
        // getSomethingByType prints role 1 as "M".
        MemberInfomations mm = new MemberInfomations(userID, "S".equals(getIsHost()) ? 1 : 2);
        memberInfoMap.put(userID, mm);
        PipelineLog.getInstance().e(CLASS_LABEL, this.getClass().getSimpleName() + " onUserJoined:uid:" + userID + ",elapsed:" + 0);
        // The local member gets no remote render surface.
        if (mParameters.mMid != userID) {
            SurfaceView surfaceV = new SurfaceView(this.getContext());
            if(OneSecWrapper.instance().getOneSec() != null) {
                OneSecWrapper.instance().getOneSec().startRemoteRender(userID, surfaceV);
            }
            memberSurfaceMap.put(userID, surfaceV);

            if (isAudioOnly || mIsAgnoreSET) {
                mm.setAudioOnly(true);
                // 纯音频状态无需等待第一个IDR到来
                mm.setFirstVideoData(true);
                // 纯音频连麦 一进房就向后台发送报表
                if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                    mediaLogsReporters.confRenderStart(mm.getUserRole(), userID);
                }
            }
        }
        // Re-entry replaces the statistics entry and resets that member's counters.
        memberStatisticsMap.put(userID, new MemberStatistics(userID));
        if (mRtcHandler != null) {
            mRtcHandler.onJoinChannelSuccess("", userID, 0);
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
        // Unknown keys return 0. Key 4122 is always 1.
        long value = 0;
        switch (key) {
            case 4112:
                value = mClientRole; //= 1 broadcaster,    =2 audience
                break;
            case 4113:
                value = mediaStatistics.userid;
                break;
            case 4115:
                value = mediaStatistics.codecFilterType;
                break;
            case 4118:
                value = mediaStatistics.gopDuration;
                break;
            case 4122:
                value = 1;
                break;
            case 4123:
                value = mediaStatistics.businessType;
                break;
            case 4124:
                value = mediaStatistics.onIsPublishing;
                break;
            case 4125:
                value = mediaStatistics.onEnterRoomSucced ? 1 : 0;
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

    private void logPushInit() {
        mediaLogsReporters.mediaLogs("pushInit", "[" + mediaStatistics.pushUrl +
                "," + this.toString() + "]");
    }

    @Override
    protected void pushStart_v3() {
        // startAlreadySend is shared by push and pull, so only one start report goes out until a
        // stop clears it.
        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        mediaStatistics.innerStartTime = System.currentTimeMillis();
        mediaStatistics.videoWidth = getVideoWidth();
        mediaStatistics.videoHeight = getVideoHight();
        mediaStatistics.cdnVideoWidth  = getMergeCanvasWidth();
        mediaStatistics.cdnVideoHeight = getMergeCanvasHight();
        super.pushStart_v3();
    }

    @Override
    protected void pushStop_v3() {
        startAlreadySend = false;
        // Duration is only recorded for sessions that entered the room.
        if(mediaStatistics.onEnterRoomSucced){
            mediaStatistics.duration = System.currentTimeMillis() - mediaStatistics.innerStartTime;
        }
        super.pushStop_v3();
    }

    protected void pushWatch_v3() {
        mediaStatistics.videoWidth = getVideoWidth();
        mediaStatistics.videoHeight = getVideoHight();
        mediaStatistics.capWidth = getParameters().targetWidth;
        mediaStatistics.capHeight = getParameters().targetHeight;
        mediaStatistics.pullDetailData = getAudioVideoStatics();
        mediaStatistics.videoMute = getVideoMute();
        mediaStatistics.conferenceType = getIsHost();
        mediaStatistics.aCaptureSize = getAudioFrameCapture();
        mediaLogsReporters.pushWatch_v3();
    }

    @Override
    protected void pullStart_v3() {
        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        mediaStatistics.innerStartTime = System.currentTimeMillis();
        super.pullStart_v3();
    }

    @Override
    protected void pullStop_v3() {
        startAlreadySend = false;
        if(mediaStatistics.onEnterRoomSucced){
            mediaStatistics.duration = System.currentTimeMillis() - mediaStatistics.innerStartTime;
        }
        super.pullStop_v3();
    }

    //这里包括获取一些qos的状态，相当于pullWatch
    protected void pullWatch_v3() {
        // Pull statistics are the per-member summary from getAudioVideoStatics.
        mediaStatistics.pullDetailData = getAudioVideoStatics();
        mediaLogsReporters.pullWatch_v3();
    }

    /**
     * The report type follows the current role.
     */
    public void pushOrpullWatch() {
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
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
        // Keys 4117 and 4119 return the same CPU and memory text. Other keys fall through to
        // getSomethingByType.
        switch (key) {
            case 4114:
                return mediaStatistics.channelID;
            case 4116:
                return mediaStatistics.sdkVersion;
            case 4117:
                return MemAndCpuStatistics.getInstance().getCPUandMemStatistics();
            case 4119:
                return MemAndCpuStatistics.getInstance().getCPUandMemStatistics();
            case 4120:
                return BatteryMetrics.getInstance().getBatteryInfo();
            case 4128:
                return (int) (mediaStatistics.masterAudioLevel * 100) + "";
            default:
                return getSomethingByType(key,ext);
        }
    }

    private int mOldBitrateParms = 0;

    private void postNerworkErrorMessage(int audioDataLost) {
        mPostEvent.postEventFromNative(12545, audioDataLost, 0, TxPushFilter.this);
        state = MomoCodec.MomoCodecState.WAIT;
        onPusherError(12545, audioDataLost);
    }

    /**
     * 这里用来获取各种统计数据
     * @param key
     * @param ext 标志是第几个，比方每一行的解码器信息， 第几条解码线程，等等
     * @return
     */
    private String getSomethingByType(int key, int ext) {
        // Returns null for keys not listed. 4103 yields "encodeW,encodeH,configured
        // bitrate,current bitrate*1000,bitrate at start,codec fps". 4105 looks up the member whose
        // id is passed in ext.
        String result = null;
        switch (key) {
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
                MemberInfomations mm = memberInfoMap.get((long) ext);
                if (mm != null) {
                    result = (mm.getUserRole() == 1 ? "M" : "S") + "," + ext;
                }
                break;
            case 12308:
                result = mediaStatistics.newUrl + "," +mediaStatistics.pushUrl;
                break;
            case 4132:
                result = ""+mediaStatistics.audioMute;
                break;
        }
        return result;
    }

    private int getVideoMute() {
        return (isAudioOnly || mMuteLocalVideo) ? 1 : 0;
    }


    @Override
    public void onMemberOut(String roomName, long userID) {
        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL, "onUserOffline:uid:" + userID + ",reason:" + 0);
        // 清除对应的成员统计
        if(memberStatisticsMap != null && memberStatisticsMap.containsKey(userID)){
            memberStatisticsMap.remove(userID);
        }
        if (memberInfoMap != null && memberInfoMap.containsKey(userID)) {
            DebugLog.d(TAG, "onMemberExit userid " + userID + " reason " + 0);
            if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                mediaLogsReporters.confRenderStop(memberInfoMap.get(userID).getUserRole(), userID, 0);
            }
        }
        //清理local
        if(memberSurfaceMap!= null && memberSurfaceMap.contains(userID)){
            memberSurfaceMap.remove(userID);
        }


        if (mVideoChannelListener != null) {
            // In attached mode the plain channel listener is told only for audio-only or
            // SEI-ignoring sessions. Otherwise the Ex listener below handles removal.
            if (!mIsAttachedMode || isAudioOnly || mIsAgnoreSET) {
                PipelineLog.getInstance().e(CLASS_LABEL, this.getClass().getSimpleName() + "----onVideoChannelRemove userID=" + userID);
                mVideoChannelListener.onVideoChannelRemove(userID, 0);
            }
        }

        //chat interface
        if (mRtcHandler != null) {
            mRtcHandler.onUserOffline(userID, 0);
        }
        //回调给业务层
        if (mViewMap != null && (mViewMap.containsKey(userID) || userID == mParameters.mUid)) {
            //如果是自己，不清理
            if (userID != mParameters.mUid) {
                mViewMap.remove(userID);
            }

            if (this.mIsAttachedMode) {
                if (mVideoChannelListenerEx != null) {
                    PipelineLog.getInstance().e(CLASS_LABEL, this.getClass().getSimpleName() + "----onVideoChannelRemoveExt userID=" + userID);
                    mVideoChannelListenerEx.onVideoChannelRemove(userID, 0);
                }
            } else if (mVideoTextureListener != null) {
                mVideoTextureListener.onVideoChannelRemove(userID, 0);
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
    public void onRoomAudioMuted(String roomName, long userID , boolean bMute) {
        MemberStatistics av = memberStatisticsMap.get(userID);
        if(av != null ) {
            av.onUserMuteAudio(bMute);
        }
        if (mRtcHandler != null) {
            mRtcHandler.onUserMuteAudio((int)userID, bMute);
        }
    }

    @Override
    public void onStartPublishCDNStream(int errCode, String errMsg){
        if (errCode == 0) {
            mPostEvent.postEventFromNative(4104, errCode, 0, this);
        }
    }

    @Override
    public void onStopPublishCDNStream(int errCode, String errMsg){
        Log.e(TAG, "onStopPublishCDNStream: err:" +errCode + "msg:" + errMsg);
    }

    @Override
    public void onSetMixTranscodingConfig(int errCode, String errMsg){
        Log.e(TAG, "onSetMixTranscodingConfig: err:" +errCode + "msg:" + errMsg);
    }

    @Override
    public void onClearMixTranscodingConfig(int errCode, String errMsg){
        Log.e(TAG, "onClearMixTranscodingConfig: err:" +errCode + "msg:" + errMsg);
    }

    @Override
    public void onRoomVideoMuted(String roomName, long userID , boolean bMute) {
        MemberStatistics av = memberStatisticsMap.get(userID);
        if(av != null) {
            av.onUserMuteVideo(bMute);
        }
        if (mRtcHandler != null) {
            mRtcHandler.onUserMuteVideo((int) userID, bMute);
        }
    }

    @Override
    public void onHasVideo(String roomName, long userID , int streamType) {
        DebugLog.pf(TAG,"");
        if(this.getContext() == null){
            return;
        }
        MemberInfomations mm = memberInfoMap.get(userID);
        //已经有数据来了
        if (mm != null && !mm.isAlreadyGetFirstVideoData()) {
            DebugLog.d(TAG, "txlive get first idr");
            mm.setFirstVideoData(true);
            if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                mediaLogsReporters.confRenderStart(mm.getUserRole(), userID);
            }
        }
        // MRtc回调
        if (mRtcHandler != null) {
            mRtcHandler.onFirstRemoteVideoDecoded(userID, width , height,  0);
        }
        if (memberSurfaceMap!=null && mVideoChannelListener != null) {
            SurfaceView surfaceV = memberSurfaceMap.get(userID);
            if(surfaceV != null) {
                // The surface is always reported as 176x176. Only members given a surface in
                // onMemberIn (never the local user) get this callback.
                mVideoChannelListener.onVideoChannelAdded((int) userID, surfaceV, 176, 176);
            }
        }
    }

    @Override
    public void onNoVideo(String roomName, long userID, int streamType) {
        DebugLog.pf(TAG,"");
    }

    @Override
    public void onStartPlay(String roomName, long userID , int streamType) {
        DebugLog.pf(TAG,"");
    }

    /**
     * Per-user status. The entry for the local uid drives the send statistics; every other entry
     * adds to receive totals and to that member's statistics.
     */
    @Override
    public void onStatus(String roomName, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> statusArrayList) {
        long vRecv = 0;
        long aRecv = 0;
        boolean hasMembers = false;
        boolean jitterbuffer = true;
        for (TXILiveRoomDefine.TXILiveRoomStatus status : statusArrayList) {
            DebugLog.pf(TAG,"roomid "+ roomName +" Parameters.mUid " + mParameters.mUid + " " + status.userId);
            if (status.userId == mParameters.mUid) {
                mVideoBitrate = status.videoBitrate;
                mAudioCacheDuration = status.audioCacheDuration;
                mVideoCacheDuration = status.videoCacheDuration;
                mediaStatistics.aSendSize = status.audioTotalBytes;
                mediaStatistics.vSendSize = status.videoTotalBytes;
                mediaStatistics.sendsize = mTxbytes = status.videoTotalBytes + status.audioTotalBytes;
                mediaStatistics.gopDuration = status.videoGop;
                /**
                 * 由于通知上层使用的是MediaInfo中的字段，不是 MRtcStats中的字段，所以要更新上去
                 */
                mediaStatistics.audioBitrate = status.audioBitrate;
                mediaStatistics.videoBitrate = status.videoBitrate;
                mediaStatistics.videoFramerate = status.videoFps;
                mediaStatistics.appCpu = status.appCpu;
                mediaStatistics.sysCpu = status.sysCpu;
                // txBytes is the growth since the previous status, e.g. 130000 now minus 100000
                // before gives 30000.
                mMRtcStats.txBytes = status.videoTotalBytes + status.audioTotalBytes - mPreRtcStats.txBytes;
                mPreRtcStats.txBytes = status.videoTotalBytes + status.audioTotalBytes;
                DebugLog.pf(TAG,"1 videoTotalBytes " + status.videoTotalBytes + " audioTotalBytes " + status.audioTotalBytes);
            } else {
                mReceiveVideoSize += status.videoTotalBytes;
                getmReceiveAudioSize += status.audioTotalBytes;
                mReceiveSize = mRxbytes = mRxbytes + status.videoTotalBytes + status.audioTotalBytes;
                vRecv += status.videoTotalBytes;
                aRecv += status.audioTotalBytes;
                // 个人数据就从这里走
                MemberStatistics av = memberStatisticsMap.get(status.userId);
                if(av != null) {
                    av.audioBitrate = status.audioBitrate;
                    av.videoBitrate = status.videoBitrate;
                    av.videoFramerate = status.videoFps;
                    av.vReceiveSize = status.videoTotalBytes;
                    av.aReceiveSize = status.audioTotalBytes;
                    av.receiveSize = av.aReceiveSize + av.vReceiveSize;
                    av.videoWidth = status.videoWidth;
                    av.videoHeight = status.videoHeight;
                    av.audioDelay = status.audioCacheDuration;
                    av.videoDelay = status.videoCacheDuration;
                    av.audioPlayLag += status.audioBlockCount;
                }
                // audioPlayLag is bumped below only when every remote entry in this callback
                // reported at least one audio block. An empty list leaves it alone and sets all
                // receive sizes to 0.
                if (status.audioBlockCount == 0) {
                    jitterbuffer = false;
                }
                hasMembers = true;
                // rx 是会有两路，所以总的方法就是进行-上一次的值，这是不准确的做法，暂时这么处理
                mMRtcStats.rxBytes = (int)(vRecv + aRecv) - mPreRtcStats.rxBytes ;
                mPreRtcStats.rxBytes = (int)(vRecv + aRecv) ; // 保存这次接受的数据为上次接收的数据
                DebugLog.pf(TAG,"2 videoTotalBytes " + status.videoTotalBytes + " audioTotalBytes " + status.audioTotalBytes);
            }
        }
        if (mRtcStatsUpdataHandle != null) {
            mRtcStatsUpdataHandle.onRtcStats(mMRtcStats);
        }
        if (hasMembers && jitterbuffer) {
            mediaStatistics.audioPlayLag += 1;
        }
        mediaStatistics.vReceiveSize = vRecv;
        mediaStatistics.aReceiveSize = aRecv;
        mediaStatistics.receiveSize = vRecv + aRecv;
    }

    @Override
    public void onKickOut() {
        DebugLog.pf(TAG,"");
    }

    @Override
    public void onRoomClosed(String s) {
        DebugLog.pf(TAG,"");
    }

    @Override
    public void onEvent(long userId, int scode, String msg) {
        DebugLog.pf(TAG,"id " + userId + " " + scode + " [" + msg + "]");
        // 13011 fixes the first audio render time once (0 means not yet set) and starts the report
        // for the current role. 13013 carries the server address in msg.
        if (scode == 13011) {
            if (mediaStatistics.audioRenderTime == 0) {
                mediaStatistics.audioRenderTime = System.currentTimeMillis() - mediaStatistics.innerStartTime;
            }
            if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                pushStart_v3();
            } else {
                pullStart_v3();
            }
        } else if (scode == 13013) {
            if (msg != null) {
                mediaStatistics.serverIp = msg;
            }
        }
    }

    @Override
    public void onDebugLog(String s) {

    }


    public long getUserID() {
        return mParameters.mMid;
    }

    /**
     * Records the error, posts event 8448 and the pusher error at once. It then tells the RTC
     * handler on the main thread, both onError and onUserOffline for the local id. The codes
     * listed only add a PK log line.
     */
    private void NotifyError(final int error) {

        switch (error) {
            case -102048:
            case -102046:
            case -102044:
            case -102034:
            case -102033:
                Log.e(TAG, "=========== NotifyError, PK ERROR:" + error);
                break;
            default:
                break;
        }
        mediaStatistics.errcode = error;
        PipelineLog.getInstance().e(CLASS_LABEL, this.getClass().getSimpleName() + "TX_ERROR_SYSTEM" + error);
        if(mPostEvent != null) {
        	mPostEvent.postEventFromNative(8448, error, 0, this);
        }
        final int err = error;
        onPusherError(8448, error);
        if (mUIHandler != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRtcHandler != null) {
                        mRtcHandler.onError(err);
                        mRtcHandler.onUserOffline(getUserID(), err);
                    }
                }
            });
        }
    }

    /**
     * 用来回调通知的错误
     */
    @Override
    public void onError(int error, String errorMessageIn) {
        // Code 0 is not an error and is dropped.
        if (error == 0){//没错误
            return;
        }
        DebugLog.pf(TAG, "====== onError:" + error + ", errorMessage" + errorMessageIn);
        NotifyError(error);
    }

    @Override
    public void onWarning(long roomId, int warn, String msg) {
        DebugLog.pf(TAG,"");
        if (warn == 12001) {
            // 重连超时
            if(mMRtcConnectHandler != null) {
                mMRtcConnectHandler.onReconnectTimeout();
            }
        }
    }

    @Override
    public void addExtAudio(ISurroundMusic mixAudio) {
        super.addExtAudio(mixAudio);
        if (!(mixAudio instanceof ExtAudioWrapper)) {
            throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
        }

        if (this.mMixAudioWrap != null) {
            ((ExtAudioWrapper) mMixAudioWrap).surroundClear();
            ((ExtAudioWrapper) mMixAudioWrap).setAudioWrapperListener(new ExtAudioWrapper.PushFilterAudioWrapperListener() {
                public void OnStartSurroundMusic(String pathFile) {
                }

                public void OnStopSurroundMusic() {
                }

                public void setHeadSet(boolean wireSet) {
                }

                public int getStreamerType() {
                    return 2;
                }

            });
            ((ExtAudioWrapper) mMixAudioWrap).setChannelNum(1);
        }
    }

    /**
     * 设置拓展参数
     * @param para
     */
    public void setEngineParameters(String para) {

    }

    /**
     * 重新设置参数，分辨率，帧率， 目标帧率等
     * @param params
     */
    @Override
    public void setParameters(MRRecordParameters params) {
        super.setParameters(params);
        // Reads back the parameters stored by the base class. Anything other than
        // LinkMicParameters fails this cast.
        this.mParameters = (LinkMicParameters) mrCoreParameters;
        if (mParameters != null) {
        }
    }

    public void setEncryptionSecret(String secret) {

    }

    public void setEncryptionMode(String encryptionMode) {

    }

    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handler) {

    }

    public void linkOtherAnchor(long sessionId, long uid) {
        DebugLog.pf(TAG,"");
    }

    public void unlinkOtherAnchor(long sessionId, long uid) {
        DebugLog.pf(TAG,"");
    }

    //sei

    private String getSeiAddTs(String sei) {
        if (TextUtils.isEmpty(sei)) {
            return "";
        }
        try {
            JSONObject jb = new JSONObject(sei);
            if (jb.has("ts")) {
                jb.remove("ts");
            }
            jb.put("ts", getNetAnchorTime());
            if (jb.has("conf") && mIsAgnoreSET) {
                jb.remove("conf");
            }
            return jb.toString();
        } catch (JSONException e) {
        }
        return sei;
    }

    /**
     * Json方式发送混流位置配置信息，以及其他特殊信息
     * 这个可以外部来提供
     * @param pos 布局信息
     */
    public void setJsonForPostion(String pos) {
        if (mParameters == null || pos == null)
            return;
        if( mrCoreParameters == null){
            return;
        }
        if(OneSecWrapper.instance().getOneSec() == null || !mediaStatistics.onEnterRoomSucced || mSei == null || mSei.isEmpty()){
            return;
        }
        TXILiveRoomDefine.TXILiveRoomTranscodingConfig cfg = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
        assert cfg != null;
        if (mParameters.mergeCanvaWidth > 0) {
            cfg.videoWidth = mParameters.mergeCanvaWidth;
            cfg.videoHeight = mParameters.mergeCanvaHeight;
        } else {
            cfg.videoWidth = mParameters.videoWidth;
            cfg.videoHeight = mParameters.videoHeight;
        }

        // 业务层SEi直接给透传下去
        cfg.mixExtraInfo = mSei;
        ArrayList<TXILiveRoomDefine.TXILiveRoomMixUser> userArrayList = OneSecWrapper.instance().getOneSec().getmMixUsers();
        assert userArrayList != null;
        // The list is rebuilt from scratch on every call and always starts with the host tile
        // recorded in onRoomEntered.
        userArrayList.clear();
        // From here on cfg has already been changed. An early return below, for a missing "mid" or
        // an empty array, leaves the new canvas size and a host-only list in cfg without sending
        // it.
        userArrayList.add(mMixHost);
        JSONObject jb = null;
        try {
            try {
                jb = new JSONObject(pos);
                if (jb.has("ts")) {
                    jb.remove("ts");
                }
                // The "ts" field is always replaced with the current net anchor time. If pos is
                // not valid JSON it is left as it is and the parse just below throws, which ends
                // the call through the outer catch.
                jb.put("ts", getNetAnchorTime());
            } catch (JSONException e) {
                jb = null;
            }
            if (jb != null) {
                pos = jb.toString();
            }
            JSONObject obj = new JSONObject(pos);
            String ts = "";
            if (obj != null && obj.has("mid")) {
                ts = obj.getString("mid");
            }
            // A layout without a non-empty "mid" is ignored.
            if (TextUtils.isEmpty(ts)) {
                return;
            }
            if (obj != null) {
                JSONArray array = null;
                // "conf" takes precedence over "has" when both are present. With neither, or with
                // an empty array, nothing is sent.
                if (!obj.has("conf")) {
                    if (!obj.has("has")) {
                        return;
                    }
                    array = obj.getJSONArray("has");
                } else {
                    array = obj.getJSONArray("conf");
                }

                if (array == null || array.length() == 0) {
                    return;
                }
                // Guest tiles get zOrder 2, 3, … in array order. The host stays at 1.
                int zOrder = 2;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj1 = (JSONObject) array.get(i);
                    String id = "";
                    double x = 0;
                    double y = 0;
                    double w = 1;
                    double h = 1;
                    int z = 1;
                    double alpha = 1;
                    String renderMode = "";
                    TXILiveRoomDefine.TXILiveRoomMixUser mixUser = new TXILiveRoomDefine.TXILiveRoomMixUser();
                    if (obj1 != null && obj1.has("id")) {
                        id = obj1.getString("id");
                        mixUser.userId = obj1.getLong("id");
                    }
                    if (obj1 != null && obj1.has("x")) {
                        x = obj1.getDouble("x");
                        // Position and size are fractions of the mix canvas. x and y are
                        // truncated, w and h rounded. On a 720-wide canvas x=0.5 gives 360, and
                        // w=0.3333 gives (int)(239.98+0.5)=240.
                        mixUser.x = (int)(x * cfg.videoWidth);
                    }
                    if (obj1 != null && obj1.has("y")) {
                        y = obj1.getDouble("y");
                        mixUser.y = (int)(y * cfg.videoHeight);
                    }
                    if (obj1 != null && obj1.has("w")) {
                        w = obj1.getDouble("w");
                        mixUser.width = (int)(w * cfg.videoWidth + 0.5);
                    }
                    if (obj1 != null && obj1.has("h")) {
                        h = obj1.getDouble("h");
                        mixUser.height = (int)(h * cfg.videoHeight + 0.5);
                    }
                    if (obj1 != null && obj1.has("z")) {
                    }
                    if (obj1 != null && obj1.has("alpha")) {
                        alpha = obj1.getDouble("alpha");
                    }
                    if (obj1 != null && obj1.has("renderMode")) {
                        renderMode = obj1.getString("renderMode");
                    }

                    // In PK mode every listed tile is tied to the other room, otherwise to the
                    // host's own room.
                    if (mIsPKMode) {
                        mixUser.roomId = mPKRoomName;
                    } else {
                        mixUser.roomId = mMixHost.roomId;
                    }
                    // An entry carrying the host's own id replaces the host tile and keeps zOrder
                    // 1 and the host's room id. Its geometry comes from the JSON.
                    if (mixUser.userId != mMixHost.userId) {
                        mixUser.zOrder = zOrder++;
                        userArrayList.add(mixUser);
                    } else {
                        userArrayList.remove(mMixHost);
                        mixUser.zOrder = 1;
                        mixUser.userId = mMixHost.userId;
                        mixUser.roomId = mMixHost.roomId;
                        userArrayList.add(mixUser);
                    }
                }
                cfg.mixUsers = userArrayList;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // Only sent once the room is entered. The same check exists at the top, so only the
        // mixUsers condition is new here.
        if(OneSecWrapper.instance().getOneSec() != null && cfg.mixUsers != null && mediaStatistics.onEnterRoomSucced) {
            OneSecWrapper.instance().getOneSec().setMixTranscodingConfig(cfg);
        }
    }

    /**
     * 配置推流信息，只有房主才配置
     *
     * @isOwnner 自己是不是房主
     */
    private void configPublisher(boolean isOwner, int nWidth, int nHeight , int videobitratekbps, int fps, String rtmpPath ){
        // A null path becomes "". Non-owners return before any CDN setup.
        DebugLog.pf(TAG,""+ isOwner + "/" + rtmpPath);
        if (rtmpPath == null) {
            rtmpPath = "";
        }
        if (!isOwner) {
            return;
        }
        configLiveTransCoding(rtmpPath);
    }


    /**
     * 如果有推流地址，就开始推到CDN
     */
    private void configLiveTransCoding(String rtmpPath) {
        // Needs both an engine and a non-empty path; otherwise it only logs.
        DebugLog.pf(TAG,"" + rtmpPath);
        if(OneSecWrapper.instance().getOneSec() == null || (rtmpPath == null || rtmpPath.isEmpty())){
            Log.e(TAG,"configLiveTransCoding Error, tx instance:" + OneSecWrapper.instance().getOneSec() + " rtmppath:" + rtmpPath);
            return;
        }

        OneSecWrapper.instance().getOneSec().startPublishCDNStream(rtmpPath);

    }


    public void changeVideoEncodeSize() {
        DebugLog.pf(TAG,"");
    }

    private void setVideoBitrate() {
        if (mParameters == null) {
            return;
        }

        DebugLog.pf(TAG,"setVideoProfileEx1 bitrate:" + mParameters.encodeWidth + "<>" + mParameters.encodeHeight + "<>" + mParameters.videoBitrate
                + "<mergecanvasWidth>" + mParameters.mergeCanvaWidth);
        if(!isAudioOnly){ //纯音频状态下不需要设置分辨率
        }
    }


    public boolean getIsMusic() {
        return mIsStartMusic;
    }

    // 这个Key 是单独配置的
    public void setChannelkey(String key) {
        mChannelKey = key;
    }

    public void updateChannelkey(String key) {
        mChannelKey = key;
    }

    public void registerAudioFrameObserver(boolean register) {
    }

    /**
     * Enters the room only when a channel key is set; otherwise nothing is sent. Role code 2 is
     * used for audiences, 1 for everyone else. Statistics keep bitrate in kbit/s, e.g. 800000
     * becomes 800.
     */
    private final void joinChannel(final String channelId,final int uid,final String userSig) {
        DebugLog.pf(TAG,"" + channelId +"/" + uid);
        mChannelID = channelId;
        mUserSig = userSig;
        mVideoBitrate = mParameters.videoBitrate;
        mediaStatistics.videoBitrate = mParameters.videoBitrate / 1000;
        if(mChannelKey != null){
            if (mClientRole == CLIENT_ROLE_AUDIENCE) {
                OneSecWrapper.instance().getOneSec().enterSdkRoom(mSDKAppID, mParameters.mUid, channelId, -1, mChannelKey.getBytes(), 2, mParameters.isHost, mVideoBitrate, mUserSig, mAudioProfile);
            } else {
                OneSecWrapper.instance().getOneSec().enterSdkRoom(mSDKAppID, mParameters.mUid, channelId, -1, mChannelKey.getBytes(), 1, mParameters.isHost, mVideoBitrate, mUserSig, mAudioProfile);
            }
        }

    }

    public void setVoicebackwardsEnable(boolean enable) {

    }

    /**
     * Before room entry, or without an engine, the request is only stored and onRoomEntered makes
     * the connection.
     */
    public void connectOtherRoom(String otherRoomName, long otherUserId) {
        if (OneSecWrapper.instance().getOneSec() != null && mediaStatistics.onEnterRoomSucced) {
            Log.e(TAG, "=========== 业务层调用 connectOtherRoom  onRoomEntered: mPKRoomName:" + mPKRoomName + ", mPKUserId:" + mPKUserId);
            OneSecWrapper.instance().getOneSec().connectOtherRoom(otherRoomName, otherUserId);
        } else {
            Log.e(TAG, "=========== 业务层调用 connectOtherRoom 腾讯对象为NULL  onRoomEntered: mPKRoomName:" + mPKRoomName + ", mPKUserId:" + mPKUserId);
            mIsPKMode = true;
            mPKRoomName = otherRoomName;
            mPKUserId = otherUserId;
        }
    }

    public void disconnectOtherRoom() {
        Log.e(TAG, "========= 1 disconnectOtherRoom: ");
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().disconnectOtherRoom();
            Log.e(TAG, "========= 2 disconnectOtherRoom: ");
        }
    }

    /**
     * Runs under the join lock so it cannot overlap engine setup or a texture send. The delegate
     * and listener are detached before quitRoom and destory.
     */
    private void release() {
        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL,"TXPushFilter release");
        isRelease = true;
        mStartPush = false;
        synchronized (mJoinChannalObj) {
            if(OneSecWrapper.instance().getOneSec() != null) {
                OneSecWrapper.instance().getOneSec().clearMixTranscodingConfig();
                OneSecWrapper.instance().getOneSec().stopPublishCDNStream();
                OneSecWrapper.instance().getOneSec().setAudioDelegate(null);
                OneSecWrapper.instance().getOneSec().setLiveRoomListener(null);
                OneSecWrapper.instance().getOneSec().quitRoom();
                OneSecWrapper.instance().getOneSec().destory();
            }
        }
    }

    public Surface codecSurface() {
        return null;
    }

    public void reCreateSelf() {
        DebugLog.pf(TAG,"");
        TxPushFilter filter = (TxPushFilter) MomoPipelineExtFactory.createTxPushFilter(getContext(),
                this.mManager, mManager.getRootRender(), mManager.getPostEvent(), mParameters);
        mManager.setSourceSound(filter);
        mManager.appendCodecFilter(filter, mrCoreParameters);
    }

    public void setRole(int role) {
        DebugLog.pf(TAG,"" + role);
        mClientRole = role;
    }

    /**
     * Returns -1, changing nothing, when the role is unchanged or there is no engine. Otherwise
     * the old role's report stops here; the new one starts on the next onEvent 13011.
     */
    public int changeRole(int role) {
        DebugLog.pf(TAG,"" + role);
        PipelineLog.getInstance().e(CLASS_LABEL,"call changeRole:"+role);
        int ret = 0;
        if (role != mClientRole && OneSecWrapper.instance().getOneSec() != null) {
            mClientRole = role;
            if (mClientRole == CLIENT_ROLE_AUDIENCE) {
                pushStop_v3();
                mediaStatistics.publishType = "TencentAudience";
                OneSecWrapper.instance().getOneSec().changeAVRole(false);
            } else   {
                pullStop_v3();
                mediaStatistics.publishType = "M".equals(getIsHost()) ? "TencentMaster" : "TencentSlaver";
                OneSecWrapper.instance().getOneSec().changeAVRole(true);
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * 启动双码流功能
     *
     * @param mode
     */
    public void enableDualStreamMode(boolean mode) {
        DebugLog.pf(TAG,"" + mode);
        PipelineLog.getInstance().e(CLASS_LABEL,"call enableDualStreamMode:"+mode);
        mEnableExternStreamMode = mode;
    }

    public void requestExpectStream(int width, int height) {
        DebugLog.pf(TAG,"");
    }

    public void setVideoMixerBackgroundImgUrl(String url) {
        DebugLog.pf(TAG,"setVideoMixerBackgroundImgUrl:" + url);
        if(OneSecWrapper.instance().getOneSec() != null) {
            TXILiveRoomDefine.TXILiveRoomTranscodingConfig cfg = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
            cfg.backgroundPicUrl = url;
            if(cfg.mixUsers != null && mediaStatistics.onEnterRoomSucced) {
                OneSecWrapper.instance().getOneSec().setMixTranscodingConfig(cfg);
            }
        }
    }

    /**
     * 设置音频配置
     *
     * @param profile 音频配置，取值1-3，其他值忽略
     */
    public void setAudioProfile(int profile, final int scenario) {
        // Only 1 to 3 are kept, for the next joinChannel. The scenario is not stored.
        if ( profile <= 0 || profile > 3) {
            return;
        }
        mAudioProfile = profile;
    }

    public void adjustRemoteUserVolumeScale(long userID, float volumeScale) {
    }

    public void setForceChangeAudioRouter(boolean overrideDefault, boolean mode) {
    }

    /**
     * 更新推流地址
     * @param path 路径为rtmp地址
     */
    public void updateRtmpUrl(String path) {
        // The new URL is recorded and reported only when an event sink exists.
        if (path == null) {
            return;
        }
        if (mPostEvent != null) {
            mediaStatistics.newUrl = path;
            mediaLogsReporters.pushRestart(path, mediaStatistics.pushUrl);
            mPostEvent.postEventFromNative(12308, 0, 0, this);
        }
    }


    private byte[] mLoopData = null;
    /**
     * Reuses one buffer and reallocates only when the requested size changes.
     */
    protected byte[] getLoopData(int size) {
        if (mLoopData == null || mLoopData.length != size) {
            mLoopData = new byte[size];
        }
        return mLoopData;
    }

    //------------------------------------------------------------- 标准接口------------------------------------------------------------------------------//
    /**
     * 推流开始
     *
     * @param parameters 推流参数
     * @param eglContext EGLContext
     */
    @Override
    public void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        // Starts the session. Calling it again while mPlayStatus is 1 only swaps the parameters
        // and returns. The cast check throws InvalidParameterException for anything other than
        // LinkMicParameters. Fake frames run only in simulator mode with video neither muted nor
        // audio-only.
        DebugLog.pf(TAG,"");
        super.startRecord(parameters,eglContext);
        if(null == parameters){
            return;
        }
        mrCoreParameters = parameters;

        if(mrCoreParameters.isRunSimulators && !mMuteLocalVideo && !isAudioOnly) {
            if(mFakeFrameThread == null) {
                mFakeFrameThread = new SoftFakeFrameThread("live-media-aFFrame");
                mFakeFrameThread.start();
            }
        }

        if (!(mrCoreParameters instanceof LinkMicParameters)) {
            throw new InvalidParameterException("Parameters error");
        }



        PipelineLog.getInstance().e(CLASS_LABEL, "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:" + mrCoreParameters.videoHeight
                + ",visualWidth:" + mrCoreParameters.visualWidth + ",visualHeight:" + mrCoreParameters.visualHeight
                + ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight + ",videoBitrate:" + mrCoreParameters.videoBitrate
                + ",audioBitrate:" + mrCoreParameters.audioBitrate + ",videoFPS:" + mrCoreParameters.videoFPS + ",codecFPS:" + mrCoreParameters.mCodecRate
                + ",mergeCanvasWidth:" + ((LinkMicParameters)mrCoreParameters).mergeCanvaWidth + ",mergeCanvasHeight:" + ((LinkMicParameters)mrCoreParameters).mergeCanvaHeight
                + ",codecFPS:" + mrCoreParameters.mCodecRate + ",isHard:"  + mrCoreParameters.mType);

        mParameters = (LinkMicParameters) mrCoreParameters;
        if (mPlayStatus == 1) {
            return;
        }
        MemAndCpuStatistics.getInstance().start();

        mediaStatistics.pushUrl = mrCoreParameters.mRtmpPath;
        mOldBitrateParms = mrCoreParameters.videoBitrate;
        mediaStatistics.userid = mParameters.mUid;
        mediaStatistics.channelID = mParameters.mChannel;
        mediaStatistics.videoBitrateSetByuser = mParameters.videoBitrate;
        mediaStatistics.audioBitrateSetByUser = 64000;
        mediaStatistics.innerStartTime = System.currentTimeMillis();
        mediaStatistics.isSimulators = mrCoreParameters.isRunSimulators? 1 : 0;

        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            mediaStatistics.publishType = "M".equals(getIsHost()) ? "TencentMaster" : "TencentSlaver";
        } else {
            mediaStatistics.publishType = "TencentAudience";
        }
        mAudioProcess = new AudioProcess();

        if (momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }

        isRelease = false;
        mHavaPublish = false;
        bStartPublised = false;

        if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality()) {
            setAudioHighQualityParameters(true);
        }

        // Engine setup runs under the same lock as release and texture sending, so a frame cannot
        // reach a half-created or destroyed engine. The listener is registered before joinChannel
        // so onRoomEntered comes back to this filter.
        synchronized (mJoinChannalObj) {
            mVideoBitrate = mParameters.videoBitrate;
            OneSecWrapper.instance().init(this.getContext(), mSDKAppID, mParameters.mUid);
            setEnableSpeakerphone(mSpeakerphoneEnable);
            if(OneSecWrapper.instance().getOneSec() != null) {
                TXILiveRoomDefine.TXILiveRoomTranscodingConfig cfg = OneSecWrapper.instance().getOneSec().getTranscondingConfig();
                assert cfg != null;
                cfg.videoWidth = mrCoreParameters.mergeCanvaWidth;
                cfg.videoHeight = mrCoreParameters.mergeCanvaHeight;
                cfg.videoFramerate = mrCoreParameters.videoFPS;
                // Mix settings come from the merge canvas and the configured fps. Bitrate converts
                // bit/s to kbit/s, e.g. 800000 becomes 800.
                cfg.videoGOP = 1;
                cfg.videoBitrate = mrCoreParameters.videoBitrate / 1000;  //注意这里混流单位是kbit/s, 而prameters里面是bit/s
            }
            // Applies mEnableVideo, which setAudioOnly(true) clears. Audio-only therefore has to
            // be set before this point to take effect.
            enableVideo(mEnableVideo);
            if (mEnableAgoraLog) {
                enableConfLog(mEnableAgoraLog, mPathLog);
            }

            OneSecWrapper.instance().getOneSec().setLiveRoomListener(this);
            //房间进入
            joinChannel(mParameters.mChannel, mParameters.mUid, mParameters.mUserSig);

            OneSecWrapper.instance().getOneSec().setAudioDelegate(new TXILiveRoomAudioDelegateAdapter() {
                // Runs for every captured microphone frame. Steps, in order: log once every 200
                // frames; copy the PCM for the vocal callback; mix in the ExtAudioWrapper
                // accompaniment and write the mix back into the frame's own array; then, only
                // while a callback is registered and startAudioRecord has been called, mix in
                // remote audio queued by onPlaybackAudioFrame and hand a stereo frame to the
                // pipeline. Always returns true.
                public boolean onRecordAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame playPcm) {
                    byte[] aByte2 = playPcm.audioData;
                    if (mPcmNumsk % 200 == 0) {
                        PipelineLog.getInstance().v(CLASS_LABEL,"onRecordFrame samples.len" + aByte2.length + " numOfSamples:");
                    }
                    mPcmNumsk++;

                    SavedFrames afBuff = null;
                    SavedFrames outdate = null;

                    //1.发送原始pcm数据
                    byte[] tmp = new byte[aByte2.length];
                    if(!mMuteSingerAudio){
                        System.arraycopy(aByte2, 0, tmp, 0, aByte2.length);
                    }
                    if(mRecordPcmDataCallback != null){
                        // The vocal callback always reports 44100 Hz, whatever mSampleRate holds.
                        mRecordPcmDataCallback.onPcmDateCallback(getUserID(),tmp,44100,false);
                    }
                    //2混音处理
                    if (null != mMixAudioWrap) {
                        ((ExtAudioWrapper) mMixAudioWrap).setSlaveAudioLevel(mSlaveAudioLevel);
                        ((ExtAudioWrapper) mMixAudioWrap).setChannelNum(1);
                        afBuff = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(tmp, mSampleRate));
                        // 改造 aByte 携带 afBuffer
                        if (afBuff != null && afBuff.frameByteBuffer != null) {
                            // Overwrites the captured frame in place with the mixed accompaniment,
                            // reading exactly aByte2.length bytes from the wrapper's buffer.
                            afBuff.frameByteBuffer.get(aByte2, 0, aByte2.length);
                        }
                    }
                    //回调
                    if(null != mAudioCallback && mAudioRecordStart) {
                        if (null != mMixAudioWrap) {
                            if (mAudioProcess != null) {
                                // The queued remote audio is taken at full level. The master level
                                // is applied through the room engine in setMasterAudioLevel, not
                                // here.
                                mAudioProcess.setMasterAudioLevel(1.0f);
                                outdate = mAudioProcess.getSurroundData();
                            }
                            if (outdate != null) {
                                ByteBuffer fdata = null;
                                if (afBuff != null) {
                                    // Mixes the queued remote frame with the accompaniment mix
                                    // when there is one, otherwise with the raw capture copy. The
                                    // length passed is the remote frame's size.
                                    fdata = mAudioProcess.normalize_mix(afBuff.getFrameBytesData(), outdate.getFrameBytesData(), outdate.getframeSize());
                                } else {
                                    fdata = mAudioProcess.normalize_mix(tmp, outdate.getFrameBytesData(), outdate.getframeSize());
                                }
                                if (fdata != null) {
                                    //这个使用混音后的回调
                                    outdate = new SavedFrames(fdata.array(), outdate.getTimeStamp());
                                }
                            }
                        }

                        if (outdate != null) {
                            // The stereo buffer is twice the mono frame size, e.g. a 1024-sample
                            // mono frame gives 2048. When an accompaniment mix exists its frame
                            // size is used.
                            int size = (afBuff != null ? afBuff.getframeSize() : outdate.getframeSize()) * 2;
                            // getLoopData hands back the same array whenever the size matches, so
                            // every frame sent to mAudioCallback shares one buffer.
                            byte[] stereo = getLoopData(size);
                            byte[] buffer = outdate.getFrameBytesData();
                            AudioMixerNative.monoToStereo(buffer, outdate.getframeSize(), stereo);
                            SavedFrames o = new SavedFrames(stereo, mSampleRate);
                            o.setAudioWrapper(false);
                            if (null != mAudioCallback) {
                                mAudioCallback.onAudioFrameAvailable(o);
                                if (mAudioFrameIndex++ % 50 == 0) {
                                    PipelineLog.getInstance().e(CLASS_LABEL, "=====replace======:TX send pcm to IJK " );
                                }
                            }
                        }else{
                            // Path with no queued remote audio: the raw capture copy is turned
                            // into stereo, doubling its length, e.g. 2048 mono bytes become 4096.
                            int size = tmp.length * 2;
                            byte[] stereo = getLoopData(size);
                            byte[] buffer = tmp;
                            AudioMixerNative.monoToStereo(buffer, tmp.length,stereo);
                            SavedFrames o = new SavedFrames(stereo, mSampleRate);
                            o.setAudioWrapper(false);
                            if (null != mAudioCallback) {
                                mAudioCallback.onAudioFrameAvailable(o);
                                if (mAudioFrameIndex++ % 50 == 0) {
                                    PipelineLog.getInstance().e(CLASS_LABEL, "=====replace======:TX send pcm to IJK " );
                                }
                            }
                        }
                    }
                    return true;
                }

                // Remote playback audio. For an audience the stereo frame goes straight to the
                // pipeline callback. For a broadcaster it is folded to mono, so the length halves
                // (4096 bytes become 2048), and queued in mAudioProcess. The next
                // onRecordAudioFrame takes it from there as surround data to mix into the outgoing
                // audio.
                public boolean onPlaybackAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame playPcm) {
                    byte[] aByte2 = playPcm.audioData;

                    if (mClientRole == CLIENT_ROLE_AUDIENCE) {
                        // 观众不用混音， 不用转出单声道
                        byte[] keepByte = aByte2;
                        mAudioCallback.onAudioFrameAvailable(new SavedFrames(keepByte, System.currentTimeMillis()));
                    } else {
                        byte[] singerData = new byte[aByte2.length / 2];
                        AudioMixerNative.stereoToMono(aByte2, aByte2.length, singerData);
                        mAudioProcess.putSurroundData(new SavedFrames(singerData, System.currentTimeMillis()));
                    }
                    return true;
                }

                public boolean onPlayPcmData(long userID, TXILiveRoomDefine.TXILiveRoomAudioFrame playPcm) {
                    return true;
                }

                // An empty speaker list triggers no callbacks. User ids are narrowed to int for
                // AudioVolumeWeight.
                public void onReportAudioVolumeIndicationOfSpeakers(List<TXIAudioVolumeInfo> speakers) {
                    int total = speakers.size();
                    if (total > 0) {
                        AudioVolumeWeight[] inspeakers = new AudioVolumeWeight[total];
                        int i = 0;
                        for (TXIAudioVolumeInfo qspeaker : speakers) {
                            AudioVolumeWeight speaker = new AudioVolumeWeight();
                            speaker.uid = (int)(qspeaker.userId);
                            speaker.volume = qspeaker.volume;
                            inspeakers[i++] = speaker;
                        }

                        if (mRtcAudioHandler != null) {
                            mRtcAudioHandler.onAudioVolumeIndication(inspeakers, total);
                        }
                        if (mRtcAudioHandlerEx != null) {
                            mRtcAudioHandlerEx.onAudioVolumeIndication(inspeakers, total);
                        }
                    }
                }

                // Status 2 reports the end of the music; startSurroundMusic reports 1.
                public void onMusicPlayFinish() {
                    setSurroundMusicStatus(null, 2, 0);
                    if(mRtcHandler != null){
                        mRtcHandler.onAudioMixingFinished();
                    }
                }
            });
        }
        mPlayStatus = 1;
        mediaStatistics.sdkVersion = OneSecWrapper.instance().getOneSec().getSDKVersionStr();
        logPushInit();
    }

    /**
     * A null parameter set still updates the render but keeps the old parameters.
     */
    @Override
    public void resetCodec(MomoSurfaceRender cameraSurfaceRender, MRRecordParameters momoRecoderParameters) {
        DebugLog.pf(TAG,"");
        super.resetCodec(cameraSurfaceRender,momoRecoderParameters);
        //更新canvasRender
        momoSurfaceRender = cameraSurfaceRender;
        if(momoRecoderParameters == null){
            return;
        }
        mParameters = (LinkMicParameters) momoRecoderParameters;
        // 更新参数
        setVideoBitrate();
        if (momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }
        PipelineLog.getInstance().e(CLASS_LABEL, "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:" + mrCoreParameters.videoHeight
                + ",visualWidth:" + mrCoreParameters.visualWidth + ",visualHeight:" + mrCoreParameters.visualHeight
                + ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight + ",videoBitrate:" + mrCoreParameters.videoBitrate
                + ",audioBitrate:" + mrCoreParameters.audioBitrate + ",videoFPS:" + mrCoreParameters.videoFPS + ",codecFPS:" + mrCoreParameters.mCodecRate
                + ",mergeCanvasWidth:" + ((LinkMicParameters)mrCoreParameters).mergeCanvaWidth + ",mergeCanvasHeight:" + ((LinkMicParameters)mrCoreParameters).mergeCanvaHeight
                + ",codecFPS:" + mrCoreParameters.mCodecRate + ",isHard:"  + mrCoreParameters.mType);
    }

    public void prepareRecord(MRRecordParameters params) {
    }




    /**
     * 设置PCM数据回调
     *
     * @param callback pcmDataCallback
     */
    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {
        this.mRecordPcmDataCallback = callback;
    }


    /**
     * 播放音效
     *
     * @return 是否成功
     */
    public boolean playEffect(int nsoundid, String path, int circle, double pitch,
                              double gain, boolean loopback, double pan) {

        // circle -1 means loop forever. The engine's publish flag is the inverse of loopback.
        // Always returns true.
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().playEffectWithId(nsoundid, path, !loopback, circle == -1 ? true : false);
        }
        return true;
    }


    /**
     * 停止音效
     *
     * @param soundId 音效id
     */
    public void stopEffect(int soundId) {
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().stopEffectWithId(soundId);
        }
    }

    /**
     * @param volume 设置音效音量
     */
    public void setEffectsVolume(double volume) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setEffectsVolume(volume);
        }
    }

    public void setVolumeOfEffects(int nSoundid, double volume){
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setVolumeOfEffect(nSoundid, volume);
        }
    }

    public void stopAllEffects(){
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().stopAllEffect();
        }
    }

    public void resumeEffect(int soundid){

    }

    public void pauseEffect(int soundid){

    }


    public void startSurroundMusicEx(String pathFile, boolean replace, boolean publish, int circle) {
        if (mIsStartMusic)
            return;
        setSurroundMusicStatus(null, 1, 0);
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().playMusicWithUrl(pathFile,replace,circle);
        }

    }


    public int setEnableSpeakerphone(boolean enabled) {
        mSpeakerphoneEnable = enabled;
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setAudioMode(mSpeakerphoneEnable?0:1);
        }
        return 1;
    }

    public void adjustPlaybackSignalVolume(int volume) {
    }

    public void muteLocalAudioStreamForEx(boolean bMute) {
        this.mMuteLocalAudio = bMute;
        mediaStatistics.audioMute = mMuteLocalAudio?1:0;
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setMute(bMute);
        }
    }

    public void muteLocalAudioStream(boolean bMute) {
        this.mMuteLocalAudio = bMute;
        mediaStatistics.audioMute = mMuteLocalAudio?1:0;
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().muteLocalAudio(bMute);
        }
    }

    public void muteSingerAudioStream(boolean bMute){
        DebugLog.e("zk","--ktv,muteSingerAudioStream:"+this.mMuteSingerAudio+"-->"+bMute);
        this.mMuteSingerAudio = bMute;
    }

    public void muteRemoteAudioStream(long uid, boolean mute) {
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().muteRemoteAudio(uid, mute);
        }
    }

    public void muteAllRemoteAudioStream(boolean mute) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().muteAllRemoteAudio(mute);
        }
    }

    public void muteLocalVideoStream(boolean bMute) {
        this.mMuteLocalVideo = bMute;
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().muteLocalVideo(bMute);
        }
    }

    public void muteRemoteVideoStream(long uid, boolean mute) {
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().muteRemoteVideo(uid, mute);
        }
    }

    public void muteAllRemoteVideoStream(boolean mute) {
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().muteAllRemoteVideoStream(mute);
        }
    }


    /**
     * 停止推流，没有释放资源
     */
    public void stopCodec() {
        super.stopRecord();
    }

    /**
     * 停止推流
     */
    public void stopConf() {
        DebugLog.pf(TAG,"");
        stopRecord();
    }


    /**
     * 停止推流
     */
    @Override
    public void stopRecord() {
        // Teardown order: stop flags, detach from the manager, base stop, end report, fake-frame
        // thread, music, audio wrapper buffer, pause monitor, engine release, audio process,
        // wrapper listeners, member maps. STOP is posted last.
        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL, "TXPushFilter stopRecord");
        mStartPush = false;
        mPlayStatus = 0;


        if (mManager != null) {
            mManager.removeCodecFilter(this);
        }

        super.stopRecord();

        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            pushStop_v3();
        } else {
            pullStop_v3();
        }

        if(mFakeFrameThread != null) {
            // quit joins the thread, so this can block for up to one 66 ms sleep.
            mFakeFrameThread.quit();
            mFakeFrameThread = null;
        }

        //自己主动停歌
        stopSurroundMusic();

        if (mMixAudioWrap != null) {
            //清空缓存
            ((ExtAudioWrapper) this.mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "NULL");
        }
        if(mUIHandler != null) {
            if (mPauseMonitorR != null) {
                mUIHandler.removeCallbacks(mPauseMonitorR);
            }
        }
        release();

        if (mAudioProcess != null) {
            mAudioProcess.clearSurroundFrames();
            mAudioProcess = null;
        }
        if (mMixAudioWrap != null) {
            mMixAudioWrap.setOnSurroundMusicStatusListener(null);
            mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
            mMixAudioWrap.setOnFrameAvailabelCallback(null);
            mMixAudioWrap = null;
        }

        MemAndCpuStatistics.getInstance().stop();

        if(memberInfoMap!=null && !memberInfoMap.isEmpty()) {
            DebugLog.d(TAG, "stopRecord memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }

        if(memberSurfaceMap!=null && !memberSurfaceMap.isEmpty()) {
            memberSurfaceMap.clear();
        }

        if(memberStatisticsMap!=null && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }

        state = MomoCodec.MomoCodecState.STOP;
        mPostEvent.postEventFromNative(8193, 0, 0, this);
        PipelineLog.getInstance().e(TAG,"stopRecordOK!!!!!!!!!!!!!!!!!!!!");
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



    public int getCodecType(){return 3;}
    public void newTextureReady(int textureId, GLTextureOutputRenderer source, boolean newData){
        DebugLog.e("zk","newTextureReady");
        texture_in = textureId;
        rendFrameBufferToCodec();
    }

    private boolean bStartPublised = false;
    private long mSendTick = 0;
    /**
     * Sends the current texture to the engine and tracks publishing state. A zero texture or muted
     * video returns before anything is counted. The first three counted frames are not sent;
     * sending starts once vCaptureCount is above 2.
     */
    public void rendFrameBufferToCodec() {
        if (mEGLContext == null && momoSurfaceRender != null) {
            mEGLContext = momoSurfaceRender.getEGLContext();
        }

        if (texture_in == 0 || mMuteLocalVideo) {
            return;
        }
        if(mediaStatistics.vCaptureCount > 2) {
            synchronized (mJoinChannalObj) {
                if(OneSecWrapper.instance().getOneSec() != null) {
                    OneSecWrapper.instance().getOneSec().sendCustomVideoTexture(texture_in ,mParameters.encodeWidth,mParameters.encodeHeight, 180, mEGLContext);
                }
            }
        }

        mediaStatistics.vCaptureCount++;
        // Publishing is reported after 30 counted frames, or on the first frame when SEI writing
        // is ignored. mSendTick records when that first happened.
        if (mediaStatistics.vCaptureCount >= 30 || mIsAgnoreSET) { //采集帧数达到30，则判定为视频已经开始了
            notifyPublished();
            if (mSendTick <=0) {
                mSendTick = System.currentTimeMillis();
            }
        }
        // Event 4104 is posted once per session: either after 120 frames with mHavaPublish set, or
        // 5000 ms after mSendTick.
        if (!bStartPublised) {
            if (mHavaPublish && mediaStatistics.vCaptureCount >= 120) {
                PipelineLog.getInstance().e(CLASS_LABEL, "TX 推流成功 TX_RTMP_PUBLISHED");
                bStartPublised = true;
                mPostEvent.postEventFromNative(4104, 0, 0, this);
            }
            // 5秒以后直接发
            if(!bStartPublised && mSendTick >0 && (System.currentTimeMillis() - mSendTick) > 5000 ) {
                bStartPublised = true;
                mPostEvent.postEventFromNative(4104, 0, 0, this);
            }
        }
    }

    @Override
    public void clearSei() {
        synchronized (mJoinChannalObj) {
            mMergeSei = null;
        }
    }

    @Override
    public void setSei(String sei) {
        DebugLog.e("zk","setSei"+mMergeSei);
        synchronized (mJoinChannalObj) {
            if (mSei != null && mSei.compareTo(sei) == 0) {
                return;
            }
            mSei = sei;
            if (TextUtils.isEmpty(mMergeSei)) {
                setJsonForPostion(sei);
            }
        }
    }

    @Override
    public void setMergeSei(String sei) {
        DebugLog.e("zk","setMergeSei");
        synchronized (mJoinChannalObj) {
            mMergeSei = sei;
            setJsonForPostion(sei);
        }
    }


    /**
     * 是否开启音频
     *
     * @param enabled true:有音频  false:没音频
     */
    public void enableAudio(boolean enabled) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().enableAudio(enabled);
        }

    }

    /**
     * 是否开启视频
     *
     * @param enabled true:有视频  false:没视频
     */
    public void enableVideo(boolean enabled) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().enableVideo(enabled);
        }
    }

    /**
     * 设置音量提示
     * @param interval 音量回调间隔
     * @param smooth 未使用
     */
    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setAudioVolumeIndication(interval);
        }
    }

    /**
     * 设置不要写状态信息
     * @param enable true:不写状态信息 false:写状态信息
     */
    @Override
    public void ignoreWriterSEI(boolean enable) {
        mIsAgnoreSET = enable;
    }


    private boolean mAgnoreMonitor = false;

    /**
     * 是否忽略监控
     * @param enable
     */
    public void ignoreMonitor(boolean enable) {
        mAgnoreMonitor = enable;
    }

    /**
     * onIsPublishing holds the time publishing began; 0 means not yet. So event 8196 is posted
     * only once until that field is reset.
     */
    private void notifyPublished() {
        if (mediaStatistics.onIsPublishing == 0) {
            PipelineLog.getInstance().e(CLASS_LABEL, "TX_PUBLISHING");
            this.mPostEvent.postEventFromNative(8196, 0, 0, this);
            mediaStatistics.onIsPublishing = System.currentTimeMillis();
        }
    }


    public boolean writeFakeFrame(ByteBuffer buffer) {
        writeSoftEncodeData(buffer);
        return true;
    }

    /**
     * 写入编码好的带format的ByteBuffer
     *
     * @param data data
     */
    public void writeExternEncodeData(ByteBuffer data) {

    }

    public void writeSoftEncodeData(ByteBuffer data) {
        System.currentTimeMillis();
    }

    /**
     * 写入音频帧数据
     *
     * @param data data
     */
    public void writeAudioSample(SavedFrames data) {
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
    public void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback l) {
        mAudioCallback = l;
    }

    @Override
    public boolean getIsStart() {
        return mAudioRecordStart;
    }

    private int mAudioFrameIndex = 0;

    private int fps = 0;

    public void onFpsInfoChange(MomoSurfaceRender render, int movedFps, int renderCost, int textureCost, int gpuFps) {
        this.fps = gpuFps;
        renderUse = renderCost;
        codecUse = textureCost;
    }



    /**
     * 暂停音乐
     */
    public void pauseSurroundMusic() {
        DebugLog.pf(TAG,"");
        if(OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().pauseBGM();
        }
    }


    /**
     * 恢复音乐
     */
    public void resumeSurroundMusic() {
        DebugLog.pf(TAG,"");
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().resumeBGM();
        }
    }



    /**
     * 开始播放一个音乐.
     *
     * @param pathFile 音乐路径
     */
    public void startSurroundMusic(String pathFile) {

        DebugLog.pf(TAG, "" + pathFile);
        PipelineLog.getInstance().e(CLASS_LABEL,"startSurroundMusic");
        if (mIsStartMusic)
            return;

        setSurroundMusicStatus(null, 1, 0);

        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().playMusicWithUrl(pathFile,false,1);
        }
    }


    /**
     * 停止播放一个音乐.
     */
    public void stopSurroundMusic() {

        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL,"stopSurroundMusic:");
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().stopMusic();
        }
    }


    /**
     * 获取歌曲位置。
     *
     * @return 返回歌曲位置
     */
    public long getSurroundMusicPos() {
        DebugLog.pf(TAG,"");
        if(OneSecWrapper.instance().getOneSec() != null){
            return OneSecWrapper.instance().getOneSec().getMusicPos();
        }
        return 0;
    }


    /**
     * 设置音频混音的音调
     *
     * @param pitch 音调
     */
    public void setAudioMixingPitch(int pitch) {
        DebugLog.pf(TAG,""+pitch);
    }


    /**
     * 更新伴奏到指定位置
     *
     * @param pos 伴奏播放指定的位置
     */
    public void setSurroundMusicPos(int pos) {
        DebugLog.pf(TAG,""+pos);
    }


    /**
     * 获取伴奏长度
     *
     * @return 返回音乐长度
     */
    public long getSurroundMusicDuration() {
        if(OneSecWrapper.instance().getOneSec() != null){
            return OneSecWrapper.instance().getOneSec().getMusicDuration();
        }
        return 0;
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
     * 设置主声音音量.
     *
     * @param level 声音级别，小于0时按0处理
     */
    public void setMasterAudioLevel(float level) {
        // Negative levels become 0. The stored and reported level is 1.3 times the input while the
        // engine gets the input itself, e.g. 0.5 stores 0.65, which key 4128 reports as 65.
        if (level <= 0) {
            level = 0;
        }
        mMasterAudioLevel = level*1.3f;
        mediaStatistics.masterAudioLevel = mMasterAudioLevel;
        if(OneSecWrapper.instance().getOneSec() != null){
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
     * 设置伴奏声音音量.
     *
     * @param level 声音级别，小于0时按0处理
     */
    public void setSlaveAudioLevel(float level) {
        // Negative levels become 0. Both the stored value and the engine get 0.8 times the input,
        // e.g. 1.0 becomes 0.8.
        if (level <= 0) {
            level = 0;
        }
        mSlaveAudioLevel = level*0.8f;
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().setSlaveAudioLevel(mSlaveAudioLevel);
        }
    }


    /**
     * 暂停录音
     * 静音本地和远端，30秒内未恢复则退出
     */
    public void pauseRecording() {
        // Mutes local and remote audio and arms a 30000 ms main-thread timer. If resumeRecording
        // has not cancelled it by then, a host quits the room and reports error 201, and a guest
        // reports itself offline.
        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL,"pauseRecording");
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().muteAllRemoteAudio(true);
            OneSecWrapper.instance().getOneSec().muteLocalAudio(true);
        }

        mPauseMonitorR = new Runnable() {
            @Override
            public void run() {
                if (mParameters.isHost) {
                    if(OneSecWrapper.instance().getOneSec() != null) {
                        OneSecWrapper.instance().getOneSec().quitRoom();
                    }
                    mPostEvent.postEventFromNative(8449, 201, 0, TxPushFilter.this);
                    NotifyError(201);
                } else {
                    if (mRtcHandler != null) {
                        mRtcHandler.onUserOffline(getUserID(),  0);
                    }
                }
            }
        };
        //如果超过30秒没有恢复, 则视为下麦
        mUIHandler.postDelayed(mPauseMonitorR, 30000);
    }


    /**
     * 恢复录制
     */
    public void resumeRecording() {
        DebugLog.pf(TAG,"");
        PipelineLog.getInstance().e(CLASS_LABEL,"resumeRecording");
        if(OneSecWrapper.instance().getOneSec() != null){
            OneSecWrapper.instance().getOneSec().muteAllRemoteAudio(false);
            OneSecWrapper.instance().getOneSec().muteLocalAudio(false);
        }

        if(mUIHandler != null)
            mUIHandler.removeCallbacks(mPauseMonitorR);
    }


    /**
     * 音频帧采集数量
     *
     * @return
     */
    public long getAudioFrameCapture() {
        // Each captured frame counts as 1024, e.g. 500 frames give 512000.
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
        if(mStartPush ) {
        }
        return 0;
    }


    /**
     * 视频冻结的次数
     */
    public int getVideoFreezeCount() {
        if(mStartPush){
            return getLocalVideoFreezeCount();
        }
        return getRemoteVideoFreezeCount();
    }



    /**
     * Sets Watcher.
     *
     * @param watcher MomoPipline Watcher
     */
    public void setWatcher(IMomoPipelineWatcher watcher) {
        mWatcher = watcher;
    }


    /**
     * 获取推流路径
     *
     * @return 路径
     */
    public String getPushPath() {
        if (mediaStatistics.pushUrl != null)
            return mediaStatistics.pushUrl;
        return "";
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
        // Sum of the last reported video and audio bitrates.
        return mVideoBitrate + mediaStatistics.audioBitrate;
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
    public int getAudioBitRate() {
        return (int)mediaStatistics.audioBitrate;
    }

    @Override
    public long getTxbytes(){
        return mTxbytes;
    }

    @Override
    public long getRxbytes(){
        return mRxbytes;
    }

    public int getVideoBitRate() {
        return ((int)mediaStatistics.videoBitrate);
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
        return mediaStatistics.vCaptureCount;
    }


    /**
     * 获取视频宽度.
     *
     * @return 纯音频或不写SEI时为0
     */
    public int getVideoWidth() {
        // 0 for audio-only or SEI-ignoring sessions. The height getter below follows the same
        // rule.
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
     * Falls back to the encode size when no merge canvas is set. The height getter keys off the
     * width too.
     */
    public int getMergeCanvasWidth() {
        if(mParameters.mergeCanvaWidth > 0){
            return mParameters.mergeCanvaWidth;
        }
        return mParameters.encodeWidth;
    }

    public int getMergeCanvasHight() {
        if(mParameters.mergeCanvaWidth > 0) {
            return mParameters.mergeCanvaHeight;
        }
        return mParameters.encodeHeight;
    }

    /**
     * Only the bitrate is kept, converted from bit/s to kbit/s, e.g. 750000 becomes 750.
     */
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        this.mVideoMixerBitratekbps = bitrate / 1000;
    }

    public void setRoomType(int type) {
        mRoomType = type;
    }

    public void setRoomMode(int roomMode, boolean r) {
        mRoomMode = roomMode;
    }


    public void setRoomMode(int roomMode) {
        mRoomMode = roomMode;
    }

    public void setAvFlag(int avFlag) {
        mediaStatistics.avFlag = avFlag;
    }

    public int getAvFlag() {
        return (int) mediaStatistics.avFlag;
    }

    public int getRoomType() {
        return mRoomType;
    }

    public int getReceiveSize() {
        return (int) mReceiveSize;
    }

    public int getVReceiveSize() {
        return (int)mReceiveVideoSize;
    }

    public int getAReceiveSize() {
        return (int)getmReceiveAudioSize;
    }

    //数据信息
    private int mVideoBitrate = 0;
    private int mAudioBitrate = 0;
    private int mVideoCacheDuration = 0;
    private int mAudioCacheDuration = 0;
    private int mAudioUpCacheFrames = 0;
    private long mTxbytes = 0;
    private long mRxbytes = 0;
    private long mReceiveSize = 0;
    private long mReceiveVideoSize = 0;
    private long getmReceiveAudioSize = 0;

    /**
     * 统计数据
     *
     * @return 返回统计信息
     */
    private String getAudioVideoStatics() {
        // Gives "[(0)]" when there are no members. Otherwise it joins each member's info with
        // commas in map order.
        int index = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        int dualstream_width = 0;
        int dualstream_height = 0;
        int dualstream_bitrate = 0;

        if (mEnableExternStreamMode) {
            dualstream_width = mrCoreParameters.ExternEncodeWidth;
            dualstream_height = mrCoreParameters.ExternEncodeHeight;
            dualstream_bitrate = mrCoreParameters.externvideoBitrate;
        }

        for (Iterator iter = memberStatisticsMap.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            MemberStatistics av = (MemberStatistics) entry.getValue();
            if (index != 0)
                sb.append(",");
            sb.append(av.getInfo());
            index++;
        }
        if (index == 0) {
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
        // Defaults to "M" before parameters exist.
        if (mParameters != null) {
            return mParameters.isHost ? "M" : "S";
        } else {
            return "M";
        }
    }

    public void setBusinessType(int type) {
        mediaStatistics.businessType = type;
    }

    public int setMomoParms(int keys, String val) {
        return 0;
    }


    public boolean isCameraCodec() {
        return mIsAttachedMode;
    }

    /**
     * Simulator-only source of fake frames. Every 66 ms (about 15 fps) it writes one shared YUV
     * 4:2:0 buffer of width*height*3/2 bytes, e.g. 640x480 gives 460800.
     */
    private class SoftFakeFrameThread extends Thread {

        private boolean shouldQuit;

        public SoftFakeFrameThread(String threadName) {
            super(threadName);
            shouldQuit = false;
        }

        /**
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
            while (!Thread.interrupted() && !shouldQuit) { //yuv数据包
                try {
                    Thread.sleep(66);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(H264FakePacket.fakeYUVFrame == null) {
                    // Allocated once for the whole process; later size changes keep the first
                    // size.
                    H264FakePacket.fakeYUVFrame = new byte[mParameters.encodeWidth * mParameters.encodeHeight * 3 / 2];
                }
                writeFakeFrame(ByteBuffer.wrap(H264FakePacket.fakeYUVFrame));
            }
        }
    }

    /**
     * Without a music wrapper there is no listener, so nothing is reported.
     */
    private void setSurroundMusicStatus(Object obj, int status, int param) {
        if (mMixAudioWrap == null) return;
        AudioInput.OnSurroundMusicStatusListener listener = ((ExtAudioWrapper) mMixAudioWrap).getOnSurroundMusicStatusListener();

        if (listener != null) {
            listener.OnSurroundMusicStatus(obj, status, param);
        }
    }

}
