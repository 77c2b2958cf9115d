/*
 * Sends locally encoded video into a conference session through EnterConfApi and
 * ExternalVideoModule. It also routes recorded and played-back PCM between MyAudioApi, an optional
 * external audio wrapper and the pipeline's audio callback. Callbacks from the conference SDK
 * arrive on its own threads, and most listener notifications are reposted to a main-thread
 * handler. A VMonitor HandlerThread runs a no-video watchdog, and a VolumeIndication HandlerThread
 * re-polls volume reports. Per-member state sits in the player, view, device, statistics and
 * SPS/PPS maps: onMemberEnter and receiveVideoData fill them, and onMemberExit, clearPlayer and
 * stopConf empty them. Callers run startRecord (or startRecordWithNotJoinRoom followed by
 * JoinRoom) before frames flow, and stopRecord stops the encoder before tearing down the session,
 * both threads and the member maps.
 */
package com.dorviria.piplineext.codec;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.BatteryMetrics;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.SavedFrames;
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
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MediaStatisticModel;
import com.immomo.medialog.MemAndCpuStatistics;
import com.immomo.medialog.MemberInfomations;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.IReconnectFilter;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.codec.MediaEncoderWrapperExt;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.dorviria.piplineext.MRtcAudioStats;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLoss;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalAudioModule;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.api.VideoSender;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;
import com.wushuangtech.videocore.MyVideoApi;
import com.wushuangtech.videocore.RemoteSurfaceView;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.TTTRtc.voiceengine.WebRtcAudioUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

/**
 * Media codec filter that drives EnterConfApi and the external audio and video modules. It
 * registers itself as the callback for each of them during construction.
 *
 * Push filter that feeds audio and video into a conference session and reports its traffic, volume
 * and per-member statistics to the media logs.
 *
 * Bridges EnterConfApi conference callbacks to the pipeline's listeners and RTC handlers. It keeps
 * per-member state in maps keyed by user id: Long keys for stats, info and players, and the String
 * form userid + "" for device ids.
 *
 * Conference push filter. Remote video frames go into per-user players and views, with a no-video
 * watchdog, and room exit, engine teardown and token events are handled here.
 */
public class WeilaPushFilter extends MediaCodecFilter
        implements AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback, IReconnectFilter,
        ExternalAudioProcessCallback, ExternalVideoModuleCallback,
        IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

    private static final String LOG_TAG = "WeilaPushFilter";

    /**
     * Receives the stereo PCM frames built in onRecordPCMData and onPlaybackPCMData. It is written
     * by the synchronized setOnFrameAvailabelCallback, so it changes under the same monitor that
     * onRecordPCMData holds while it uses it.
     */
    private IAudioCodecInput.AudioFrameAvailabelCallback mCallback;

    /**
     * The delegate to post system event to app.
     */
    private MomoEventHandler.IMomoPostEvent mPostEvent;

    /**
     * Created lazily in startMuxing and kept through stopMuxing. It buffers playback PCM from
     * onPlaybackPCMData so onRecordPCMData can mix it into the outgoing frame. While it is null,
     * playback PCM is dropped and the record path skips the surround mix.
     */
    private AudioQueueThread mAudioQueue;

    /**
     * Marks remote users whose view or texture channel has already been announced.
     * receiveVideoData stores userid→userid on a user's first frame so the announcement runs once
     * per user. onMemberExit, onKickedOut and clearPlayer remove the entries.
     */
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();


    /**
     * Local video switch, mirrored to EnterConfApi.muteLocalVideo by enableVideo and
     * muteLocalVideoStream. When false, the no-video watchdog returns without acting and option
     * 4107 reports video as muted.
     */
    private boolean mEnableVideo = true;
    /**
     * Checked in onEnterRoom: a broadcaster asks for speak permission only while this is true.
     */
    private boolean mEnableAudio = true;


    /**
     * Reapplied to EnterConfApi after a successful room entry, reported as option 4132, and forces
     * the local level to 0 in onAudioLevelReport.
     */
    private boolean mMuteLocalAudio = false;
    private boolean mMuteVideo = false;
    /**
     * Token passed to enterRoom and renewChannelKey. It stays empty unless setChannelkey or
     * updateChannelkey ran. A non-empty key with an empty app id marks the start log as
     * dynamic-key.
     */
    private String mChannelKey = "";

    /**
     * 设置一些传入的参数
     */
    private LinkMicParameters mParameters;


    private boolean isMgited = false;

    /**
     * Last applied audio quality profile. At 4 or above, the host asks for a 192 kbps mixer
     * instead of 128. getAudioBitrate turns it into the bit rate recorded in the logs.
     */
    private int mAudioProfile = 0;

    /**
     * 编码尺寸。
     */
    private int[] encoderSize = new int[2];

    /**
     * Flipped only by startAudioRecord and stopAudioRecord and read by getIsStart; the PCM paths
     * in this class do not consult it.
     */
    private boolean isStart = false;


    /**
     * Maps the String user id to the default device id parsed from the member's device XML.
     * receiveVideoData drops frames from users without an entry. The open and close device calls
     * fall back to the id string itself when no entry exists.
     */
    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    //key是主播id
    private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();

    /**
     * Per-member statistics, created in onMemberEnter with filter type 257. They are updated by
     * the mute callbacks, receiveVideoData and updateAvData, and serialised by
     * getAudioVideoStatics. The Long key is the autoboxed user id, so a lookup must pass a long,
     * not an int.
     */
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap();
    //保存互动过的userid
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap();

    /**
     * Bound to the main looper. Callbacks into the app's RTC handler and the creation of views are
     * posted here instead of running on the SDK callback thread.
     */
    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when a video member enters and by resumeRecording, and cleared by pauseRecording. While
     * false, receiveVideoData still counts frames and marks first IDRs, but it feeds no player and
     * does not re-arm the watchdog.
     */
    private boolean mStartPlay = false;


    /**
     * Public SurfaceView-based listener. When set, it takes precedence over the texture listener
     * for plugin-decoded members and receives SurfaceView channel adds and removes.
     */
    public VideoChannelListener mVideoChannellistener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;

    private VideoTextureListener mVideoTextureListener = null;

    /**
     * Counts remote frames: each first-decoded callback plus each frame entering receiveVideoData.
     * It is reported as both the decode count and the render count.
     */
    private int mDecoderTextureNub;
    /**
     * Counts local video frames that pass the audio-only check on either send path; reported as
     * both the encode count and the capture count.
     */
    private int mPostTextureNub;

    /**
     * Running total of sent encoded video bytes: the decorated size on the soft path and the raw
     * size on the hardware path.
     */
    private int mSendTotalByte;

    /**
     * Adds the byte length of each remote frame that reaches the player path in receiveVideoData.
     */
    private long mReceiveTotalByte;

    /**
     * Filled by onFpsInfoChange and exposed through getVideoFrameRate, getRenderToDisplayCost and
     * getRenderToCodecSurfaceCost.
     */
    private int fps = 0;
    private int renderUse = 0;
    private int codecUse = 0;

    /**
     * 最大帧率
     */
    private int maxFps = 15;
    /**
     * 最大码率
     * 500 * 1000 = 500000.
     */
    private int maxBitrate = 500 * 1000;
    /**
     * When true, the texture-input listener path is skipped for new users.
     */
    //是否忽略SEI更换(true:目前用在合流模式下连麦成员用本地流，不用合流流。不用SEI标记这个流)
    private boolean mIsAgnoreSET = false;
    //ktv模式不监控远端帧率
    @SuppressWarnings("unused")
    private boolean mAgnoreMonitor = false;


    /**
     * Set only by muteLocalAudioStream. While true, the local user's volume is reported as 0 and
     * the indicator thread keeps re-posting its own poll.
     */
    private boolean mMuteStatus;

    /**
     * The pending 30-second pause timeout posted by pauseRecording. It is kept so a later pause or
     * resumeRecording can remove it from the main handler before it runs.
     */
    Runnable mPauseMonitorR = null;

    /**
     * Looked up lazily by registerListener and cleared by unregisterListener, so the next
     * registration fetches the service again.
     */
    private TelephonyManager telephony;
    //电话通信了么
    private boolean mPhoneOffHook = false;
    /**
     * Registered by the four-argument constructor and by resumeRecording, and dropped by
     * pauseRecording, stopConf and stopConfWithNotLeaveRoom.
     */
    private OnePhoneStateListener mListener;

    /**
     * Written by pauseRecording and resumeRecording only.
     */
    private boolean mStartCapture;

    /**
     * Latest remote audio level per user id, written by onAudioLevelReport and read while the
     * volume array is built. Both sides hold objectUserValumeMap, so the map size used for the
     * array matches the entries iterated.
     */
    private ConcurrentHashMap mUserValumeMap = new ConcurrentHashMap<>();
    private Object objectUserValumeMap = new Object();
    private MRtcAudioHandler mRtcAudioHandler;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcEventHandler mRtcHandler;
    /**
     * Milliseconds between volume reports, set by enableAudioVolumeIndication. It is also the
     * delay used each time message 100 is re-posted on the indicator thread.
     */
    private int mAudioVolumeIndicationInterval = 0;
    private HandlerThread mMonitorTread = null;
    /**
     * Lock for scheduling on mAudioIndicatorHT.
     * This guards the monitor and audio-indicator handlers against being torn down while a
     * watchdog is posted.
     */
    private Object object = new Object();
    /**
     * Guards mMixAudioWrap between the PCM callback thread, addExtAudio, setSurroundMusicStatus
     * and the two teardown paths, which null the wrapper under it.
     */
    private Object mMixAudioWrapLock = new Object();
    /**
     * Runs the 35-second no-video watchdog posted by receiveVideoData. It is nulled under object
     * at teardown, and every use checks for null under that lock.
     */
    private Handler mMonitorHandler = null;
    /**
     * Owning pipeline. changeEncParam uses it to re-apply encoder parameters, and reCreateSelf
     * uses it to build and attach a replacement filter.
     */
    MomoPipelineExt mPusher;
    /**
     * Last SPS/PPS bytes per remote user, keyed by Long id. receiveVideoData prepends them to
     * every IDR frame before handing it to that user's player, and onMemberExit drops the entry.
     */
    private ConcurrentHashMap mSpsPPSMap = new ConcurrentHashMap();

    private HandlerThread mAudioIndicatorTh = null;
    private Handler mAudioIndicatorHT = null;
    /**
     * True while mixing started by startMix or setVoicebackwardsEnable is active. startMix and
     * stopMix check it so neither runs twice, and the KTV methods check it before touching record
     * mixing.
     */
    private boolean isMixed = false;
    /**
     * Gate checked by startMix. Stream-replace mode forces it back to true whatever
     * enablePcmDataCallBack is given.
     */
    private boolean mEnablePcmCallback = true;

    /**
     * Frames that entered either send path, shared by both. The soft path announces publishing
     * when it equals 30; the hardware path uses a flag and a threshold of 30 or more.
     */
    private int mVideoFrameCount = 0;
    private int pcmFrame = 0;

    /**
     * Optional app handlers registered through the add… methods. Each callback site checks its
     * handler for null first, so an unregistered handler only silences that event.
     */
    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;
    private MRtcStatsUpdataHandle mRtcStatsUpdataHandle;
    /**
     * mMRtcStats carries byte deltas, and mPreRtcStats keeps the totals from the previous report
     * so that each report holds only the traffic since the last one.
     */
    private MRtcStats mMRtcStats = new MRtcStats();
    private MRtcStats mPreRtcStats = new MRtcStats();
    private MRtcAudioStatsUpdataHander mRtcAudioStatsUpdataHandle;
    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;
    private MRtcVideoLossUpdataHandle mRtcLVideoLossUpdataHandle;
    private MRtcSurroundMusicHander mRtcSurroundMusicHander = null;
    /**
     * These stats objects are reused: each report refills the same instance and passes it on, so a
     * handler that keeps values must copy them.
     */
    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRtcAudioStats mMRtcAudioStats = new MRtcAudioStats();
    // 退出房间的回调接口
    private MRtcExitRoomHandler mRtcExitRoomHandler;


    /**
     * Volatile so the getters see the latest value when reading from a thread other than the one
     * that writes it.
     * Both fields are volatile so values written by the report callbacks are visible to reads on
     * other threads.
     */
    private volatile int mMuxFileLen = 0;
    private volatile int mMuxFilepos = 0;
    /**
     * Mixer bit rate in kbps. setVideoMixerBitrate divides its bps argument by 1000 with integer
     * division, so 750000 gives 750 and 1200500 gives 1200.
     */
    private int mVideoMixerBitratekbps = 750;
    /**
     * Time of the previous key frame. The soft path uses wall-clock ms and the hardware path uses
     * encoder pts in ms; 0 means no key frame has been seen yet.
     */
    private long preIDRTimeStampsMs = 0;
    /**
     * Gap between the last two key frames, e.g. key frames at 10000 and 12000 ms give 2000. It is
     * updated only when the new time is later than the stored one.
     */
    private long durationOfGopMs = 0;


    //double push mode
    private boolean mIsAttachedMode = false;
    /**
     * When on, PCM callback mixing is forced on, and remote SurfaceView channels are announced
     * even in attached mode.
     */
    private boolean mIsStreamReplace = false;

    private int mMaxSendRTMPFrames = 100;

    private boolean mCustZoom = false;
    // 是主持人还是参会者 1 主持人 2Slave 3 Audience
    private int mUserRole = 1;
    /**
     * Master level as last set, clamped at 0. Option 4128 logs it as a percentage.
     */
    private float mMasterAudioLevel = 1.0f;
    /**
     * Holds the scaled value (input × 0.7), which onRecordPCMData pushes into the mix wrapper on
     * every recorded frame.
     */
    private float mSlaveAudioLevel = 1.0f;

    /**
     * Volatile because the file-mix completion callback clears it while the start methods and
     * getIsMusic read it. A start while it is true is ignored.
     */
    private volatile boolean mIsStartMusic = false;

    /**
     * Rate used to start the record and playback mixers and to label PCM frames handed on. Both
     * constructors set it from the recorder sample rate.
     */
    public int mSampleRate = 44100;


    /**
     * Audio Parameters
     */
    private boolean mHighAudioQuality = false;


    /**
     * Client roles kept in mClientRole and the log role. The SDK user role uses its own scale of
     * 1, 2 and 3, derived from these in startRecord and changeRole.
     */
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    /**
     * Both the current and previous role start as broadcaster. The audience role keeps the volume
     * poll running.
     * Role 1 applies for speak permission on entering the room. Role 2 also drives the volume
     * indicator rescheduling.
     */
    // 是主持人还是参会者 1 主持人 2参会者
    private int mClientRole = CLIENT_ROLE_BROADCASTER;

    /**
     * Role before the last changeRole. It is passed together with the new SDK role to the
     * role-changed handler.
     */
    private int mOldClientRole = CLIENT_ROLE_BROADCASTER;

    /**
     * When non-null, setSei sends the merged SEI alongside the local one; clearSei resets it to
     * null.
     */
    private String mMergeSei = null;
    /**
     * Raw SEI from the last one-argument setSei call, replayed by onEnterRoom once the session
     * exists.
     */
    private String mOrigSei = null;
    // 是否加入扩展屏模式,默认是false
    private boolean mEnableExternStreamMode = false;
    /**
     * When true, recorded PCM is not copied, so the zero-filled array goes out as silence, and the
     * local volume report is forced to 0.
     */
    private boolean mMuteSingerAudio = false;

    /**
     * Plain setter. The rate applies the next time mixing starts or a PCM frame is wrapped, not to
     * mixers already running.
     */
    public void setAudioSampleRate(int rate) {
        this.mSampleRate = rate;
    }

    /**
     * Optional handlers for anchor link events, received SEI and layout changes, each set by its
     * own add… method.
     */
    MRtcAnchorStatusHander mAnchorStatusHanderhandler = null;
    MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    MRtcRealLayoutNotifyHander mRealLayoutNotifyHander = null;

    /**
     * Null when the four-argument constructor is used. TextUtils.isEmpty treats null as empty, so
     * the dynamic-key log flag then depends only on the channel key.
     */
    private String mAppId = null;
    private boolean mEnableLog = false;
    private String mLogPath = null;

    /**
     * Receives each recorded PCM block before mixing. Setting it also turns PCM mixing on or off
     * through enablePcmDataCallBack.
     */
    private pcmDataAvailableCallback mRecordPcmDataCallback;

    //24h模式下，收不到视频流时不退出房间
    private boolean mRoom24hMode = false;

    private RtcEventHandlerAdapter mRtcHandlerAdapter;

    public void setBitrateMode(int mode) {
    }

    @Override
    public void setRenderSize(int width, int height) {
        super.setRenderSize(width, height);
    }

    /**
     * Only updates the stored values and logs them. EnterConfApi.setup already ran in the
     * constructor, and this class does not call setup again with the new values.
     */
    public void enableConfLog(boolean enable, String logPath) {
        mEnableLog = enable;
        mLogPath = logPath;
        PipelineLog.getInstance().e(LOG_TAG, "enableConfLog: " + mEnableLog + "," + mLogPath);
    }

    @Override
    public int getCodecType() {
        return 2;
    }


    public void enableMulPusherInRoom(boolean enable) {
        EnterConfApi.getInstance().enableCrossRoom(enable);
    }

    public void setNsStatus(boolean enable, int nsmode) {
        MyAudioApi.getInstance(getContext()).setNsStatus(enable, nsmode);
    }

    /**
     * Turning audio-only on also clears mEnableVideo. Turning it off leaves mEnableVideo false, so
     * enableVideo(true) is needed to send video again.
     */
    @Override
    public void setAudioOnly(boolean isAudioOnly) {
        super.setAudioOnly(isAudioOnly);
        this.isAudioOnly = isAudioOnly;
        if (this.isAudioOnly) {
            mEnableVideo = false;
        }
    }

    /**
     * Binds the conference SDK singletons to this instance. It sets up EnterConfApi with the app
     * id (with a log path when logging is on), registers this object as the EnterConfApi and
     * video-module callback, and wires MyAudioApi as the audio module callback. Unlike the
     * four-argument constructor, it does not register the call-state listener, sets the log avFlag
     * to 2 and reports isDynamicKey 1.
     */
    public WeilaPushFilter(Context context, MomoPipelineExt m, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters mrCoreParameters, String appId) {
        super(context);
        mPusher = m;
        mAppId = appId;
        // Initialised before any stats query; startRecord later calls start on it and stopConf
        // calls stop.
        MemAndCpuStatistics.getInstance().init(getContext());


        mPostEvent = postEvent;
        // A ClassCastException is thrown here unless the parameters are LinkMicParameters;
        // startRecord checks the same type explicitly.
        mParameters = (LinkMicParameters) mrCoreParameters;

        this.mrCoreParameters = mrCoreParameters;


        mEnableLog = this.mrCoreParameters.mLinkMicEnableLog;
        mLogPath = this.mrCoreParameters.mLinkMicLogPath;
        PipelineLog.getInstance().e(LOG_TAG, "setup: " + mEnableLog + "," + mLogPath);


        // With logging on, setup is given the log path from the parameters; otherwise the short
        // overload is used.
        if (mEnableLog) {
            EnterConfApi.getInstance().setup(mAppId, getContext(), false, 5, mLogPath);
        } else {
            EnterConfApi.getInstance().setup(mAppId, getContext(), 0);

        }

        EnterConfApi.getInstance().setEnterConfApiCallback(this);
        // With the plugin decoder on, MyVideoApi decodes remote video into its own views (see
        // onMemberEnter). Otherwise frames arrive in receiveVideoData and are fed to
        // IjkConfMediaPlayer instances.
        if (MediaConfigsForIJK.getInstance().getUseVilaDecode()) {
            ExternalVideoModule.getInstance().setExternalVideoDecoderPlugin(MyVideoApi.getInstance());
        } else {
            ExternalVideoModule.getInstance().setExternalVideoDecoderPlugin(null);
        }
        ExternalVideoModule.getInstance().setExternalVideoModuleCallback(this);
        // removeAudioSender(null) runs before the external audio module is added as MyAudioApi's
        // audio sender.
        ExternalAudioModule.getInstance().setExternalAudioModuleCallback(MyAudioApi.getInstance(context));
        MyAudioApi.getInstance(context).setExternalAudioProcessCallback(this);
        MyAudioApi.getInstance(context).removeAudioSender(null);
        MyAudioApi.getInstance(context).addAudioSender(ExternalAudioModule.getInstance());


        // Only on simulator runs with a recorder rate other than 44100 is the WebRTC default rate
        // changed to that rate.
        if (mrCoreParameters.isRunSimulators) {
            if (mrCoreParameters.audioRecoderSampleRate != 44100) {
                WebRtcAudioUtils.setDefaultSampleRateHz(mrCoreParameters.audioRecoderSampleRate);
            }
        }

        setAudioSampleRate(mrCoreParameters.audioRecoderSampleRate);


        // Default encode size of 352x640 until startRecord copies the configured encode width and
        // height.
        encoderSize[0] = 352;
        encoderSize[1] = 640;

        // Starts the VMonitor watchdog thread and the VolumeIndication thread. Both stay alive
        // until stopConf or stopConfWithNotLeaveRoom quits them.
        if (mMonitorTread == null) {
            mMonitorTread = new HandlerThread("VMonitor");
            mMonitorTread.start();
            mMonitorHandler = new Handler(mMonitorTread.getLooper());
        }

        if (mAudioIndicatorTh == null) {
            mAudioIndicatorTh = new HandlerThread("VolumeIndication");
            mAudioIndicatorTh.start();
            mAudioIndicatorHT = new AudioIndicatorHandler(this, mAudioIndicatorTh.getLooper());
        }

        mEnableExternStreamMode = ((LinkMicParameters) mrCoreParameters).mEnableExternStreamMode;

        isAudioOnly = false;
        mMuteLocalAudio = false;

        // Log identity: the filter type 257 and this instance's hash code tie this filter's log
        // entries together.
        mediaLogsValOfPush.avFlag = 2;
        mediaLogsValOfPush.codecFilterType = 257L;
        mediaLogsValOfPush.UUID = String.valueOf(this.hashCode());
        mediaLogsReporters.mediaLogs2(new Object[]{"isDynamicKey", "1"});

    }

    /**
     * Same SDK wiring as the app-id constructor. It also registers the call-state listener, leaves
     * avFlag as it was and reports isDynamicKey 0.
     */
    public WeilaPushFilter(Context context, MomoPipelineExt m, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters mrCoreParameters) {
        super(context);
        mPusher = m;

        MemAndCpuStatistics.getInstance().init(getContext());

        mPostEvent = postEvent;
        mParameters = (LinkMicParameters) mrCoreParameters;

        this.mrCoreParameters = mrCoreParameters;

        mEnableLog = this.mrCoreParameters.mLinkMicEnableLog;
        mLogPath = this.mrCoreParameters.mLinkMicLogPath;

        PipelineLog.getInstance().e(LOG_TAG, "setup: " + mEnableLog + "," + mLogPath);

        if (mEnableLog) {
            EnterConfApi.getInstance().setup("YOUR_APP_ID", getContext(), false, 5, mLogPath);
        } else {
            EnterConfApi.getInstance().setup("YOUR_APP_ID", getContext(), 0);
        }

        EnterConfApi.getInstance().setEnterConfApiCallback(this);
        if (MediaConfigsForIJK.getInstance().getUseVilaDecode()) {
            ExternalVideoModule.getInstance().setExternalVideoDecoderPlugin(MyVideoApi.getInstance());
        } else {
            ExternalVideoModule.getInstance().setExternalVideoDecoderPlugin(null);
        }
        ExternalVideoModule.getInstance().setExternalVideoModuleCallback(this);
        ExternalAudioModule.getInstance().setExternalAudioModuleCallback(MyAudioApi.getInstance(context));
        MyAudioApi.getInstance(context).setExternalAudioProcessCallback(this);
        MyAudioApi.getInstance(context).removeAudioSender(null);
        MyAudioApi.getInstance(context).addAudioSender(ExternalAudioModule.getInstance());

        if (mrCoreParameters.isRunSimulators) {
            if (mrCoreParameters.audioRecoderSampleRate != 44100) {
                WebRtcAudioUtils.setDefaultSampleRateHz(mrCoreParameters.audioRecoderSampleRate);
            }
        }
        setAudioSampleRate(mrCoreParameters.audioRecoderSampleRate);

        encoderSize[0] = 352;
        encoderSize[1] = 640;

        // Registers for call-state changes, so the speakerphone can be set back by headset state
        // when a phone call ends.
        registerListener(context);

        if (mMonitorTread == null) {
            mMonitorTread = new HandlerThread("VMonitor");
            mMonitorTread.start();
            mMonitorHandler = new Handler(mMonitorTread.getLooper());
        }

        if (mAudioIndicatorTh == null) {
            mAudioIndicatorTh = new HandlerThread("VolumeIndication");
            mAudioIndicatorTh.start();
            mAudioIndicatorHT = new AudioIndicatorHandler(this, mAudioIndicatorTh.getLooper());
        }

        // Extended-stream mode decides whether index-1 soft frames are pushed as the dual stream
        // and what startRecord passes to enableDualVideoStream.
        mEnableExternStreamMode = ((LinkMicParameters) mrCoreParameters).mEnableExternStreamMode;

        isAudioOnly = false;
        mMuteLocalAudio = false;

        mediaLogsValOfPush.codecFilterType = 257L;
        mediaLogsValOfPush.UUID = String.valueOf(this.hashCode());
        mediaLogsReporters.mediaLogs2(new Object[]{"isDynamicKey", "0"});
    }

    public boolean isCapturing() {
        return true;
    }

    /**
     * Builds one AudioVolumeWeight per reported user and delivers the array in a single call to
     * the Ex handler; nothing happens without that handler. Levels are on a 0–9 scale divided by
     * 9, so 9 → 1.0 and 3 → 0.333. While the mute status is set, the entry whose id equals
     * mParameters.mUid is forced to 0.
     */
    @Override
    public void onReportAudioLevelAll(LongSparseArray<EnterConfApi.AudioLevel> audioLevels){
        if (audioLevels == null)
            return;

        if (mRtcAudioHandlerEx != null) {
            AudioVolumeWeight[] info = new AudioVolumeWeight[audioLevels.size()];
            for (int i = 0; i < audioLevels.size(); i++) {
                long user = audioLevels.keyAt(i);
                EnterConfApi.AudioLevel audioLevel = audioLevels.valueAt(i);
                AudioVolumeWeight tmp = new AudioVolumeWeight();
                tmp.uid = (int) user;
                if (getMuteStatus()) {
                    if (user == mParameters.mUid) {
                        tmp.volume = 0;
                    }
                    else
                        tmp.volume = audioLevel.audioLevel * 1.0f / 9.0f;
                }
                else
                    tmp.volume = audioLevel.audioLevel * 1.0f / 9.0f;
                info[i] = tmp;
            }
            mRtcAudioHandlerEx.onAudioVolumeIndication(info,1);
        }
    }

    @Override
    public void OnRemoteAndLocalMixPCMData(byte[] data, int offset, int sizeInBytes, int sampleRate, boolean isStereo) {

    }

    @Override
    public void onReceiveLyric(long userId, String lyric) {

    }

    /**
     * Ignored while a file mix is running. It registers this object for the completion callback,
     * marks music as started, starts mixing with the given local-play flag and cycle count, and
     * reports status 1 to the wrapper's listener.
     */
    @Override
    public void startSurroundMusicEx(String musicFile, boolean isLocalPlay, boolean includeAudio, int cycleNum) {
        if (mIsStartMusic == true) {
            return;
        }
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(this);
        mIsStartMusic = true;
        MyAudioApi.getInstance(getContext()).startAudioFileMixing(musicFile, isLocalPlay, cycleNum);
        setSurroundMusicStatus(null, 1, 0);
    }

    /**
     * A non-null callback turns PCM mixing on and null turns it off. In stream-replace mode
     * enablePcmDataCallBack keeps mixing on either way.
     */
    public void setRecordPcmDataCallback(pcmDataAvailableCallback pcmDataCallback) {
        this.mRecordPcmDataCallback = pcmDataCallback;
        if (mRecordPcmDataCallback != null) {
            enablePcmDataCallBack(true);
        } else {
            enablePcmDataCallBack(false);
        }
    }


    @Override
    public void onMixAudioLevelReport(long mediaPlayerId, int user, int audioLevel) {

    }

    /**
     * Counted into the same number as frames reaching receiveVideoData.
     */
    @Override
    public void onFirstRemoteVideoDecoded(String devId, int width, int height) {
        mDecoderTextureNub++;
    }

    /**
     * Attached mode skips base-class soft encoding except on simulators. It suppresses SurfaceView
     * channel add and remove notices unless stream-replace is on, and on simulators it disables
     * local video after entering the room.
     */
    public void setAttachedMode(boolean isAttached) {
        PipelineLog.getInstance().e(LOG_TAG, "setAttachedMode, set double push : " + isAttached);
        mIsAttachedMode = isAttached;
    }

    /**
     * Enabling also forces PCM callbacks on and starts mixing. Disabling only clears the flag and
     * leaves any running mix as it is.
     */
    public void setStreamReplaceMode(boolean isReplace) {
        if (isReplace) {
            PipelineLog.getInstance().e(LOG_TAG, "set Stream ReplaceMode");
        }
        mIsStreamReplace = isReplace;
        if (mIsStreamReplace) {
            mEnablePcmCallback = true;
            startMix();
        }
        PipelineLog.getInstance().e(LOG_TAG, "设置流替换模式开关: " + isReplace);
    }

    public void setSendFramesForPublised(int totalFrames) {
        this.mMaxSendRTMPFrames = totalFrames;
    }


    public void setVideoChannellistenerEx(VideoChannelListenerEx videoChannellistenerEx) {
        this.mVideoChannelListenerEx = videoChannellistenerEx;
    }

    public void setVideoTexturelistener(VideoTextureListener videoTexturelistener) {
        this.mVideoTextureListener = videoTexturelistener;
    }

    /**
     * Last playout position delivered through OnReportPlayoutSeconds, in the units the SDK
     * reports.
     */
    public long getSurroundMusicPos() {
        return mMuxFilepos;
    }

    public void seekToSurroundMusic(int pos) {
        MyAudioApi.getInstance(getContext()).seekAudioFileTo(pos);
    }

    public void pauseSurroundMusic() {
        MyAudioApi.getInstance(getContext()).pauseAudioFileMix();
    }

    public void resumeSurroundMusic() {
        MyAudioApi.getInstance(getContext()).resumeAudioFileMix();
    }

    public long getSurroundMusicDuration() {
        return mMuxFileLen;
    }

    /**
     * Called when file mixing ends, whatever the status. It clears the running flag so the next
     * start is accepted, reports status 2 to the wrapper's listener and tells the event handler
     * that mixing finished.
     */
    @Override
    public void OnAudioDecoderStatus(AudioFileMixStatus audioFileMixStatus) {
        mIsStartMusic = false;
        setSurroundMusicStatus(null, 2, 0);
        if (mRtcHandler != null) {
            mRtcHandler.onAudioMixingFinished();
        }
    }


    public void setCustZoomFlag(boolean custZoom) {
        mCustZoom = custZoom;
    }
    private MRtcPusherHandler mRtcPusherHandler;

    /**
     * The count is passed on plus one, except -1, which is passed unchanged; e.g. 0 becomes 1 and
     * 2 becomes 3.
     */
    public boolean playEffect(int id, String path, int count, double pitch, double gain, boolean loopback) {
        return MyAudioApi.getInstance(getContext()).playEffect(id,path,count==-1?count:count+1, pitch, gain, loopback);
    }

    public void forwardDownlinkAudio(long uid,boolean enable) {

    }

    public void stopEffect(int id) {
        MyAudioApi.getInstance(getContext()).stopEffect(id);
    }

    public void resumeEffect(int id) {
        MyAudioApi.getInstance(getContext()).resumeEffect(id);
    }

    public void pauseEffect(int id) {
        MyAudioApi.getInstance(getContext()).pauseEffect(id);
    }

    public void resumeAllEffects() {
        MyAudioApi.getInstance(getContext()).resumeAllEffect();
    }

    public void pauseAllEffects() {
        MyAudioApi.getInstance(getContext()).pauseAllEffect();
    }

    public void stopAllEffects() {
        MyAudioApi.getInstance(getContext()).stopAllEffect();
    }

    public void setVolumeOfEffects(int id, double volume) {
        MyAudioApi.getInstance(getContext()).setVolumeOfEffect(id, volume);
    }

    public double getVolumeOfEffects(int id) {
        return MyAudioApi.getInstance(getContext()).getVolumeOfEffect(id);
    }

    public void setEffectsVolume(double volume) {
        MyAudioApi.getInstance(getContext()).setEffectsVolume(volume);
    }

    public double getEffectsVolume() {
        return MyAudioApi.getInstance(getContext()).getEffectsVolume();
    }
    /* supports for player notify stream duration*/
    public void OnReportFileDuration(int duration) {
        mMuxFileLen = duration;
    }

    /* supports for player notify stream position*/
    public void OnReportPlayoutSeconds(int seconds) {
        mMuxFilepos = seconds;
    }

    /**
     * Always reports error code 0 to the surround-music handler; the SDK gives no code here.
     */
    public void OnReportPlayoutError() {
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnReportPlayoutError(0);
        }
    }

    public void OnBufferingBegin() {
        if (mRtcSurroundMusicHander!= null) {
            mRtcSurroundMusicHander.OnBufferingBegin();
        }
    }

    public void OnBufferingEnd() {
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnBufferingEnd();
        }
    }

    private boolean enableVideoUseRtpRtcp = false;
    private boolean enableAudioUseRtpRtcp = false;
    /**
     * Records the server address for the logs. For a broadcaster that has already entered the
     * room, it also opens the push log session. pushStart_v3 ignores repeat calls until a stop, so
     * repeated address reports start it once.
     */
    public void reportMediaServerIp(final String serverId, final String ip){
        mediaLogsReporters.mediaLogs2(new Object[]{"reportMediaServerIp",mediaLogsValOfPush.clientRole,
                mediaLogsValOfPush.onEnterRoomSucced});
        if (ip != null) {
            mediaLogsValOfPush.serverIp = ip;
        }

        if ((mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) && mediaLogsValOfPush.onEnterRoomSucced) {
            pushStart_v3();
        }

    }

    /**
     * These flags set the transport option code and decide whether the loss and lag figures in
     * updateAvData come from the SDK or are reported as 0.
     */
    public void reportUseRtpRtcp(boolean audioUseRtpRtcp, boolean videoUseRtpRtcp) {
        enableAudioUseRtpRtcp = audioUseRtpRtcp;
        enableVideoUseRtpRtcp = videoUseRtpRtcp ;
    }

    public void OnVideoMixerCreate(String deviceID) {

    }
    /**
     * Stores the time from session start to the first decoded remote audio. A non-broadcaster
     * opens the pull log session here, since it has no push to start.
     */
    public void firstAudioFrameDecoded(long userId) {
        mediaLogsReporters.mediaLogs2(new Object[]{"firstAudioFrameDecoded",userId,mediaLogsValOfPush.clientRole});
        mediaLogsValOfPush.audioRenderTime = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        if (mediaLogsValOfPush.clientRole != CLIENT_ROLE_BROADCASTER) {
            pullStart_v3();
        }
    }

    /**
     * Converts bps to kbps by integer division before passing the mixer parameters on, e.g. 600000
     * → 600.
     */
    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        mVideoMixerBitratekbps = bitrate / 1000;
        EnterConfApi.getInstance().setVideoMixerParams(mVideoMixerBitratekbps, fps, width, height);
    }

    public void enableVideo(boolean enable) {

        mEnableVideo = enable;
        EnterConfApi.getInstance().muteLocalVideo(!enable);
    }

    public void enableAudio(boolean enable) {
        mEnableAudio = enable;
        EnterConfApi.getInstance().enableAudio(enable);
    }
    public void setRoom24hMode(boolean mode){
        mRoom24hMode = mode;
    }
    private int mRoomMode = 0;
    /**
     * Values outside 0–3 are ignored. A value in range indexes EnterConfApi.RoomMode.values() by
     * ordinal, and a non-zero mode makes audio-only sessions announce publishing on room entry.
     */
    public void setRoomMode(int mode){
        if (mode < 0 || mode > 3)
            return;
        Log.e("weila","setRoomMode: mode="+mode);
        mRoomMode = mode;
        EnterConfApi.getInstance().setRoomMode(EnterConfApi.RoomMode.values()[mRoomMode]);
    }
    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handle) {
        mAnchorStatusHanderhandler = handle;
    }
    /**
     * Expects a valid ordinal of EnterConfApi.RoomMode; unlike the one-argument overload, it does
     * not filter the value before indexing.
     */
    public void setRoomMode(int mode,boolean audioMix){
        Log.e("weila","setRoomMode: mode="+mode+";useServerAudioMixer="+audioMix);
        mRoomMode = mode;
        EnterConfApi.getInstance().setRoomMode(EnterConfApi.RoomMode.values()[mRoomMode],audioMix);
    }
    public void setVideoChannellistener(VideoChannelListener mVideoChannellistener) {
        this.mVideoChannellistener = mVideoChannellistener;
    }
    @Override
    public void setSoftCodec(boolean soft) {
        super.setSoftCodec(soft);
    }

    /**
     * This filter implements MuxerWrapper itself, so muxer calls such as addMediaTrack and
     * writeSampleData land on it.
     */
    public MuxerWrapper generateMuxerWrapper() {
        return this;
    }

    @RequiresApi(api = 16)
    public int addMediaTrack(MediaFormat mediaFormat, int trackIndex) {
        return processMediaTrack(mediaFormat, trackIndex);
    }

    /**
     * Reflects mIsRunning, which startMuxing sets and stopMuxing clears.
     */
    public boolean isStarting() {
        return mIsRunning;
    }

    public void prepared(int numberTracks) {
    }

    /**
     * Hands soft-encoded data to the base class unless attached mode is on outside a simulator.
     */
    @Override
    public void writeSoftEncodeData(ByteBuffer mediaBuffer) {
        if (mParameters.isRunSimulators || !mIsAttachedMode) {
            super.writeSoftEncodeData(mediaBuffer);
        }
    }

    /**
     * One-shot: it posts event 8196 only while onIsPublishing is 0 and then stores the current
     * time there, so later calls do nothing. Option 4124 returns that timestamp.
     */
    private void notifyPublished() {
        if (mediaLogsValOfPush.onIsPublishing == 0) {
            mPostEvent.postEventFromNativeMomoCodec(
                    8196,
                    0, 0, WeilaPushFilter.this);
            mediaLogsValOfPush.onIsPublishing = System.currentTimeMillis();
        }
    }
    /**
     * Sets the client role without telling EnterConfApi. startRecord and
     * startRecordWithNotJoinRoom later copy it into the log role and derive the SDK user role from
     * it.
     */
    public void setRole(int clientRole) {
        mClientRole = clientRole;
        mediaLogsReporters.mediaLogs2(new Object[]{"setRole",clientRole});

    }
    /**
     * Returns 0 without action when the role is unchanged. Otherwise it maps broadcaster to SDK
     * role 1 for the host or 2 for others, and any other role to 3, then tells EnterConfApi,
     * remembers the previous role and updates the log role. A change to role 1 by a non-host, for
     * example, sends 2 and switches the logs from pull to push.
     */
    public int changeRole(final int clientRole) {
        mediaLogsReporters.mediaLogs2(new Object[]{"changeRole",clientRole});
        if (mClientRole != clientRole) {
            if (clientRole == CLIENT_ROLE_BROADCASTER) {
                if (mParameters.isHost) {
                    mUserRole = 1;
                } else {
                    mUserRole = 2;
                }
            } else {
                mUserRole = 3;
            }
            EnterConfApi.getInstance().changeUserRole(mUserRole);
            mOldClientRole = mClientRole;
            mClientRole = clientRole;
            mediaLogsValOfPush.clientRole =clientRole;
            /*切换后，角色即可发生变化*/
            // Only client role 2 switches to pulling. Any other role stops pulling and starts
            // pushing. In both cases the active direction is stopped before the other is started.
            if(mediaLogsValOfPush.clientRole == CLIENT_ROLE_AUDIENCE){//变成观众先停推流
                pushStop_v3();
                mediaLogsValOfPush.publishType = "confAudience";
                pullStart_v3();
            }else{
                pullStop_v3();
                mediaLogsValOfPush.publishType = "M".equals(getIsHost())?"confMaster":"confSlaver";
                pushStart_v3();

            }

            return 0;
        }
        return 0;
    }
    /**
     * SDK role 3 gives up speak permission and any other role asks for it. The handler receives
     * the previous client role from changeRole and the new SDK role, which use different
     * numbering.
     */
    public void onUserRoleChanged(long userId, int userRole) {
        if (userRole == 3) {//观众
            EnterConfApi.getInstance().applySpeakPermission(false);
        } else {//主播
            EnterConfApi.getInstance().applySpeakPermission(true);
        }
        if(mMRtcClientRoleChangedHandler!= null){
            mMRtcClientRoleChangedHandler.onClientRoleChanged(mOldClientRole,userRole);
        }
    }

    /**
     * Needs both a handler and stats; it copies only bit rate and frame rate into the reused local
     * stats object.
     */
    public void onReportLocalVideoStats(EnterConfApiCallback.GSVideoStats stats) {
        if (mRtcLRemoteStatsUpdataHandle == null || stats == null)
            return;

        PipelineLog.getInstance().v("WeilaPushFilter","onReportLocalVideoStats: bitrate="+stats.bitrate+";fps="+stats.fps);
        mMLocalRtcStats.sentBitrate = stats.bitrate;
        mMLocalRtcStats.sentFrameRate = stats.fps;
        mRtcLRemoteStatsUpdataHandle.onLocalRtcStats(mMLocalRtcStats);
    }

    /**
     * Wraps the loss rate with the local user id (mMid) in a new object for each report.
     */
    public void onReportLocalVideoLossRate(float lossRate){
        if (mRtcLVideoLossUpdataHandle == null)
            return;
        MRtcVideoLoss tmp = new MRtcVideoLoss();
        tmp.lossrate = lossRate;
        tmp.userId = mParameters.mMid;
        mRtcLVideoLossUpdataHandle.onLocalRtcLoss(tmp);
    }

    /* supports for show all remotes.video stats*/
    public void onReportRemoteVideoStats(ArrayList<EnterConfApiCallback.GSVideoStats> statsList){
        // Every entry reuses mMRemoteRtcStats. Delay, width, height and stream type are set to 0
        // each time, so only bit rate, frame rate and uid come from the SDK, and the uid is
        // narrowed to int.
        if (statsList != null && statsList.size() > 0 &&mRtcLRemoteStatsUpdataHandle != null) {
            for(int i = 0; i < statsList.size();i++) {
                mMRemoteRtcStats.delay = 0;
                mMRemoteRtcStats.height = 0;
                mMRemoteRtcStats.delay = 0;
                mMRemoteRtcStats.receivedBitrate = statsList.get(i).bitrate;
                mMRemoteRtcStats.receivedFrameRate = statsList.get(i).fps;
                mMRemoteRtcStats.rxStreamType = 0;
                mMRemoteRtcStats.uid = (int)statsList.get(i).userId;
                mMRemoteRtcStats.width = 0;
                PipelineLog.getInstance().v("WeilaPushFilter","onReportRemoteVideoStats: var1.size()="+statsList.size()+"/"+i+";bitrate="+statsList.get(i).bitrate+";fps="+statsList.get(i).fps+ ";userId="+statsList.get(i).userId);
                mRtcLRemoteStatsUpdataHandle.onRemoteRtcStats(mMRemoteRtcStats);
            }

        }
    }
    public void subscribeOhterRoom(long sessionId){
        mediaLogsReporters.mediaLogs2(new Object[]{"subscribeOhterRoom",sessionId});
        EnterConfApi.getInstance().subscribeOhterRoom(sessionId);
    }

    public void unSubscribeOtherRoom(long roomId){
        mediaLogsReporters.mediaLogs2(new Object[]{"unSubscribeOtherRoom",roomId});
        EnterConfApi.getInstance().unSubscribeOtherRoom(roomId);
    }

    public void linkOtherAnchor( long roomId, final long anchor_uid) {
        mediaLogsReporters.mediaLogs2(new Object[]{"linkOtherAnchor",roomId,anchor_uid});
        EnterConfApi.getInstance().linkOtherAnchor(roomId,anchor_uid);
    }

    /**
     * The anchor uid as a string is passed as the device id.
     */
    public void unlinkOtherAnchor( long roomId, long anchor_uid ) {
        mediaLogsReporters.mediaLogs2(new Object[]{"unlinkOtherAnchor",roomId,anchor_uid});
        EnterConfApi.getInstance().unlinkOtherAnchor(roomId,anchor_uid,anchor_uid+"");
    }
    //----------------------- 开关扩展流 -----------------------
    public void enableDualStreamMode(boolean enable) {
        // Read by the next startRecord, which passes it to enableDualVideoStream, and by the soft
        // send path, which pushes index-1 frames as the dual stream only while it is true.
        mEnableExternStreamMode = enable;
    }
    /**
     * Switches one remote user between the main device stream (type 0) and the dual stream (any
     * other type), closing the one in use before opening the other. The device id comes from
     * mDeviceInfoMap, falling back to the id string; e.g. user 42 without an entry uses "42".
     */
    public void requestExpectStream(int expectStreamNum, int streamType) {
        String DevID = expectStreamNum+"";
        if(mDeviceInfoMap!= null && mDeviceInfoMap.containsKey(expectStreamNum+"")){
            DevID = (String)mDeviceInfoMap.get(expectStreamNum+"");
        }
        PipelineLog.getInstance().e("WeilaPushFilter","requestExpectStream: id="+expectStreamNum+ "; index="+streamType);
        if (streamType == 0) {
            EnterConfApi.getInstance().closeDualVideo(expectStreamNum);
            EnterConfApi.getInstance().openDeviceVideo(expectStreamNum, DevID);
        }
        else {
            EnterConfApi.getInstance().closeDeviceVideo(expectStreamNum, DevID);
            EnterConfApi.getInstance().openDualVideo(expectStreamNum);
        }
    }
    //------------------------------------------------------

    public void setVideoMixerBackgroundImgUrl(String url) {
        EnterConfApi.getInstance().setVideoMixerBackgroundImgUrl(url);
    }
    /**
     * Stores the profile, records the bit rate it implies for the logs (profile 2 → 48000) and
     * applies it to EnterConfApi.
     */
    public void setAudioProfile(int profile, int scenario) {
        mAudioProfile = profile;
        mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
        PipelineLog.getInstance().e("newAudio","setAudioProfile:mAudioProfile="+mAudioProfile);
        EnterConfApi.getInstance().setAudioQualityProfile(mAudioProfile);
    }

    /**
     * Profiles 0–1 give 32000, 2–3 give 48000, 4 gives 96000 and 5 gives 192000; any other value
     * falls back to the configured audioBitrate.
     */
    private int getAudioBitrate(int profile) {
        int rst;
        switch (profile) {
            case 0:
            case 1:    //32k
                rst = 32000;
                break;
            case 2:
            case 3:     //48k
                rst = 48000;
                break;
            case 4:     //96k
                rst = 96000;
                break;
            case 5:         //192k
                rst = 192000;
                break;
            default:
                rst = mParameters.audioBitrate;
                break;
        }
        return rst;
    }

    /**
     * Send totals seen at the previous 4126 or 4127 query, so each query returns only the bytes
     * sent since the last one.
     */
    private long pre_aSendSize = 0;
    private long pre_vSendSize = 0;

    /**
     * 0 for neither, 1 for audio only, 2 for video only and 3 for both. The later checks overwrite
     * the earlier ones, so both flags yield 3.
     */
    private int getTransOpt(){
        int transOpt = 0;
        if(enableAudioUseRtpRtcp)
            transOpt = 1;
        if(enableVideoUseRtpRtcp)
            transOpt = 2;
        if(enableAudioUseRtpRtcp && enableVideoUseRtpRtcp)
            transOpt = 3;
        return transOpt;

    }

    /**
     * Answers numeric log queries by option code; unknown codes return 0. Codes 4126 and 4127
     * change state: each call returns the bytes sent since the previous call, e.g. totals of 10000
     * then 14500 return 4500. A total that did not grow returns 0, while the baseline still moves
     * to it.
     */
    public long getIntValByOption(final int option, int keyValue, Object param) {
        switch (option) {
            case 4112: {
                return mClientRole;
            }

            case 4113: {
                return mParameters.mUid;
            }

            case 4115: {
                return 257;
            }

            case 4122: {
                return 1;
            }

            case 4123: {
                return mediaLogsValOfPush.businessType;
            }

            case 4124: {
                return mediaLogsValOfPush.onIsPublishing;
            }

            case 4125: {
                return mediaLogsValOfPush.onEnterRoomSucced ? 1 : 0;
            }

            case 4126: {
                long a = ExternalAudioModule.getInstance().getTotalSendBytes();
                long ret = 0;
                if (a > pre_aSendSize) {
                    ret = a - pre_aSendSize;
                }
                pre_aSendSize = a;
                return ret;
            }

            case 4127: {
                long v = ExternalVideoModule.getInstance().getTotalSendBytes();
                long ret = 0;
                if (v > pre_vSendSize) {
                    ret = v - pre_vSendSize;
                }
                pre_vSendSize = v;
                return ret;
            }

            case 4129: {
                return mediaLogsReporters.isInited() ? 1 : 0;
            }
            case 4130: {
                return getTransOpt();
            }
            case 4131: {
                return MyAudioApi.getInstance(getContext()).getDynamicBitrate() / 1000;
            }
            // Falls back to the configured audio bit rate while no profile has set one, i.e. while
            // the stored value is 0.
            case 4133: {
                long createAB = mediaLogsValOfPush.audioBitrateSetByUser;
                return createAB == 0 ? mParameters.audioBitrate : createAB;
            }

            case 4134: {
                return mediaLogsValOfPush.videoBitrateSetByuser;
            }
            case 4135: {
                return mAgnoreMonitor ? 1 : 0;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Answers string log queries by option code; codes not listed go to getSomethingByType, which
     * returns null for codes it does not handle either. Code 4128 reports the master level as a
     * truncated percentage, e.g. 0.755 → "75".
     */
    @Override
    public String getStrValByOption(final int option, int keyValue, Object param) {
        switch (option) {
            case 4116: {
                return EnterConfApi.getInstance().getVersion();
            }

            case 4117: {
                return getAudioVideoStatics();
            }

            case 4119: {
                return MemAndCpuStatistics.getInstance().getCPUandMemStatistics();
            }

            case 4120: {
                return BatteryMetrics.getInstance().getBatteryInfo();
            }

            case 4128: {
                float a = mediaLogsValOfPush.masterAudioLevel * 100;
                return ((int) a) + "";
            }

            // Headset state as "headSet,[1]" or "headSet,[0]".
            case 12306:
                return "headSet," + (isHeadsetOn(getContext()) ? "[1]" : "[0]");

            default:
                return getSomethingByType(option, keyValue);
        }
    }

    /**
     * A null URL is only logged. Otherwise the SDK is pointed at the new URL, the restart log
     * records old and new, and both the pusher handler and event 12308 are notified. pushUrl keeps
     * the old URL, so option 12308 reports "new,old".
     */
    public void updateRtmpUrl(String rtmpUrl) {
        mediaLogsReporters.mediaLogs2(new Object[]{"updateRtmpUrl",rtmpUrl});
        if(rtmpUrl!= null) {
            EnterConfApi.getInstance().updateRtmpUrl(rtmpUrl);
            this.mediaLogsValOfPush.newUrl=rtmpUrl;
            mediaLogsReporters.pushRestart(rtmpUrl, this.mediaLogsValOfPush.pushUrl);
            //通知推流地址变更
            if(mRtcPusherHandler!= null) {
                mRtcPusherHandler.onPushChangeStreamUrl(rtmpUrl);
            }
            if(mPostEvent != null) {
                mPostEvent.postEventFromNative(12308, 0, 0, WeilaPushFilter.this);
            }
        }
    }

    public void setReconnectTimeoutSeconds(int seconds) {
        EnterConfApi.getInstance().setReconnectTimeoutSeconds(seconds);
    }
    /**
     * Ignored while muxing is running. It fills the start-of-session log fields from the
     * parameters held so far, then adopts the new ones, computes the SDK user role and starts a
     * background thread that sets the mixer and audio quality and calls enterRoom. The outcome
     * arrives later in onEnterRoom; only a synchronous false from enterRoom posts 8448 here. The
     * local encoder starts on the calling thread unless this is an audio-only simulator run.
     */
    @RequiresApi(api = 18)
    @Override
    public void startRecord(MRRecordParameters CoreParameters, EGLContext eglContext) {
        if (mIsRunning) {
            return;
        }
        if (!(CoreParameters instanceof LinkMicParameters)) {
            throw new InvalidParameterException("Parameters error");
        }

        MemAndCpuStatistics.getInstance().start();

        this.mediaLogsValOfPush.clientRole = mClientRole;
        if (this.mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            this.mediaLogsValOfPush.publishType = "M".equals(getIsHost()) ? "confMaster" : "confSlaver";
        } else {
            this.mediaLogsValOfPush.publishType = "confAudience";
        }
        this.mediaLogsValOfPush.isUdpLink = this.mrCoreParameters.isUdpLink();
        this.mediaLogsValOfPush.isSimulators = this.mrCoreParameters.isRunSimulators ? 1L : 0L;
        this.mediaLogsValOfPush.pushUrl = this.mrCoreParameters.mRtmpPath;
        this.mediaLogsValOfPush.videoBitrateSetByuser = this.mrCoreParameters.videoBitrate;

        this.mediaLogsValOfPush.sdkVersion = EnterConfApi.getInstance().getVersion();
        this.mediaLogsValOfPush.userid = this.mParameters.mUid;
        this.mediaLogsValOfPush.channelID = this.mParameters.mChannel;
        this.mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mParameters = (LinkMicParameters) CoreParameters;
        mrCoreParameters = CoreParameters;
        PipelineLog.getInstance().e("WeilaPushFilter", "WeilaPushFilter startRecord");
        PipelineLog.getInstance().e("WeilaPushFilter", "mid" + mParameters.mMid + "WeilaSessionId" + mParameters.mWeilaSessionId
                + "isHost" + mParameters.isHost
                + "rtmp" + mParameters.mRtmpPath
                + "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:" + mrCoreParameters.videoHeight
                + ",visualWidth:" + mrCoreParameters.visualWidth + ",visualHeight:" + mrCoreParameters.visualHeight
                + ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight
                + ",videoBitrate:" + mrCoreParameters.videoBitrate + ",audioBitrate:" + mrCoreParameters.audioBitrate
                + ",videoFPS:" + mrCoreParameters.videoFPS + ",codecFPS:" + mrCoreParameters.mCodecRate
                + ",isHard:" + mrCoreParameters.mType);

        // SDK user role: 1 for a host broadcaster, 2 for any other broadcaster, and 3 for any
        // other client role.
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            if (mParameters.isHost) {
                mUserRole = 1;
            } else {
                mUserRole = 2;
            }
        } else {
            mUserRole = 3;
        }

        Log.e(" weila startRecord", "weila_sdk_ver :"
                + EnterConfApi.getInstance().getVersion()
                +","
                +MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet());
        encoderSize[0] = mParameters.encodeWidth;
        encoderSize[1] = mParameters.encodeHeight;
        EnterConfApi.getInstance().enableDualVideoStream(mEnableExternStreamMode);
        if (true == MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
            MyAudioApi.getInstance(getContext()).useHighQualityAudio(true);
        } else {
            MyAudioApi.getInstance(getContext()).useHighQualityAudio(false);
        }
        // enterRoom runs off the caller's thread; mParameters and mAudioProfile are read when the
        // thread runs, not when it is created.
        Thread enterRoomThread =  new Thread(new Runnable() {
            @Override
            public void run() {
                if (mParameters.isHost) {
                    // Profile 4 or above gives the host 192 kbps stereo 44.1 kHz server mixing,
                    // otherwise 128 kbps.
                    if (mAudioProfile >= 4) {
                        EnterConfApi.getInstance().setAudioMixerParams(
                                192,
                                44100,
                                2);
                    } else {
                        EnterConfApi.getInstance().setAudioMixerParams(
                                128,
                                44100,
                                2);
                    }
                }
                // High-quality audio sets mAudioProfile to 4, but only after the mixer bit rate
                // above was chosen from the earlier profile.
                if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality()
                        || MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
                    setAudioHighQualityParameters(true);

                }
                mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
                if (!EnterConfApi.getInstance().enterRoom(mChannelKey, mParameters.mMid, mParameters.mWeilaSessionId,
                        mUserRole, mParameters.mRtmpPath)) {
                    if (mPostEvent != null) {
                        mPostEvent.postEventFromNativeMomoCodec(8448, -1, 0, WeilaPushFilter.this);
                        onPusherError(8448, -1);
                    }
                }
            }
        }, getClass().getName() + "live-media-EnterRoomThread");
        enterRoomThread.start();
        if (!mParameters.isRunSimulators || (mParameters.isRunSimulators && !isAudioOnly)) {
            super.startRecord(mrCoreParameters, eglContext);
        }

        // maxFps and maxBitrate follow the codec rate and video bit rate; resetCodec later
        // refreshes only the bit rate.
        maxFps = mrCoreParameters.mCodecRate;
        maxBitrate = mrCoreParameters.videoBitrate;

        mediaLogsReporters.mediaLogs2(new Object[]{"startRecord"});
    }

    public void setAudioMixingPitch(int nPitchVal) {

    }

    /**
     * Marks the filter running, so startRecord refuses a second start, and creates the audio queue
     * once; the queue survives stopMuxing.
     */
    public void startMuxing() {
        mIsRunning = true;
        if (mAudioQueue == null) {
            mAudioQueue = new AudioQueueThread();
        }
    }

    public void stopMuxing() {
        mIsRunning = false;

    }

    /**
     * Copies the payload into a fresh buffer when the encoder's buffer holds more than this
     * sample; e.g. a limit of 4096 with offset 16 and size 1200 gives a 1200-byte buffer. Track 1
     * goes to writeAudioPacket and track 2 to writeVideoPacket with the time in ms (pts µs /
     * 1000); other indexes are dropped. Always returns true.
     */
    public boolean writeSampleData(int trackIndex, ByteBuffer buf, MediaCodec.BufferInfo info) {
        ByteBuffer sendbuf = buf;
        if(info.size!=buf.limit())
        {
            // Moves to the sample start before copying; afterwards the source buffer's position
            // has advanced by the copied size.
            buf.position(info.offset);
            ByteBuffer buff = ByteBuffer.allocate(info.size);
            if (buff != null) {
                buff.clear();
                buff.position(0);
                buf.get(buff.array(), 0, info.size);
            }
            sendbuf = buff;
        }
        switch (trackIndex) {
            case 1: {
                writeAudioPacket(sendbuf, info.size, info.flags);
                break;
            }
            case 2: {
                writeVideoPacket(sendbuf, info.size, info.flags,info.presentationTimeUs/1000);
                break;
            }
            default:
                break;
        }
        return true;
    }

    public boolean writeSoftAudioSample(ByteBuffer adata) {
        return false;
    }


    public boolean writeFakeFrame(ByteBuffer byteBuffer) {
        return true;
    }

    /**
     * Extern frames use index 1, which the send path routes to the dual stream only when
     * extended-stream mode is on.
     */
    public void writeExternSoftVideoSample(ByteBuffer buffer) {
        DebugLog.e("WeilaPushFilter", "writeExternSoftVideoSample:");
        writeSoftVideoSample_i(buffer,1);
    }

    public void writeExternVideoExtradata(ByteBuffer vdata, long size) {

    }

    private boolean writeSoftVideoSample_i(ByteBuffer buffer,int index) {
        boolean isKeyFrame = isKeyFrame(buffer, buffer.limit());
        ByteBuffer byteBuffer = decorateSoftVideoBuffer(buffer, buffer.limit(), isKeyFrame,index);

        mVideoFrameCount++;
        // mVideoFrameCount is shared with writeVideoPacket, so this fires only when the combined count is
        // exactly 30.
        if (mVideoFrameCount == 30) {
            notifyPublished();
        }

        isKeyFrame |= isSPsFrame(buffer, buffer.limit());
        // In audio-only mode the frame still counts toward the publish notice, but nothing is sent
        // or added to the byte totals.
        if (isAudioOnly) return true;
        mSendTotalByte += byteBuffer.limit();
        mPostTextureNub++;

        // skip the 4-byte prefix before the NAL data
        ArrayList<byte[]> h264_nals = new ArrayList<>();
        // E.g. a 1000-byte decorated frame gives a 996-byte NAL array; videoD.array() is the whole
        // backing array because the buffer was allocated at exactly that size.
        ByteBuffer videoD = ByteBuffer.allocate(byteBuffer.limit() - 4);
        videoD.put(byteBuffer.array(), 4, byteBuffer.limit() - 4);
        h264_nals.add(videoD.array());
        VideoFrameType type;
        if (isKeyFrame) {
            type = VideoFrameType.FRAMETYPE_I;
        } else {
            type = VideoFrameType.FRAMETYPE_P;
        }
        DebugLog.e("WeilaPushFilter", "wlwriteVideoPacket:" + type + ";size:" + videoD.limit());
        if (index == 0) {
            PipelineLog.getInstance().e("WeilaPushFilter", "writeSoftVideoSample_i index = 0 mid"
                    + mParameters.mMid
                    + "WeilaSessionId:getWidth()" + getWidth()
                    + "getHeight" + getHeight()
                    + ",encodeWidth:" + mrCoreParameters.encodeWidth
                    + ",encodeHeight:" + mrCoreParameters.encodeHeight);
            ExternalVideoModule.getInstance().pushEncodedVideoData(h264_nals,
                    type,
                    mrCoreParameters.encodeWidth,
                    mrCoreParameters.encodeHeight);
            // A previous key frame at 5000 ms and this one at 7000 ms set durationOfGopMs to 2000;
            // the first key frame only seeds the time.
            if (isKeyFrame) {
                long pts = System.currentTimeMillis();
                if (preIDRTimeStampsMs !=0 && pts > preIDRTimeStampsMs) durationOfGopMs = pts - preIDRTimeStampsMs;
                preIDRTimeStampsMs = pts;
            }
        }
        else if (mEnableExternStreamMode)
        {
            PipelineLog.getInstance().e("WeilaPushFilter", "writeSoftVideoSample_i index = 1 mid"
                    + mParameters.mMid
                    + "WeilaSessionId:getWidth()" + getWidth()
                    + "getHeight" + getHeight()
                    + ",encodeWidth:" + mrCoreParameters.ExternEncodeWidth
                    + ",encodeHeight:" + mrCoreParameters.ExternEncodeHeight);
            ExternalVideoModule.getInstance().pushDualEncodedVideoData(h264_nals,
                    type,
                    mrCoreParameters.ExternEncodeWidth,
                    mrCoreParameters.ExternEncodeHeight);
        }

        return true;
    }
    /**
     * Main-stream entry point for soft-encoded frames.
     */
    public boolean writeSoftVideoSample(ByteBuffer buffer) {
        return writeSoftVideoSample_i(buffer,0);
    }

    /**
     * Only logs the size; encoded audio packets are not forwarded to the SDK from this method.
     */
    public void writeAudioPacket(ByteBuffer adata, int size, int frametype) {
        DebugLog.e("WeilaPushFilter", "wlwriteAudioPacket:" + size);

    }

    /**
     * Two-stage publish reporting for the hardware path: after 30 frames the publish notice fires
     * and a clock starts, and once 5000 ms have passed event 4104 is posted once.
     */
    private boolean bReportPublishing = false;
    private boolean bReportRTMPPublished = false;
    private long mStartTick = 0;
    /**
     * Hardware-encoder counterpart of writeSoftVideoSample_i. It counts the frame, runs the
     * two-stage publish reporting, then decorates the frame, strips the 4-byte prefix and pushes
     * it to the main stream. GOP timing uses the encoder pts in ms instead of wall time.
     */
    private void writeVideoPacket(ByteBuffer vdata,int size, int frametype, long pts) {
        mVideoFrameCount += 1;
        mediaLogsValOfPush.vEncodeCount++;

        // Uses >= with a flag, so it fires once even when the shared count already passed 30
        // through the soft path.
        if (!bReportPublishing && mVideoFrameCount >= 30) {
            notifyPublished();
            bReportPublishing = true;
            mStartTick = System.currentTimeMillis();
            PipelineLog.getInstance().e("WeilaPushFilter", "微辣 报告 WEILA_PUBLISHING， 业务层应该将微辣推流器生效: ");
        }
        if (bReportPublishing && !bReportRTMPPublished && System.currentTimeMillis() - mStartTick>=5000) {
            mPostEvent.postEventFromNativeMomoCodec(4104, 0, 0, WeilaPushFilter.this);
            bReportRTMPPublished = true;
            PipelineLog.getInstance().e("WeilaPushFilter",
                    "微辣 报告 WEILA_RTMP_PUBLISHED，此时微辣已经推流 5 秒钟 业务层应该将IJK推流器停止");

        }

        if (isAudioOnly) return;
        mSendTotalByte += size;
        mPostTextureNub++;

        boolean isKeyFrame = false;
        isKeyFrame = isKeyFrame(vdata,size);

        ByteBuffer videoBuffer = decorateVideoBuffer(vdata,size, isKeyFrame);

        // skip the 4-byte prefix before the NAL data
        ArrayList<byte[]> h264_nals = new ArrayList<>();
        ByteBuffer videoD = ByteBuffer.allocate(videoBuffer.limit() - 4);
        videoD.put(videoBuffer.array(), 4, videoBuffer.limit() - 4);
        h264_nals.add(videoD.array());
        VideoFrameType type;
        if (isKeyFrame) {
            type = VideoFrameType.FRAMETYPE_I;
        } else {
            type = VideoFrameType.FRAMETYPE_P;
        }
        // Logs sizes only on every 200th frame (200, 400, …) to keep the per-frame path quiet.
        if (mVideoFrameCount%200==0)
        PipelineLog.getInstance().e("WeilaPushFilter", "mid" + mParameters.mMid
                + "WeilaSessionId:getWidth()" + getWidth()
                + "getHeight" + getHeight()
                + ",encodeWidth:" + mrCoreParameters.encodeWidth
                + ",encodeHeight:" + mrCoreParameters.encodeHeight);
        ExternalVideoModule.getInstance().pushEncodedVideoData(h264_nals,
                type,
                mrCoreParameters.encodeWidth,
                mrCoreParameters.encodeHeight);
        if (isKeyFrame) {
            // E.g. pts 33000 after a key frame at 31000 sets the GOP to 2000; an older or equal
            // pts leaves it unchanged.
            if (preIDRTimeStampsMs !=0 && pts > preIDRTimeStampsMs) durationOfGopMs = pts - preIDRTimeStampsMs;
            preIDRTimeStampsMs = pts;
        }
    }



    public String getCurStringInfo() {
        return null;
    }

    public void receiveH264Sei(byte[] data, long userid, String devID) {
        if (mReceiveSeiHandler != null)
            mReceiveSeiHandler.OnReceiveH264Sei(data, userid, devID);
    }
    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler handler) {
        mReceiveSeiHandler = handler;
    }
    public void addMRtcPusherHandler(MRtcPusherHandler handler) {
        mRtcPusherHandler = handler;
    }
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander handler) {
        mRealLayoutNotifyHander = handler;
    }

    /**
     * Reads the user id before posting, then delivers layout and SEI on the main thread; nothing
     * is posted without a layout handler.
     */
    private void notifyRealLayloutChange(final byte[] layout, final byte[] sei) {
        final long mid = getUserID();
        if (mRealLayoutNotifyHander != null && mUIHandler != null)
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mRealLayoutNotifyHander.OnRealLayoutChange(layout, sei, 2, mid);
                }
            });
    }
    /**
     * Rewrites the SEI JSON with the current network anchor time, dropping "conf" when SEI writing
     * is ignored, and passes it to the base class. It then rewrites seiPlayLoad again, sends it to
     * EnterConfApi and embeds it in outgoing H.264. With a merge SEI set, the merged string goes
     * to the SDK alongside the local one, and the layout handler gets both.
     */
    @Override
    public void setSei(String sei) {
        // The raw string is kept so onEnterRoom can replay it once the session exists.
        mOrigSei = sei;
        sei = getSei(sei);
        super.setSei(sei);
        if (mMergeSei == null) {
            String seiStr = getSei(seiPlayLoad);
            EnterConfApi.getInstance().setSei(seiStr, null);
            ExternalVideoModule.getInstance().insertH264SeiContent(seiStr.getBytes());
            notifyRealLayloutChange(seiStr.getBytes(), seiStr.getBytes());
        } else {
            String seiStr = getSei(seiPlayLoad);
            String MergeStr = getSei(mMergeSei);
            EnterConfApi.getInstance().setSei(MergeStr, seiStr);
            ExternalVideoModule.getInstance().insertH264SeiContent(seiStr.getBytes());
            notifyRealLayloutChange(MergeStr.getBytes(), seiStr.getBytes());
        }
    }
    /**
     * Unlike the one-argument form, this does not update mOrigSei, so onEnterRoom replays only the
     * last one-argument SEI.
     */
    @Override
    public void setSei(String Mergesei, String sei) {
        sei = getSei(sei);
        super.setSei(sei);
        mMergeSei = Mergesei;
        String seiStr = getSei(seiPlayLoad);
        String MergeStr = getSei(mMergeSei);
        EnterConfApi.getInstance().setSei(MergeStr, seiStr);
        ExternalVideoModule.getInstance().insertH264SeiContent(seiStr.getBytes());
        notifyRealLayloutChange(MergeStr.getBytes(), seiStr.getBytes());
    }

    /**
     * Null or empty input gives an empty string, and input that is not JSON is returned unchanged.
     * Valid JSON gets its "ts" replaced by getNetAnchorTime(), so {"a":1,"ts":5} comes back with a
     * and the new time.
     */
    private String getSei(String sei) {
        String _sei = "";
        if (TextUtils.isEmpty(sei)) return _sei;
        _sei = sei;
        try {
            JSONObject jsonObject = new JSONObject(sei);
            if (jsonObject.has("ts")) jsonObject.remove("ts");
            jsonObject.put("ts", getNetAnchorTime());
            if (jsonObject.has("conf") && mIsAgnoreSET) jsonObject.remove("conf");
            _sei = jsonObject.toString();
        } catch (JSONException e) {
        }
        DebugLog.e("Pipeline_llq", "getSei:" + _sei);
        return  _sei;
    }
    /**
     * Only stores the value; the next setSei call sends it.
     */
    @Override
    public void setMergeSei(String sei) {
        mMergeSei = sei;
    }

    public void addMRtcChannelHandler(MRtcChannelHandler handler) {
        mRtcChannelHandler = handler;
    }

    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander hander) {
        mRtcTokenWillExpireHander = hander;
    }

    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander hander) {
        mRtcSurroundMusicHander = hander;
    }
    public void addMRtcConnectHandler(MRtcConnectHandler handler) {
        mMRtcConnectHandler = handler;
    }
    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle handler) {
        mRtcLVideoLossUpdataHandle = handler;
    }
    public void addMRtcAudioHandler(MRtcAudioHandler handler) {
        mRtcAudioHandler = handler;
    }

    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx listener) {
        mRtcAudioHandlerEx = listener;
    }

    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle listener) {
        mRtcLRemoteStatsUpdataHandle = listener;
    }

    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle listener) {
        mRtcStatsUpdataHandle = listener;
    }

    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander listener) {
        mRtcAudioStatsUpdataHandle = listener;
    }

    public void addEventHandler(MRtcEventHandler listener) {
        mRtcHandler = listener;
    }

    /* supports for set AudioHighQuality*/
    public void setAudioHighQualityParameters(boolean HighQuality) {
        mHighAudioQuality = HighQuality;
        // High quality maps to profile 4 (96000 bps in the logs) and standard quality to profile 3
        // (48000).
        mAudioProfile = HighQuality ? 4 : 3;
        PipelineLog.getInstance().e("newAudio", "setAudioHighQualityParameters:mAudioProfile=" + mAudioProfile + ",HighQuality=" + HighQuality);
        mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
        EnterConfApi.getInstance().setAudioQualityProfile(mAudioProfile);
    }

    /**
     * A positive interval sets the SDK report interval. If the local user is muted or in the
     * audience, the indicator thread also starts its own poll after one interval, because
     * otherwise notifyVolumeIndication runs only when the local user's level arrives. Zero or
     * negative removes the pending poll.
     */
    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        mAudioVolumeIndicationInterval = interval;
        if (interval > 0) {
            EnterConfApi.getInstance().setAudioLevelReportInterval(interval);
            if (mAudioVolumeIndicationInterval > 0 && (getMuteStatus() || mClientRole == CLIENT_ROLE_AUDIENCE)) {
                synchronized (object) {
                    if (mAudioIndicatorHT != null) {
                        mAudioIndicatorHT.removeMessages(100);
                        Message m = mAudioIndicatorHT.obtainMessage(100, 0, 0, 0);
                        mAudioIndicatorHT.sendMessageDelayed(m, mAudioVolumeIndicationInterval);
                    }
                }

            }
        } else if (mAudioIndicatorHT != null) {
            mAudioIndicatorHT.removeMessages(100);
        }

    }

    /**
     * Also treats members as audio-only for rendering, skips opening their device video, drops
     * "conf" from SEI and reports the local video size as 0.
     */
    @Override
    public void ignoreWriterSEI(boolean ignore) {
        mIsAgnoreSET = ignore;
    }

    /**
     * Makes the 35-second no-video watchdog return without acting, and is reported as option 4135.
     */
    public void ignoreMonitor(boolean agnore) {
        mAgnoreMonitor = agnore;
    }

    @Override
    public void rendFrameBufferToCodec() {
        super.rendFrameBufferToCodec();
    }

    public void uploadLocalVideo(boolean upload) {
        EnterConfApi.getInstance().uploadLocalVideo(upload);
    }

    public void mixAndSetSubVideoPos(long userid, String dev_id, boolean mix) {
        EnterConfApi.getInstance().mixAndSetSubVideoPos(userid, dev_id, mix, null);
    }

    private void postNerworkErrorMessage(int errorCode) {
        mPostEvent.postEventFromNative(12545, errorCode, 0, this);
        state = MomoCodec.MomoCodecState.WAIT;
        mediaLogsValOfPush.errcode = errorCode;
        onPusherError(12545, errorCode);
    }

    /**
     * Bit rate recorded by the last changeEncParam that passed its checks; also reported in option
     * 4103 and the level-change log.
     */
    private int mOldBitrateParms = 0;

    /**
     * Ignored with a fake codec, when the VBR config is off, or when the new bit rate equals the
     * stored one. Otherwise the configured rate is saved as the old value, the pusher handler is
     * told, and event 8197 is posted with 1 when the old rate is higher and 0 otherwise. The
     * parameters then take the new bit rate and frame rate, the pipeline re-applies them, and the
     * change is logged. E.g. 800000 configured and 500000 requested gives arg 1 and "down".
     */
    public void changeEncParam(int iBitrate, int iFrameRate) {
        if (mrCoreParameters.useFakeCodec) {
            return;
        }

        if (!MediaConfigsForIJK.getInstance().isEnableWeilaVBR()) {
            return;
        }

        int levelChange = -1;

        if (mOldBitrateParms == iBitrate) {
            return;
        }

        mOldBitrateParms = mrCoreParameters.videoBitrate;

        if (mRtcPusherHandler != null) {
            mRtcPusherHandler.onPushLevelChange(iBitrate, iFrameRate);
        }

        DebugLog.d("DYNAMIC_SCALING", "from " + mOldBitrateParms + " to " + iBitrate + " / " + iFrameRate);

        if (mOldBitrateParms > iBitrate) {
            //小于
            levelChange = 1;
            mPostEvent.postEventFromNative(8197, 1, 0, this);

        } else {
            //大于
            levelChange = 0;
            mPostEvent.postEventFromNative(8197, 0, 0, this);
        }
        mrCoreParameters.videoBitrate = iBitrate;

        mrCoreParameters.mCodecRate = iFrameRate;
        mPusher.changeMomoPushSizeEx(mrCoreParameters);

        // 打埋点
        logPushLevelChange(levelChange);
    }

    public void changeBitrate(int bitrate) {

    }

    public void changeFps(int fps) {

    }

    public void changeDualEncParam(int bitrate, int fps) {

    }

    private boolean mMixingKTV = false;

    /**
     * Builds comma-separated answers for code 4103 (encode width, height, configured bit rate,
     * measured bps, previous bit rate, frame rate), 4106 (target size), 4105 (role M or S, id,
     * error code), 4132, 4107 and 12308; other codes return null. Code 4103 also resets the video
     * bit-rate window through getVideoBitRate.
     */
    private String getSomethingByType(int type, int userId) {
        String result = null;
        switch (type) {
            case 4103: {
                int nw = getParameters().encodeWidth;
                int nh = getParameters().encodeHeight;
                int nb = getParameters().videoBitrate;
                int rb = getVideoBitRate() * 1000;// current bitrate
                int cb = mOldBitrateParms;
                int nf = getParameters().mCodecRate;

                result = nw + "," + nh + "," + nb + "," + rb + "," + cb + "," + nf;
            }
            break;

            case 4106: {
                int w = getParameters().targetWidth;
                int h = getParameters().targetHeight;
                result = w + "," + h;
            }
            break;

            case 4105: {
                // A user without an entry, e.g. one that already left, yields a null result.
                MemberInfomations mm = memberInfoMap.get((long) userId);
                if (mm != null) {
                    result = (mm.getUserRole() == 1 ? "M" : "S") + "," + userId + "," + mm.getErrorCode();
                }
            }
            break;

            case 4132: {
                result = mMuteLocalAudio ? 1 + "" : 0 + "";
            }
            break;

            case 4107: {
                result = isVideoMute() + "";
            }
            break;

            case 12308: {
                result = mediaLogsValOfPush.newUrl + "," + mediaLogsValOfPush.pushUrl;
            }
            break;

        }
        DebugLog.d("DYNAMIC_SCALING", "getSomethingByType " + type + "/" + result);
        return result;
    }

    /**
     * 1 when audio-only or video is disabled, otherwise 0.
     */
    private int isVideoMute() {
        boolean isMute = !(!isAudioOnly && mEnableVideo);
        return isMute?1:0;
    }

    /**
     * Result of enterRoom. Before the code is checked, ear return is turned off; broadcasters with
     * audio on ask for speak permission, and other roles give it up and mute local video. On
     * success it replays SEI, applies upload and mute state, marks the entry for the logs, posts
     * 8192 and 12306, starts PCM mixing and tells the event handler on the main thread. On failure
     * after a stop it only logs; otherwise codes 1, 2 and 102 post 8449 and other codes post 8448.
     * The log error is 900 plus the code, e.g. 3 → 903.
     */
    public void onEnterRoom(int errNo, int useRole) {
        mediaLogsReporters.mediaLogs2(new Object[]{"onEnterRoom", errNo, useRole});
        PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "onEnterRoom :errNo:" + errNo);
        MyAudioApi.getInstance(getContext()).enableEarsBack(false);//禁止耳返
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            if (mEnableAudio) {
                EnterConfApi.getInstance().applySpeakPermission(true);
            }
        } else {
            EnterConfApi.getInstance().applySpeakPermission(false);
            EnterConfApi.getInstance().muteLocalVideo(true);
        }
        if (errNo == 0) {
            mediaLogsValOfPush.errcode = 0;
            if (mOrigSei != null) {
                setSei(mOrigSei);
            }
            if (!isAudioOnly) {
                EnterConfApi.getInstance().uploadLocalVideo(true);
                if (mEnableVideo) {
                    EnterConfApi.getInstance().muteLocalVideo(false);
                } else {
                    EnterConfApi.getInstance().muteLocalVideo(true);
                }
                if (!mMuteLocalAudio) {
                    EnterConfApi.getInstance().muteLocalAudio(false);
                } else {
                    EnterConfApi.getInstance().muteLocalAudio(true);
                }
            } else {
                EnterConfApi.getInstance().uploadLocalVideo(false);
                EnterConfApi.getInstance().muteLocalVideo(true);
            }

            mediaLogsValOfPush.onEnterRoomSucced = true;
            if (mParameters.isRunSimulators && mIsAttachedMode) {
                enableVideo(false);
            }
            state = MomoCodec.MomoCodecState.START;
            mediaLogsValOfPush.joinDuration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
            logHasHeadSet();
            mPostEvent.postEventFromNativeMomoCodec(8192, 0, 0, this);
            mPostEvent.postEventFromNative(12306, 0, 0, this);
            // Audio-only sessions in a non-zero room mode announce publishing as soon as the room
            // is entered.
            if (isAudioOnly) {
                if (mRoomMode != 0) {
                    notifyPublished();
                }
            }
            startMix();

            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRtcHandler != null) {
                        mRtcHandler.onJoinChannelSuccess(Long.toString(getSessionID()), getUserID(), 0);
                    }
                }
            });

        } else {
            mediaLogsValOfPush.errcode = 900 + errNo;
            if (isStop) {
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "not onEnterRoom but stopRecorder:errNo:" + errNo);
                return;
            }
            if(errNo == 1 || errNo == 2 || errNo == 102){
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "WEILA_ERROR_NETWORK" + errNo);
                mPostEvent.postEventFromNativeMomoCodec(8449, errNo, 0, this);
                onPusherError(8449, errNo);
            }else{
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "WEILA_ERROR_SYSTEM" + errNo);
                mPostEvent.postEventFromNativeMomoCodec(8448, errNo, 0, this);
                onPusherError(8448, errNo);
            }
            final int err = errNo;
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRtcHandler != null) {
                        mRtcHandler.onError(err);
                    }
                }
            });
        }
    }

    public long getSessionID() {
        return mParameters.mWeilaSessionId;
    }

    public long getUserID() {
        return mParameters.mMid;
    }

    /**
     * Stops playback mixing whenever mixing is active, but leaves record mixing running while KTV
     * mixing holds it.
     */
    private void stopMix() {
        if (isMixed) {
            MyAudioApi.getInstance(getContext()).stopPlayMix();
            if (!mMixingKTV) {
                MyAudioApi.getInstance(getContext()).stopRecordMix();
            }
            isMixed = false;
        }
    }

    /**
     * No-op when mixing is already running or PCM callbacks are off; otherwise it starts both
     * mixers with a 2048 buffer, stereo, at mSampleRate.
     */
    private void startMix() {
        if (isMixed || !mEnablePcmCallback) {
            return;
        }
        MyAudioApi.getInstance(getContext()).startPlayMix(2048, mSampleRate, 2);
        MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate, 2);
        isMixed = true;
    }


    public int getEncodeDataSize() {
        return mSendTotalByte;
    }

    /**
     * The encode and capture counts read the same counter, and so do the decode and render counts
     * below.
     */
    public int getEncodeFrameCount() {
        return mPostTextureNub;
    }

    public int getCaptureFrameCount() {
        return mPostTextureNub;
    }

    public int getDecodeFrameCount() {
        return mDecoderTextureNub;
    }

    public int getRenderFrameCount() {
        return mDecoderTextureNub;
    }

    public int[] getEncodeSize() {
        return encoderSize;
    }

    /**
     * Only logs and notifies the exit handler; the actual teardown happens in stopConf.
     */
    public void onExitRoom() {
        mediaLogsReporters.mediaLogs2(new Object[]{"onExitRoom"});
        Log.e("weila", "weila on ExitRoom");
        if (mRtcExitRoomHandler != null) {
            mRtcExitRoomHandler.onExitRoom();
        }
    }

    /**
     * 退出通知
     */
    private void notifyUI() {
        // Marks the codec stopped, tells the event handler on the main thread that the local user
        // went offline, closes the push or pull log, posts 8193 after 500 ms and releases all
        // remote players.
        state = MomoCodec.MomoCodecState.STOP;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().d("WeilaPushFilter", "----onExitRoom-onUserOffline: userid=" + getUserID());
                    mRtcHandler.onUserOffline(getUserID(), 0);
                }
            }
        });
        logPushStop();
        mPostEvent.postEventFromNativeMomoCodecDelay(8193, 0, 0, this, 500L);
        PipelineLog.getInstance().d("WeilaPushFilter", this.getClass().getSimpleName() + " onExitRoom ");

        clearPlayer();
    }

    /**
     * Synchronized on this filter, like onMemberEnter, onMemberExit and receiveVideoData, so
     * players are not released while a frame is being written to them.
     */
    private synchronized void clearPlayer() {
        if (mPlayerMap != null) {
            for (Iterator it = mPlayerMap.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                Long user_id = (Long) entry.getKey();
                IjkConfMediaPlayer playerInterface = (IjkConfMediaPlayer) mPlayerMap.get(user_id);
                playerInterface.release();
            }
            mPlayerMap.clear();
        }

        if (mViewMap != null) {
            mViewMap.clear();
        }
    }

    public void sendConferenceDate(String param_data) {
        EnterConfApi.getInstance().sendCustomizedAudioMsg(param_data);
    }

    public int maxFps() {
        return maxFps;
    }

    public int maxBitrate() {
        Log.d("WeilaPushFilter","maxBitrate maxBitrate ="+maxBitrate);
        return maxBitrate;
    }

    /**
     * Half the main maximum, e.g. 500000 → 250000.
     */
    public int dualMaxBitrate() {
        return maxBitrate / 2;
    }



    public void adjustRemoteUserVolumeScale(long uid, float vol) {
        EnterConfApi.getInstance().adjustRemoteUserVolumeScale(uid, vol);
    }

    public void setForceChangeAudioRouter(boolean ifForce, boolean usingVoip) {
        EnterConfApi.getInstance().setForceChangeAudioRouter(ifForce, usingVoip);
    }

    public void requestIFrame() {
    }

    public void requestDualIFrame() {
    }

    /**
     * Forwards per-user audio loss through one reused stats object. Then, independently, it
     * reports the received and sent byte deltas since the previous report; e.g. received totals of
     * 20000 then 26000 give rxBytes 6000. The send totals are narrowed to int before subtracting.
     */
    public void onReportRemoteAudioStats(ArrayList<EnterConfApiCallback.GSAudioStats> audioStats) {

        if (audioStats != null && audioStats.size() > 0) {
            if (mRtcAudioStatsUpdataHandle != null) {
                PipelineLog.getInstance().e("WeilaPushFilter", "onReportRemoteAudioStats: var1.size()=" + audioStats.size());
                int m = 0;
                while (m < audioStats.size()) {
                    mMRtcAudioStats.lossRate = audioStats.get(m).lossRate;
                    mMRtcAudioStats.userId = audioStats.get(m).userId;
                    mRtcAudioStatsUpdataHandle.onRtcStats(mMRtcAudioStats);
                    m++;
                }
            }
        }

        if (mRtcStatsUpdataHandle != null) {
            mMRtcStats.rxBytes = getAReceiveSize() + getVReceiveSize() - mPreRtcStats.rxBytes;
            mPreRtcStats.rxBytes = getAReceiveSize() + getVReceiveSize();
            mMRtcStats.txBytes = (int) getAcodecSendSize() + (int) getVcodecSendSize() - mPreRtcStats.txBytes;
            mPreRtcStats.txBytes = (int) getAcodecSendSize() + (int) getVcodecSendSize();
            mRtcStatsUpdataHandle.onRtcStats(mMRtcStats);
        }
    }

    @Override
    public void resetCodec(MomoSurfaceRender render, MRRecordParameters recordParam) {
        super.resetCodec(render, recordParam);
        // Only the bit rate follows the new parameters; maxFps keeps the value from startRecord.
        maxBitrate = recordParam.videoBitrate;
        Log.d("WeilaPushFilter","resetCodec maxBitrate ="+maxBitrate);
    }

    /**
     * 解析devid中的defaultid，解析失败时返回原userid
     *
     * @param userid
     * @return
     */
    public String parseDeviceID(String userid, String devid) {
        // Falls back to the user id when the XML cannot be parsed. A root element without a
        // defaultid attribute makes dom4j return null, which is then returned.
        String defaultid = userid;
        try {
            // 禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(devid));
            Element root = document.getRootElement();
            defaultid = root.attributeValue("defaultid");
        } catch (DocumentException | SAXException e) {
            e.printStackTrace();
        }
        return defaultid;
    }


    public void onSetSubVideoPosRation(long operUserId, long userId, String devId, double x, double y, double width, double height) {

    }


    /**
     * Stored only; not used elsewhere in this class.
     */
    public void onSetAudioCodecParams(int samplerate, int bitrate) {
        mAudioBitRate = bitrate;
        mAudioSample = samplerate;
    }


    @Override
    public void clearSei() {
        mMergeSei = null;
    }

    public void onSetSei(long userId, String sei) {

    }


    /**
     * Handles a member joining; session id 0 is ignored. The main thread gets the join notice and,
     * with the plugin decoder, a MyVideoApi view or texture for the user. The speakerphone follows
     * headset state. For video members the default device is opened and, for the host, mixed into
     * a tiny sub-window, and a player is created unless the plugin decoder is on. Audio-only
     * members are marked rendered at once and get a 176x176 placeholder view.
     */
    public synchronized void onMemberEnter(final long sessionId, final long userid, String deviceInfo, final int userRole, int speakStatus) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onMemberEnter", sessionId, userid, deviceInfo, userRole, speakStatus});

        if (sessionId == 0) {
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    mRtcHandler.onJoinChannelSuccess(Long.toString(sessionId), userid, 0);
                }
                if (!MediaConfigsForIJK.getInstance().getUseVilaDecode()) return;
                if (mVideoChannellistener != null) {
                    PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelAdded: userID=" + userid);
                    SurfaceView Videoview = new RemoteSurfaceView(getContext());
                    Videoview.setZOrderOnTop(true);
                    Videoview.setZOrderMediaOverlay(true);
                    MyVideoApi.getInstance().setupRemoteVideo(getContext(), (RemoteSurfaceView) Videoview, userid + "");
                    mVideoChannellistener.onVideoChannelAdded(userid, Videoview, width, height);

                } else if (mVideoTextureListener != null) {
                    mVideoTextureListener.onVideoChannelAdded(userid, new VideoTextureListener.SurfaceTextureReadyListener() {
                        @Override
                        public void onTextureReady(SurfaceTexture surfaceTexture) {
                            surfaceTexture.setDefaultBufferSize(width, height);
                            MyVideoApi.getInstance().setupRemoteVideo(getContext(), surfaceTexture, userid + "");
                        }
                    }, width, height);

                }

            }
        });
        // The speakerphone goes off with a headset and on without one; any exception from
        // AudioManager is swallowed.
        final AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        try {
            if (isHeadsetOn(getContext())) {
                PipelineLog.getInstance().d("WeilaPushFilter", "onMemberEnter:##### setSpeakerphoneOn(false)");
                if (am != null) {
                    am.setSpeakerphoneOn(false);
                }
            } else {
                PipelineLog.getInstance().d("WeilaPushFilter", "onMemberEnter:##### setSpeakerphoneOn(true)");
                if (am != null) {
                    am.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception e) {
        }
        DebugLog.e("WeilaPushFilter", "onMemberEnter: call onVideoChannelAdded()" + userid + " " + mParameters.mUid);
        MemberInfomations mm;
        DebugLog.e("WeilaPushFilter", "onMemberEnter: call onVideoChannelAdded()" + isAudioOnly + " " + mIsAgnoreSET);
        // Parsed before any map is filled; it falls back to the id string when the XML cannot be
        // read.
        final String defaultDevId = parseDeviceID(userid + "", deviceInfo);
        if (!isAudioOnly && !mIsAgnoreSET) {

            EnterConfApi.getInstance().openDeviceVideo(userid, defaultDevId);
        }
        mm = new MemberInfomations(userid, userRole);
        mm.setAudioOnly(isAudioOnly || mIsAgnoreSET);
        memberInfoMap.put(userid, mm);
        memberStatisticsMap.put(userid, new MemberStatistics(userid, 257L));
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            mediaLogsReporters.conferenceStart(true, mm.getUserRole(), userid);
        }
        DebugLog.d("zhengjijian", "onMemberEnter userid "
                + userid + " /deviceInfo " + defaultDevId + " /userRole " + userRole);

        if (!isAudioOnly && !mIsAgnoreSET) {
            if (mParameters.isHost) {
                // A 0.0005 x 0.0005 window at the origin puts the member into the server mix at a
                // near-zero size.
                EnterConfApi.VideoPosRation vp = new EnterConfApi.VideoPosRation();
                vp.x = 0;
                vp.y = 0;
                vp.w = 0.0005f;
                vp.h = 0.0005f;
                if (!mIsAgnoreSET && !isAudioOnly) {
                    EnterConfApi.getInstance().mixAndSetSubVideoPos(userid, userid + "", true, vp);
                }
            }

            mDeviceInfoMap.put(userid + "", defaultDevId);
            if (!mPlayerMap.containsKey(userid)) {
                // With the plugin decoder no IjkConfMediaPlayer is created, and the method ends
                // before mStartPlay is set.
                if (MediaConfigsForIJK.getInstance().getUseVilaDecode()) return;

                IjkConfMediaPlayer play = new IjkConfMediaPlayer(getContext());
                // Software decoding is chosen whatever the player count.
                if (mPlayerMap.size() > 3) {
                    play.setMediaCodecEnabled(false);
                } else {
                    play.setMediaCodecEnabled(false);

                }
                mPlayerMap.put(userid, play);
            }
            mStartPlay = true;
        } else {
            // audio only: treat the member as already rendered
            mm.setFirstVideoData(true);
            if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                mediaLogsReporters.confRenderStart(true, mm.getUserRole(), userid);
            }
            mPostEvent.postEventFromNative(8198, (int) userid, 0, this);
            mUIHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    SurfaceView surfaceV = new SurfaceView(getContext());
                    if (mVideoChannellistener != null) {
                        PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelAdded Audio: userID=" + userid);
                        mVideoChannellistener.onVideoChannelAdded((int) userid, surfaceV, 176, 176);
                    }

                }
            });


        }


    }


    /**
     * Undoes onMemberEnter for one user. It drops the volume, SPS/PPS, mix position, device video,
     * player, device entry and statistics, writes the exit logs, posts 8199, tells the channel
     * listeners and notifies the event handler on the main thread. The no-video watchdog and the
     * pause timeout also call it, including for the local user.
     */
    public synchronized void onMemberExit(final long sessionId, final long userid, final int reason) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onMemberExit", sessionId, userid, reason});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onMemberExit ");
        PipelineLog.getInstance().d("WeilaPushFilter", "onMemberExit :userid"
                + userid + ";sessionId" + sessionId + ";reason:" + reason);
        long recv = 0;

        synchronized (objectUserValumeMap) {
            if (mUserValumeMap != null) {
                mUserValumeMap.remove(userid);
            }
        }

        if (mSpsPPSMap != null) {
            if (mSpsPPSMap.containsKey(userid)) {
                mSpsPPSMap.remove(userid);
            }
        }
        String DevID = userid + "";
        EnterConfApi.VideoPosRation vp = new EnterConfApi.VideoPosRation();
        vp.x = 0;
        vp.y = 0;
        vp.w = 0.0001f;
        vp.h = 0.0001f;
        // Takes the user out of the server mix before its device video is closed.
        EnterConfApi.getInstance().mixAndSetSubVideoPos(userid, userid + "", false, vp);

        if (mDeviceInfoMap != null) {
            if (mDeviceInfoMap.containsKey(userid + "")) {
                DevID = (String) mDeviceInfoMap.get(userid + "");
            }
        }
        EnterConfApi.getInstance().closeDeviceVideo(userid, DevID);

        if (mPlayerMap != null) {
            if (mPlayerMap.containsKey(userid)) {
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
                mPlayerMap.remove(userid);
                play.release();

            }
        }
        if (mDeviceInfoMap != null) {
            if (mDeviceInfoMap.containsKey(userid + "")) {
                mDeviceInfoMap.remove(userid + "");
            }
        }

        MemberStatistics av;
        MemberInfomations mm;

        if (memberStatisticsMap != null) {
            if (memberStatisticsMap.containsKey(userid)) {
                av = memberStatisticsMap.get(userid);
                if (av != null) {
                    // The received byte count is read from the statistics before removal, for the
                    // conference-stop log.
                    recv = av.receiveSize;
                    av = null;
                }
                memberStatisticsMap.remove(userid);
            }
        }

        if (memberInfoMap != null) {
            if (memberInfoMap.containsKey(userid)) {
                DebugLog.d("zhengjijian", "onMemberExit userid "
                        + userid + " reason " + reason);
                mm = memberInfoMap.get(userid);
                if (mm != null) {
                    mm.setErrorCode(reason);
                    if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                        int role = mm.getUserRole();
                        mediaLogsReporters.confRenderStop(true, role, userid, reason);
                        mediaLogsReporters.conferenceStop(
                                true, memberInfoMap.get(userid).getUserRole(), recv, 0, userid, reason);
                    }
                }
                mPostEvent.postEventFromNative(8199, (int) userid, 0, this);
            }
        }

        if (mViewMap != null) {
            // The local user's view entry is kept, but the Ex or texture listener is still told of
            // the removal.
            if (mViewMap.containsKey(userid) || userid == this.mParameters.mUid) {
                if (userid != this.mParameters.mUid) {
                    mViewMap.remove(userid);
                }

                if (this.mVideoChannelListenerEx != null) {
                    PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelRemoveExt userID=" + userid);
                    this.mVideoChannelListenerEx.onVideoChannelRemove(userid, reason);
                } else if (this.mVideoTextureListener != null) {
                    this.mVideoTextureListener.onVideoChannelRemove(userid, reason);
                }
            }
        }

        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().d("WeilaPushFilter", "----onMemberExit-onUserOffline: userid=" + userid);
                    mRtcHandler.onUserOffline(userid, reason);
                }
            }
        });
        if (mVideoChannellistener != null) {
            if (!mIsAttachedMode || isAudioOnly || mIsAgnoreSET) {
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "----onVideoChannelRemove userID=" + userid);
                mVideoChannellistener.onVideoChannelRemove(userid, reason);

            }
        }
    }


    private int mAudioBitRate = -1;
    private int mAudioSample = 32000;


    /**
     * Handles a removal triggered by another user. It marks the kicked member's error code and
     * posts 8199 for it, posts 8448 with the reason, and records error 900+reason (0 stays 0). It
     * tells the event handler that the local user went offline. SurfaceView listeners hear of the
     * removal unless attached mode is on; the view entry is removed and the Ex or texture listener
     * is told, depending on attached mode.
     */
    public void onKickedOut(long sessionId, long operUserId, final long userId, final int reason) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onKickedOut", sessionId, operUserId, userId, reason});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onKickedOut ");
        if (memberInfoMap != null) {
            if (memberInfoMap.containsKey(userId)) {
                DebugLog.d("zhengjijian", "onKickedOut "
                        + userId + " / reason " + reason);
                MemberInfomations mm = memberInfoMap.get(userId);
                if (mm != null) {
                    mm.setErrorCode(reason);
                }
                mPostEvent.postEventFromNative(8199, (int) userId, 0, this);
            }
        }
        DebugLog.e(this.getClass().getSimpleName(), "sessionId:" + sessionId + "operUserId:" + operUserId + "userId:" + userId + "reason:" + reason);
        mPostEvent.postEventFromNativeMomoCodec(8448,
                reason, 0, this);
        if (reason == 0) {
            mediaLogsValOfPush.errcode = 0;
        } else {
            mediaLogsValOfPush.errcode = 900 + reason;
        }
        onPusherError(8448, reason);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().e("WeilaPushFilter", "----onKickedOut-onUserOffline: userid=" + getUserID());
                    mRtcHandler.onUserOffline(getUserID(), reason);
                }
            }
        });
        if (mVideoChannellistener != null) {
            if (mIsAttachedMode == false) {
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + " onKickedOut----onVideoChannelRemove userID=" + userId);
                mVideoChannellistener.onVideoChannelRemove(userId, reason);
            }
        }

        if (mViewMap != null) {
            if (mViewMap.containsKey(userId)) {
                mViewMap.remove(userId);
                if (mIsAttachedMode) {
                    if (this.mVideoChannelListenerEx != null) {
                        PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + " onKickedOut----onVideoChannelRemoveExt userID=" + userId);
                        this.mVideoChannelListenerEx.onVideoChannelRemove(userId, reason);
                    }
                } else {
                    if (this.mVideoTextureListener != null) {
                        this.mVideoTextureListener.onVideoChannelRemove(userId, reason);
                    }
                }


            }
        }

    }


    /**
     * Only the event handler is told; the codec state and error code stay as they are, unlike
     * onDisconnected_ex.
     */
    public void onDisconnected(String errNo, int uuid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onDisconnected", errNo, uuid});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onDisconnectedUUID" + ":String " + errNo + ";" + "uuid:" + uuid);
        if (mRtcHandler != null) {
            mRtcHandler.onConnectionLost();
        }
    }

    /**
     * Moves the state to WAIT and reports code 10 through event 8449, the event handler, the log
     * error and onPusherError.
     */
    public void onDisconnected_ex() {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onDisconnected_ex"});

        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "onDisconnected ");
        state = MomoCodec.MomoCodecState.WAIT;
        mPostEvent.postEventFromNativeMomoCodec(8449,
                10, 0, this);
        if (mRtcHandler != null) {
            mRtcHandler.onConnectionLost();
        }
        mediaLogsValOfPush.errcode = 10L;
        onPusherError(8449, 10);


    }

    /**
     * Updates the member's statistics when an entry exists, then passes the id narrowed to int to
     * the handler.
     */
    public void onAudioMuted(boolean audioMuted, long userid) {
        MemberStatistics av = memberStatisticsMap.get(userid);
        if (av != null) {
            av.onUserMuteAudio(audioMuted);
        }
        if (mRtcHandler != null)
            mRtcHandler.onUserMuteAudio((int) userid, audioMuted);
    }

    public void onVideoMuted(boolean videoMuted, long userId) {
        MemberStatistics av = memberStatisticsMap.get(userId);
        if (av != null) {
            av.onUserMuteVideo(videoMuted);
        }
        if (mRtcHandler != null)
            mRtcHandler.onUserMuteVideo((int) userId, videoMuted);

    }


    /**
     * Delivered as stream 0 from user 0, encoded with the platform's default charset.
     */
    public void onRecvCustomizedAudioMsg(String msg) {
        if (mRtcChannelHandler != null) {
            mRtcChannelHandler.onStreamMessage(0, 0, msg.getBytes());
        }
    }

    public void onRecvCustomizedVideoMsg(String msg) {

    }

    public void onRecvCustomizedMsg(long userId, String msg) {

    }


    public void onUpdateRtmpStatus(long sessionId, String rtmpUrl, boolean isUpdate) {
    }

    // **********************************聊天室主播连麦回调************************//

    public void onAnchorEnter(long sessionId, long userid, String deviveInfo, int reason) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorEnter", sessionId, userid, deviveInfo, reason});

        DebugLog.e(this.getClass().getName(), "######onAnchorEnter sessionId :" + sessionId + "userId : " + userid + "error:" + reason);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorEnter(sessionId, userid, deviveInfo, reason);
        }

    }

    public void onAnchorExit(long sessionId, long userid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorExit", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorExit sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorExit(sessionId, userid);
        }
    }

    public void onAnchorLinkResponse(long sessionId, long userid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorLinkResponse", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorLinkResponse sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorLinkResponse(sessionId, userid);
        }

    }

    public void onAnchorUnlinkResponse(long sessionId, long userid, int reason) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorUnlinkResponse1", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorUnlinkResponse sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorUnlinkResponse(sessionId, userid);
        }
    }

    public void onAnchorUnlinkResponse(long sessionId, long userid) {
        mediaLogsReporters.mediaLogs2(new Object[]{
                "onAnchorUnlinkResponse2", sessionId, userid});

        DebugLog.e(this.getClass().getName(), "######onAnchorUnlinkResponse sessionId :" + sessionId + "userId : " + userid);
        if (mAnchorStatusHanderhandler != null) {
            mAnchorStatusHanderhandler.onAnchorUnlinkResponse(sessionId, userid);
        }
    }

    /**
     * Every speak request is granted immediately.
     */
    public void onApplySpeakPermission(long userId) {
        EnterConfApi.getInstance().grantSpeakPermission(userId);
    }

    public void onGrantPermissionCallback(long userId, int type, int status) {
        PipelineLog.getInstance().e(this.getClass().getName(), "######onGrantPermissionCallback " + userId + " " + status);
    }

    public void onConfChairmanChanged(long oldChairmanId, long newChairmanId) {

    }

    /**
     * Used by the next enterRoom; updateChannelkey renews the key of a running session.
     */
    public void setChannelkey(String channelkey) {
        mChannelKey = channelkey;
    }

    public void setEncryptionSecret(String encryptionSecret) {
    }

    public void setEncryptionMode(String encryptionMode) {

    }

    /**
     * Both handlers are told; the token-expiry handler receives the key currently held.
     */
    public void onRequestChannelKey() {
        mediaLogsReporters.mediaLogs2("onRequestChannelKey");
        if (mRtcChannelHandler != null) {
            mRtcChannelHandler.onRequestChannelKey();
        }
        if (mRtcTokenWillExpireHander != null) {
            mRtcTokenWillExpireHander.onTokenPrivilegeWillExpire(mChannelKey);
        }
    }

    public void onTokenPrivilegeWillExpire(String token) {
        mediaLogsReporters.mediaLogs2("onTokenPrivilegeWillExpire");
        if (mRtcTokenWillExpireHander != null) {
            mRtcTokenWillExpireHander.onTokenPrivilegeWillExpire(token);
        }
    }

    public void onMediaSending() {

    }

    /**
     * A negative code posts 8448 with 110 and sets log error 1301; other codes are only logged.
     */
    public void onRenewChannelKeyResult(int code) {
        mediaLogsReporters.mediaLogs2("onRenewChannelKeyResult", code);

        if (code < 0) {
            mPostEvent.postEventFromNativeMomoCodec(8448, 110, 0, this);
            onPusherError(8448, 110);
            mediaLogsValOfPush.errcode = 1301;
        }
    }

    public void updateChannelkey(String channelkey) {
        mediaLogsReporters.mediaLogs2("updateChannelkey");
        mChannelKey = channelkey;
        EnterConfApi.getInstance().renewChannelKey(mChannelKey);
    }

    public void stopCodec() {
        mediaLogsReporters.mediaLogs2("stopCodec");
        PipelineLog.getInstance().e("WeilaPushFilter", "stopCodec=======>");
        super.stopRecord();
    }

    /**
     * Full session teardown, run after the encoder stops. It restores volumes, detaches the audio
     * and video callbacks and the mix wrapper, exits and tears down the room, and notifies
     * listeners. It then stops log upload and statistics, drops the call listener, quits both
     * handler threads and clears the member maps. EnterConfApi's callback is cleared right after
     * exitRoom and before teardown.
     */
    public void stopConf() {
        mediaLogsReporters.mediaLogs2("stopConf");
        MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(1.0f);
        mediaLogsValOfPush.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
        stopMix();
        MyAudioApi.getInstance(getContext()).enableEarsBack(false);
        MyAudioApi.getInstance(getContext()).removeAudioSender(null);

        ExternalVideoModule.getInstance().setExternalVideoDecoderPlugin(null);
        ExternalVideoModule.getInstance().setExternalVideoModuleCallback(null);

        MyAudioApi.getInstance(getContext()).setExternalAudioProcessCallback(null);
        MyAudioApi.getInstance(getContext()).removeAudioSender(null);

        stopSurroundMusic();
        synchronized (mMixAudioWrapLock) {
            // The wrapper's recorder buffer is set back from the parameters before it is detached.
            if (mMixAudioWrap != null) {
                ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
            }
            if (mMixAudioWrap != null) {
                mMixAudioWrap.setOnSurroundMusicStatusListener(null);
                //移除有线耳机监听对象
                mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
                mMixAudioWrap.setOnFrameAvailabelCallback(null);
                mMixAudioWrap = null;
            }
        }
        // 100 maps to a speaker scale of 1.0, undoing any earlier adjustment.
        adjustPlaybackSignalVolume(100);
        EnterConfApi.getInstance().setForceChangeAudioRouter(false, false);
        EnterConfApi.getInstance().exitRoom();
        EnterConfApi.getInstance().setEnterConfApiCallback(null);
        notifyUI();
        EnterConfApi.getInstance().teardown();

        super.stopMediaLogsUpload();
        MemAndCpuStatistics.getInstance().stop();
        if (mAudioQueue != null) {
            mAudioQueue.clearSurroundFrames();
        }
        unregisterListener();
            // Both threads are quit under object, the lock receiveVideoData and
            // muteLocalVideoStream hold when they use the handlers; exceptions here are ignored.
            try {
            synchronized (object) {
            if (mMonitorHandler != null) {
                mMonitorHandler.removeCallbacksAndMessages(null);
                mMonitorTread.quit();
                mMonitorTread = null;
                mMonitorHandler = null;
            }

            if (mAudioIndicatorHT != null) {
                mAudioIndicatorHT.removeCallbacksAndMessages(null);
                if (mAudioIndicatorTh != null) {
                    mAudioIndicatorTh.quit();
                }
                mAudioIndicatorHT = null;
                mAudioIndicatorTh = null;
            }
        }
        } catch (Exception exception) {

        }
        if (memberInfoMap != null && !memberInfoMap.isEmpty()) {
            DebugLog.d("zhengjijian", "stopConf memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }

        if (memberStatisticsMap != null && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }
    }

    /**
     * The encoder stops first, so no more frames reach the send path while the session is torn
     * down.
     */
    @Override
    public void stopRecord() {
        mediaLogsReporters.mediaLogs2("stopRecord");
        PipelineLog.getInstance().e("WeilaPushFilter", "stopRecord=======>");
        stopCodec();
        stopConf();
    }

    public void onVideoaDualStreamEnabled(boolean enabled, long userId) {

    }

    /**
     * Treated as a disconnect (code 10), and then the connect handler is told.
     */
    public void onReconnectTimeout() {
        mediaLogsReporters.mediaLogs2("onReconnectTimeout");
        DebugLog.e("WeilaPushFilter", "onReconnectTimeout");
        onDisconnected_ex();
        if (mMRtcConnectHandler != null) {
            mMRtcConnectHandler.onReconnectTimeout();
        }
    }

    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler handler) {
        mMRtcClientRoleChangedHandler = handler;
    }


    //////////////////////////////////////视频数据捕捉回调接口///////////////////////////////////////
    public boolean startDualCapture() {
        DebugLog.e("WeilaPushFilter", "stopCapture");
        return true;
    }

    /**
     * The video module's capture callbacks are only logged and answered with true.
     */
    public boolean startCapture() {
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "startCapture ");
        return true;
    }

    public boolean stopCapture() {
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "stopCapture ");
        return true;
    }

    public boolean stopDualCapture() {
        DebugLog.e("WeilaPushFilter", "stopCapture");
        return true;
    }

    public void addVideoSender(VideoSender videoSender) {//视频外采料数据代码
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "addVideoSender ");
    }

    public void removeVideoSender(VideoSender videoSender) {//视频外采料数据代码
        DebugLog.d("Pipeline_Normal_pip->PIPLINE->WEILA", "removeVideoSender ");
    }
    //////////////////////////////////////视频数据捕捉回调接口///////////////////////////////////////

    //接收远端视频数据，送入对应的播放器解码
    public synchronized void receiveVideoData(byte[] ydata, String userID, long pts, final int width,
                                 final int height, VideoFrameType frametype) {
        DebugLog.e("WeilaPushFilter", "receiveVideoData: id" + ydata + ";ID:" + userID + ";pts:"
                + pts + ";mStartPlay:" + mStartPlay + ";width:" + width + ";height:" + height +
                ";mPlayerMap" + mPlayerMap + ";mIsAttachedMode=" + mIsAttachedMode);

        //使用Vila解码时不执行以下逻辑
        if (MediaConfigsForIJK.getInstance().getUseVilaDecode()) {
            return;
        }

        mDecoderTextureNub++;
        // The SDK id may carry a suffix after ':', e.g. "1234:cam" yields "1234". An id that
        // splits to nothing, such as ":", is kept whole and then fails the device lookup below.
        String[] User = userID.split(":");
        String UserItem = "";
        if (User.length == 0) {
            UserItem = userID;
        } else {
            UserItem = User[0];
        }


        // Frames from users not registered by onMemberEnter are dropped before the id is parsed,
        // so Long.parseLong sees only ids stored there.
        if (!mDeviceInfoMap.containsKey(UserItem)) {
            PipelineLog.getInstance().d("WeilaPushFilter", "receiveVideoData: no find devID=" + userID);
            return;
        }
        final long userid = Long.parseLong(UserItem);

        final MemberInfomations mm = memberInfoMap.get(userid);
        // The first IDR from each member marks it rendered, logs render start for broadcasters and
        // posts 8198, once per member.
        if (mm != null && !mm.isAlreadyGetFirstVideoData()) {
            if (frametype == VideoFrameType.FRAMETYPE_I) {
                DebugLog.d("zhengjijian", "get first idr");
                mm.setFirstVideoData(true);
                if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
                    mediaLogsReporters.confRenderStart(true, mm.getUserRole(), userid);
                }
                mPostEvent.postEventFromNative(8198, (int) userid, 0, this);
            }
        }
        if ((!isAudioOnly) && mStartPlay && (mPlayerMap != null)) {

            // SPS/PPS bytes are cached per user. A repeat replaces the cache and returns without
            // feeding the player, so only the first one becomes player extradata.
            if (frametype == VideoFrameType.FRAMETYPE_SPS_PPS) {
                byte[] spspps = new byte[ydata.length];
                if (spspps != null) {
                    System.arraycopy(ydata, 0, spspps, 0, ydata.length);
                    PipelineLog.getInstance().d("WeilaPushFilter", "@@@@receiveVideoData5: new add sps:" + userid + "; length=" + ydata.length + "; spspps=" + spspps);
                }
                if (mSpsPPSMap.containsKey(userid)) {
                    if (spspps != null) {
                        mSpsPPSMap.remove(userid);
                        mSpsPPSMap.put(userid, spspps);
                    }
                    return;
                }

                mSpsPPSMap.put(userid, spspps);
            }
            // Every frame re-arms the watchdog by removing all pending callbacks and posting a new
            // one for 35000 ms, so it fires only after 35 s with no frames from any user. When it
            // fires, it checks that it still applies, posts 8449 with 202 and, outside 24h mode,
            // exits the room and runs onMemberExit for the user of the last frame.
            synchronized (object) {
                if (mMonitorHandler != null) {
                    mMonitorHandler.removeCallbacksAndMessages(null);
                    mMonitorHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //如果不是语音聊天，超过35秒没有收到视频流，抛出异常通知
                            if (isAudioOnly || (!mEnableVideo) || mAgnoreMonitor || mPlayerMap.isEmpty()) {
                                return;
                            }
                            if (mPostEvent != null) {
                                mPostEvent.postEventFromNativeMomoCodec(8449, 202, 0, WeilaPushFilter.this);
                            }
                            onPusherError(8449, 202);
                            mediaLogsValOfPush.errcode = 202;

                            PipelineLog.getInstance().e("WeilaPushFilter", "----receiveVideoData-onUserOffline: userID=" + userid);
                            //超过35秒没有收到流，退出房间并移出该成员
                            if (!mRoom24hMode) {
                                EnterConfApi.getInstance().exitRoom(true, 202);
                                onMemberExit(mParameters.mWeilaSessionId, userid, 202);
                            }
                        }
                    }, 35 * 1000);
                }
            }
            // A user's first frame announces a channel at the front of the main queue. The Ex
            // listener gets a TextureInput and the player starts; otherwise the texture listener
            // gets a Surface for the player. With neither, a SurfaceView attaches the player when
            // its surface is created.
            if (!mViewMap.containsKey(userid)) {
                mViewMap.put(userid, userid);
                mUIHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        IjkConfMediaPlayer play = null;
                        play = (IjkConfMediaPlayer) mPlayerMap.get(userid);

                        if (play != null) {
                            if (mVideoChannelListenerEx != null && !isAudioOnly && !mIsAgnoreSET) {
                                PipelineLog.getInstance().e("WeilaPushFilter", getClass().getSimpleName() + "----onVideoChannelAddedExt: userID=" + userid);
                                play.start();
                                TextureInput textureInput = new TextureInput(userid,
                                        width, height, play);
                                mVideoChannelListenerEx.onVideoChannelAdded(userid, textureInput, width, height);
                                return;
                            } else {
                                if (mVideoTextureListener != null) {
                                    final IjkConfMediaPlayer finalPlay = play;
                                    mVideoTextureListener.onVideoChannelAdded(userid, new VideoTextureListener.SurfaceTextureReadyListener() {
                                        @Override
                                        public void onTextureReady(SurfaceTexture surfaceTexture) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                                surfaceTexture.setDefaultBufferSize(width, height);
                                            }
                                            Surface surface = new Surface(surfaceTexture);
                                            finalPlay.setSurfaceH(surface);
                                        }
                                    }, width, height);
                                    return;
                                }
                            }
                        }

                        final SurfaceView surfaceV = new SurfaceView(getContext());
                        surfaceV.getHolder().addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "surfaceCreated" + userid);
                                if (mPlayerMap == null) {
                                    return;
                                }

                                IjkConfMediaPlayer play = null;
                                play = (IjkConfMediaPlayer) mPlayerMap.get(userid);

                                if (play != null) {
                                    play.setDisplay(holder.getSurface());
                                    play.start();
                                }
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "surfaceChanged" +  userid);
                                if (mPlayerMap == null) {
                                    return;
                                }

                                IjkConfMediaPlayer play = null;
                                play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
                                if (play != null) {
                                    play.updateScreenRec(width, height);
                                    play.setDisplay(holder.getSurface());
                                    play.start();
                                }
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "surfaceDestroyed" + userid);
                            }
                        });
                        // The SurfaceView is announced only outside attached mode or in
                        // stream-replace mode.
                        if (mVideoChannellistener != null && (!mIsAttachedMode || mIsStreamReplace)) {
                            PipelineLog.getInstance().e("WeilaPushFilter", getClass().getSimpleName() + "----onVideoChannelAdded: userID=" + userid);
                            mVideoChannellistener.onVideoChannelAdded((int) userid, surfaceV, width, height);
                            if (mIsStreamReplace) {
                                PipelineLog.getInstance().e("WeilaPushFilter", "流替换模式下 报告：有连麦成员加入");
                            }
                        }
                    }
                });
            } else {
                // Later frames only update the player's screen size.
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
                if (play != null) {
                    play.updateScreenRec(width, height);
                }
            }

            IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);

            mReceiveTotalByte += ydata.length;

            MemberStatistics av = memberStatisticsMap.get(userid);
            if (av != null) {
                av.videoWidth = width;
                av.videoHeight = height;
            }

            int type;

            // Player packet types: 1 for SPS/PPS, 2 for IDR, 3 for P and 0 for anything else.
            if (frametype == VideoFrameType.FRAMETYPE_I) {
                type = 2;
            } else if (frametype == VideoFrameType.FRAMETYPE_P) {
                type = 3;
            } else if (frametype == VideoFrameType.FRAMETYPE_SPS_PPS) {
                type = 1;
            } else {
                type = 0;
            }
            if (play != null) {
                play.checkIFrame(type == 2);
                if (type == 1) {
                    play._writeVideoExtradata(ByteBuffer.wrap(ydata), ydata.length, width, height);
                    play.prepareAsync();
                } else if (type == 2) {
                    // IDR frames are prefixed with the cached SPS/PPS; e.g. 40 bytes of SPS/PPS
                    // and a 9000-byte IDR give a 9040-byte packet. Exceptions while building or
                    // writing it are swallowed.
                    int len = ydata.length;
                    byte[] spspps = (byte[]) mSpsPPSMap.get(userid);
                    if (spspps != null) {
                        len += spspps.length;
                    }
                    try {
                        ByteBuffer IDRData = ByteBuffer.allocate(len);
                        if (spspps != null) {
                            IDRData.put(spspps);
                        }
                        IDRData.put(ydata);
                        play.writeVideoPacket(pts, IDRData, len, type);
                    } catch (Exception ss) {

                    }
                } else {
                    play.writeVideoPacket(pts, ByteBuffer.wrap(ydata), ydata.length, type);
                }
            }
            return;
        }

    }

    private boolean isLeaveRoom = false;
    /**
     * In stream-replace mode any call keeps callbacks on and mixing running. Otherwise the flag
     * starts or stops mixing.
     */
    public void enablePcmDataCallBack(boolean enable) {
        if (mIsStreamReplace){ // 替换流模式下，不开放 FALSE 功能
            mEnablePcmCallback = true;
            startMix();
            return;
        }
        mEnablePcmCallback = enable;
        if (!mEnablePcmCallback) {
            stopMix();
            PipelineLog.getInstance().e("WeilaPushFilter", "stopMix() enablePcmDataCallBack: "+enable);
        } else {
            startMix();
            PipelineLog.getInstance().e("WeilaPushFilter", "startMix() enablePcmDataCallBack: "+enable);
        }
    }

    private int mAudioFrameIndex = 0 ;

    /**
     * Time of the last PCM delivery log line, used to limit those lines to one per second.
     */
    private long logTick = System.currentTimeMillis() ;

    /**
     * Runs for each recorded PCM block. The block is copied (or left silent when the singer is
     * muted), handed to the raw PCM callback, and mixed with the accompaniment by the external
     * wrapper, with the result written back into the caller's array at the same offset. It is then
     * mixed with queued playback PCM and delivered as stereo to the pipeline callback. With no
     * mixed playback frame, non-audience roles get the local frame instead.
     */
    public synchronized void onRecordPCMData(byte[] up,int dataOffset,int sizeInBytes,int samplingFreq,boolean isStereo) {
        PipelineLog.getInstance().v("WeilaPushFilter", getClass().getSimpleName()+"onRecordPCMData");

        SavedFrames mixdate = null;
        SavedFrames mixOutdate = null;

        SavedFrames newData = null;
        pcmFrame++;
        byte[] data = new byte[sizeInBytes];

        if(!mMuteSingerAudio) {
            System.arraycopy(up, dataOffset, data, 0, sizeInBytes);
        }

        if (mRecordPcmDataCallback != null) {
            mRecordPcmDataCallback.onPcmDateCallback(getUserID(),data,44100,isStereo);
        }

        synchronized (mMixAudioWrapLock) {
            if (mMixAudioWrap != null) {
                mMixAudioWrap.setSlaveAudioLevel(mSlaveAudioLevel);
                ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, isStereo?2:1,"Weila");
                mixdate = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(data, mSampleRate, isStereo?2:1));

                if(mixdate!=null && mixdate.frameByteBuffer!=null){
                    mixdate.frameByteBuffer.get(up,dataOffset,sizeInBytes);
                }
            }

            if (mCallback != null) {
                // The queued playback frame is fetched and mixed only when an external wrapper
                // exists; otherwise the local frame path below is used.
                if (mMixAudioWrap != null) {
                    if (mAudioQueue != null) {
                        mAudioQueue.setMasterAudioLevel(1.0f);
                        mixOutdate = mAudioQueue.getSurroundData();
                    }

                    if (mixOutdate != null) {
                        ByteBuffer temp = null;
                        if(mixdate != null) {
                            temp = mAudioQueue.normalize_mix(mixdate.getFrameBytesData(),
                                    mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                        } else {
                            temp = mAudioQueue.normalize_mix(data,
                                    mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                        }

                        // The normalised mix is labelled stereo and keeps the playback frame's
                        // timestamp.
                        if (temp != null)mixOutdate = new SavedFrames(temp.array(), mixOutdate.getTimeStamp(),2);
                    }
                }
                if (mixOutdate != null) {
                    byte[] aa = null;
                    if(isStereo) {
                        aa = mixOutdate.getFrameBytesData();
                    } else {
                        // A mono result is widened to stereo, since the callback is always given
                        // two channels.
                        aa = MixAudioWrap.monoToStereo(mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                    }
                    newData = new SavedFrames(aa, mSampleRate, 2);
                    newData.setAudioWrapper(false);
                    mCallback.onAudioFrameAvailable(newData);
                    //抽样打印
                    long dwTick = System.currentTimeMillis() ;
                    if(dwTick - logTick >= 1000){
                        PipelineLog.getInstance().e("WeilaPushFilter", "微辣音频数据 MixData 发送给回调应用 ");
                        logTick = dwTick ;
                        PipelineLog.getInstance().e(this.getClass().getName(), "=======replace====== weila audio pcm send to IJK");
                    }
                } else {

                    if(mClientRole != CLIENT_ROLE_AUDIENCE){
                        byte[] tempData = null ;
                        // The local frame as mixed with the accompaniment, when it was.
                        if(isStereo){
                            tempData = mixdate != null ? mixdate.getFrameBytesData() : data ;
                        }else{
                            tempData = MixAudioWrap.monoToStereo(mixdate != null ? mixdate.getFrameBytesData() : data, data.length);
                        }
                        newData = new SavedFrames(tempData, mSampleRate, 2);
                        newData.setAudioWrapper(false);
                        mCallback.onAudioFrameAvailable(newData);
                        //抽样打印
                        long dwTick = System.currentTimeMillis() ;
                        if(dwTick - logTick >= 1000){
                            PipelineLog.getInstance().e("WeilaPushFilter", "微辣音频数据 not Mix 发送给回调应用 ");
                            logTick = dwTick ;
                        }
                    }

                }


            }
        }

    }

    /**
     * Audience members forward playback PCM straight to the callback, widened to stereo when it is
     * mono and the recorder is not mono-configured. Other roles queue it with a timestamp for
     * onRecordPCMData to mix. Nothing happens until both the queue and the callback exist, and
     * exceptions are swallowed.
     */
    public void onPlaybackPCMData(byte[] down,int dataOffset,int sizeInBytes,int samplingFreq,boolean isStereo) {
        PipelineLog.getInstance().v("WeilaPushFilter", getClass().getSimpleName()+" onPlaybackPCMData");
        try {
            if (mAudioQueue != null && mCallback != null) {
                byte[] downData = new byte[sizeInBytes];
                System.arraycopy(down, dataOffset, downData, 0, sizeInBytes);
                if(mClientRole == CLIENT_ROLE_AUDIENCE){
                    // 构建 SavedFrames 中的相关成员
                    byte[] aa = null;
                    if(mParameters.audioRecoderChannelConfig != 1 && !isStereo){
                        aa = MixAudioWrap.monoToStereo(downData, sizeInBytes);
                    } else {
                        aa = downData;
                    }
                    // Two channels when the input was stereo or was widened here, otherwise one.
                    SavedFrames savedFrames = new SavedFrames(aa, System.currentTimeMillis(), isStereo || aa != downData ? 2 : 1);
                    mCallback.onAudioFrameAvailable(savedFrames);
                }else{
                    mAudioQueue.putSurroundData(new SavedFrames(downData, System.currentTimeMillis(),isStereo?2:1));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as startSurroundMusicEx with local play off and one cycle, but it re-registers the mix
     * callback by clearing it first.
     */
    public void startSurroundMusic(String path) {
        PipelineLog.getInstance().e("WeilaPushFilter", "startSurroundMusic");
        if (mIsStartMusic) {
            return;
        }
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(null);
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(this);
        mIsStartMusic = true;
        MyAudioApi.getInstance(getContext()).startAudioFileMixing(path, false, 1);
        setSurroundMusicStatus(null, 1, 0);
    }

    public void stopSurroundMusic() {
        PipelineLog.getInstance().e("WeilaPushFilter", "stopSurroundMusic:");
        MyAudioApi.getInstance(getContext()).stopAudioFileMixing();
        mIsStartMusic = false;
    }

    public void stopSurroundMusic_NoDelay() {
        MyAudioApi.getInstance(getContext()).stopAudioFileMixing();
        mIsStartMusic = false;
    }

    /**
     * Accepts only an ExtAudioWrapper. The wrapper's listener forwards headset changes to
     * MyAudioApi, the wrapper is set to one channel, and the current wired-headset state is pushed
     * at once.
     */
    @Override
    public void addExtAudio(@NonNull ISurroundMusic wrap) {
        super.addExtAudio(wrap);
        if (!(wrap instanceof ExtAudioWrapper)) {
            throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
        }
        synchronized (mMixAudioWrapLock) {
            if (mMixAudioWrap != null) {
                ((ExtAudioWrapper) mMixAudioWrap).setAudioWrapperListener(new ExtAudioWrapper.PushFilterAudioWrapperListener() {
                    public void OnStartSurroundMusic(String surround) {
                    }

                    public void OnStopSurroundMusic() {
                    }

                    public int getStreamerType() {
                        return 1;
                    }

                    public void setHeadSet(boolean flag) {
                        MyAudioApi.getInstance(getContext()).setHeadsetStatus(flag);
                    }
                });
                ((ExtAudioWrapper) mMixAudioWrap).setChannelNum(1);
                MyAudioApi.getInstance(getContext()).setHeadsetStatus(((ExtAudioWrapper) mMixAudioWrap).getIsWiredHeadset());
            }
        }
    }

    /**
     * Reuses an existing TelephonyManager and listener when present, and registers for call-state
     * changes only.
     */
    private void registerListener(Context context) {
        PipelineLog.getInstance().d(LOG_TAG, "registerListener");
        if (context != null) {
            if (telephony == null) {
                telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }
            if (mListener == null) {
                mListener = new OnePhoneStateListener();
            }
            if (mListener != null && telephony != null) {
                telephony.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
                PipelineLog.getInstance().e(LOG_TAG, "registerListener: LISTEN_CALL_STATE success!!!");
            }
        }
    }

    /**
     * Stops call-state delivery and drops both references so the next registration starts fresh.
     */
    private void unregisterListener() {
        PipelineLog.getInstance().d(LOG_TAG, "unregisterListener");
        if (telephony != null && mListener != null) {
            telephony.listen(mListener, PhoneStateListener.LISTEN_NONE);
            mListener = null;
            telephony = null;
            PipelineLog.getInstance().e(LOG_TAG, "unregisterListener: LISTEN_NONE success!!!");
        }
    }

    /**
     * Stops feeding players, pauses audio and the call listener, and arms a 30-second timeout on
     * the main thread, replacing any earlier one. If not resumed in time, it records error 201
     * and, outside 24h mode, exits the room. The host posts 8449; other users run onMemberExit for
     * themselves and tell the event handler.
     */
    public synchronized void pauseRecording() {
        mediaLogsReporters.mediaLogs2("pauseRecording");
        mStartCapture = false;
        mStartPlay = false;
        MyAudioApi.getInstance(getContext()).pauseAudio();
        unregisterListener();
        if (mPauseMonitorR != null) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }
        // 暂停超过 30 秒后按 201 错误退出
        mPauseMonitorR = new Runnable() {
            @Override
            public void run() {
                mediaLogsValOfPush.errcode = 201L;
                if (!mRoom24hMode) {
                    EnterConfApi.getInstance().exitRoom(true, 201);
                }
                if (mParameters.isHost) {
                    mPostEvent.postEventFromNativeMomoCodec(8449, 201, 0, WeilaPushFilter.this);
                    onPusherError(8449, 201);
                } else {
                    if (!mRoom24hMode) {
                        onMemberExit(mParameters.mWeilaSessionId, mParameters.mUid, 201);
                    }
                    if (mRtcHandler != null) {
                        mRtcHandler.onUserOffline(getUserID(), 201);
                    }
                }
            }
        };
        mUIHandler.postDelayed(mPauseMonitorR, 30000L);
    }

    /**
     * Enabling starts only record mixing and marks mixing active. Disabling stops it only when no
     * audio callback is set and KTV mixing is off.
     */
    public void setVoicebackwardsEnable(boolean enable) {
        if (enable) {
            MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate, 2);
            isMixed = true;
        } else if (mCallback == null && !mMixingKTV) {
            MyAudioApi.getInstance(getContext()).stopRecordMix();
            isMixed = false;
        }
    }

    /**
     * Restarts feeding players, calls checkIFrameStart on every player, resumes audio,
     * re-registers the call listener and cancels the pause timeout.
     */
    public synchronized void resumeRecording() {
        mediaLogsReporters.mediaLogs2("resumeRecording");
        mStartCapture = true;
        mStartPlay = true;
        if (mPlayerMap != null) {
            Iterator entries = mPlayerMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                Long userId = (Long) entry.getKey();
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userId);
                play.checkIFrameStart();
            }
        }
        MyAudioApi.getInstance(getContext()).resumeAudio();
        registerListener(getContext());
        if (mUIHandler != null) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }
    }

    public void writeAudioSample(SavedFrames savedFrames) {

    }


    /**
     * Returns a new wrapper on every call.
     */
    public MediaEncoderWrapper getEncoderWrapper() {
        return new MediaEncoderWrapperExt(mPostEvent);
    }

    @Override
    public MediaBaseCodecFilter getFilter() {
        return this;
    }

    @Override
    public MomoCodec.MomoCodecState getPlayState() {
        return state;
    }
    @Override
    public void startAudioRecord() {
        isStart = true;
    }

    @Override
    public void stopAudioRecord() {
        isStart = false;
    }
    @Override
    public synchronized void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback callback) {
        mCallback = callback;
    }

    @Override
    public boolean getIsStart() {
        return isStart;
    }

    public void onFpsInfoChange(MomoSurfaceRender render, int renderFramerate, int renderUse, int codecUse, int codecFps) {
        this.fps = codecFps;
        this.renderUse = renderUse;
        this.codecUse = codecUse;
    }

    public boolean isCameraCodec() {
        return mIsAttachedMode;
    }

    public float getMasterAudioLevel() {
        return mMasterAudioLevel;
    }

    /**
     * Negative values clamp to 0. The value is stored, logged, and applied as MyAudioApi's solo
     * volume scale.
     */
    public void setMasterAudioLevel(float level) {
        if (level <= 0.0f) {
            level = 0.0f;
        }
        mMasterAudioLevel = level;
        mediaLogsValOfPush.masterAudioLevel = level;
        MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(mMasterAudioLevel);
    }

    public float getSlaveAudioLevel() {
        return mSlaveAudioLevel;
    }

    /**
     * The stored value is 70% of the input, e.g. 1.0 → 0.7 and 0.5 → 0.35; the getter returns this
     * scaled value.
     */
    public void setSlaveAudioLevel(float level) {
        if (level <= 0.0f) {
            level = 0.0f;
        }
        mSlaveAudioLevel = level * 0.7f;
        MyAudioApi.getInstance(getContext()).adjustAudioFileVolumeScale(mSlaveAudioLevel);
    }

    public boolean getIsMusic() {
        return mIsStartMusic;
    }

    /**
     * Only the older log format starts here; with v3 logging on, the push log starts from
     * reportMediaServerIp and changeRole.
     */
    @Override
    public void logPushStart() {
        if (!isV3LogEnabled) {
            pushStart_v2();
        }
    }

    /**
     * Closes the push or pull log session depending on the logged role.
     */
    public void logPushStop() {
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            pushStop_v3();
        } else {
            pullStop_v3();
        }
    }

    /**
     * Skipped after LeaveRoom until JoinRoom. It refreshes the business type, then reports push or
     * pull statistics by role.
     */
    public void pushOrpullWatch () {
        if (isLeaveRoom){
            return;
        }
        mediaLogsValOfPush.businessType = mLocalBusinessType ;
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            pushWatch_v3();
        } else {
            pullWatch_v3();
        }
    }

    /**
     * Shared by push and pull start: whichever starts first blocks the other until a stop clears
     * it, which is why changeRole stops one before starting the other.
     */
    private volatile  boolean startAlreadySend = false ;

    private volatile long mLocalBusinessType = 0L ;

    /**
     * Sends at most once until pushStop_v3. The dynamic-key flag is 1 only with an empty app id
     * and a non-empty key, e.g. null and "abc" → 1.
     */
    @Override
    protected void pushStart_v3() {
        mediaLogsReporters.mediaLogs2("pushStart_v3");
        if(startAlreadySend)return;
        startAlreadySend = true ;
        mediaLogsValOfPush.isDynamicChannelKey = TextUtils.isEmpty(mAppId) &&  !TextUtils.isEmpty(mChannelKey)?1:0;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.videoWidth = getVideoWidth();
        mediaLogsValOfPush.videoHeight = getVideoHight();
        mediaLogsValOfPush.cdnVideoWidth = getMergeCanvasWidth();
        mediaLogsValOfPush.cdnVideoHeight = getMergeCanvasHight();
        mediaLogsValOfPush.businessType = mLocalBusinessType ;
        super.pushStart_v3();
    }

    /**
     * Duration is recorded only after a successful room entry; the flag is cleared first so a
     * later start can run.
     */
    @Override
    protected void pushStop_v3() {
        startAlreadySend = false ;
        mediaLogsReporters.mediaLogs2("pushStop_v3");
        if(mediaLogsValOfPush.onEnterRoomSucced){
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime ;
        }
        super.pushStop_v3();
    }

    /**
     * Each call resets the audio and video bit-rate windows through getAudioBitRate and
     * getVideoBitRate, and refreshes member statistics through getAudioVideoStatics.
     */
    protected void pushWatch_v3() {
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
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsValOfPush.capWidth = getParameters().targetWidth;
        mediaLogsValOfPush.capHeight = getParameters().targetHeight;
        mediaLogsValOfPush.videoMute = isVideoMute();
        mediaLogsValOfPush.audioMute = mMuteLocalAudio ? 1:0;
        mediaLogsValOfPush.aSendSize = ExternalAudioModule.getInstance().getTotalSendBytes();
        mediaLogsValOfPush.vSendSize = ExternalVideoModule.getInstance().getTotalSendBytes();
        mediaLogsValOfPush.transOpt = getTransOpt();
        mediaLogsValOfPush.audioDynamicBitrate = MyAudioApi.getInstance(getContext()).getDynamicBitrate()/1000;
        mediaLogsValOfPush.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
        mediaLogsReporters.pushWatch_v3();
    }

    @Override
    protected void pullStart_v3() {
        mediaLogsReporters.mediaLogs2("pullStartV3",startAlreadySend);
        if(startAlreadySend){
            return;
        }
        startAlreadySend = true ;
        mediaLogsValOfPush.isDynamicChannelKey = TextUtils.isEmpty(mAppId) &&  !TextUtils.isEmpty(mChannelKey)?1:0;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.businessType = mLocalBusinessType ;
        super.pullStart_v3();
    }

    /**
     * Refreshes member statistics before the base class closes the pull log.
     */
    @Override
    protected void pullStop_v3() {
        mediaLogsReporters.mediaLogs2("pullStop_v3");
        startAlreadySend = false ;
        if(mediaLogsValOfPush.onEnterRoomSucced){
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        }
        updateAvData();
        super.pullStop_v3();
    }
    @Override
    public long getPacketCacheDuration() {
        return 0;
    }

    @Override
    public long getVideoCacheDuration() {
        return  0;
    }

    protected void pullWatch_v3() {
        mediaLogsValOfPush.pullDetailData = getAudioVideoStatics();
        mediaLogsReporters.pullWatch_v3();
    }

    /**
     * Level 1 logs "down" and anything else "up"; the real bit rate is the last logged kbps times
     * 1000.
     */
    private void logPushLevelChange(int level) {
        String startOrUpDown = level == 1 ? "down" : "up";
        int w = getParameters().encodeWidth;
        int h = getParameters().encodeHeight;
        int r = getParameters().videoBitrate;
        int real = (int) mediaLogsValOfPush.videoBitrate * 1000;
        int old = mOldBitrateParms;
        int frm = getParameters().mCodecRate;
        mediaLogsReporters.pushLevelChange(true, 0, 0, 0, 0, startOrUpDown, w, h, r, real, old, frm);
    }

    public void setWatcher(IMomoPipelineWatcher watcher) {
        this.mWatcher = watcher;
    }

    public String getPushPath() {
        if (mediaLogsValOfPush.pushUrl != null) {
            return mediaLogsValOfPush.pushUrl;
        }
        return "";
    }

    public int setEnableSpeakerphone(boolean enabled) {
        EnterConfApi.getInstance().setSpeakerphoneOn(enabled);
        return 0;
    }

    /**
     * Unlike muteLocalAudioStream, this leaves mMuteStatus unchanged, which onReportAudioLevelAll
     * and the indicator poll consult.
     */
    public void muteLocalAudioStreamEx(boolean enabled)
    {
        mMuteLocalAudio = enabled;
        EnterConfApi.getInstance().muteLocalAudio(enabled);
    }

    public void muteLocalAudioStream(boolean mute) {
        mMuteLocalAudio = mute;
        EnterConfApi.getInstance().muteLocalAudio(mute);
        setMuteStatus(mute);
    }

    /**
     * Silences the recorded PCM and the local volume report without telling EnterConfApi.
     */
    public void muteSingerAudioStream(boolean mute)
    {
        DebugLog.e("dev_a","--ktv,muteSingerAudioStream:"+mMuteSingerAudio+"-->"+mute);
        mMuteSingerAudio = mute;
    }
    public boolean getMuteStatus() {
        return mMuteStatus;
    }

    public void setMuteStatus(boolean status) {
        mMuteStatus = status;
    }

    public void muteRemoteAudioStream(long uid, boolean mute) {
        EnterConfApi.getInstance().muteRemoteAudio(uid, mute);
    }

    public void muteAllRemoteAudioStream(boolean mute) {
        EnterConfApi.getInstance().muteAllRemoteAudio(mute);
    }

    /**
     * Unmuting does not re-arm the watchdog; the next received frame does.
     */
    public void muteLocalVideoStream(boolean mute) {
        mEnableVideo = !mute;
        EnterConfApi.getInstance().muteLocalVideo(mute);
        /*stop the remote video monitor*/
        // When muting, pending monitor callbacks are dropped under the same lock that guards
        // mMonitorHandler.
        if(mute)
        {
            synchronized (object) {
                if(mMonitorHandler != null)
                    mMonitorHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    /**
     * Uses the stored device id, falling back to the id string, to close or open that user's
     * device video.
     */
    public void muteRemoteVideoStream(long uid, boolean mute) {
        PipelineLog.getInstance().e("WeilaPushFilter","muteRemoteVideoStream: uid=" + uid + "; mute=" + mute);
        String DevID = uid + "";
        if(mDeviceInfoMap != null && mDeviceInfoMap.containsKey(uid + "")) {
            DevID = (String)mDeviceInfoMap.get(uid + "");
        }
        if(mute) {
            EnterConfApi.getInstance().closeDeviceVideo(uid, DevID);
        } else {
            EnterConfApi.getInstance().openDeviceVideo(uid, DevID);
        }
    }

    public void muteAllRemoteVideoStream(boolean mute) {
        EnterConfApi.getInstance().muteAllRemoteVideo(mute);
    }

    /**
     * Converts percent to a scale capped at 1.0, e.g. 50 → 0.5 and 150 → 1.0; negative input is
     * passed through.
     */
    public void adjustPlaybackSignalVolume(int volume) {
        float fVolume = volume * 1.0f / 100;
        if (fVolume > 1.0f)
        {
            fVolume = 1.0f;
        }
        EnterConfApi.getInstance().adjustSpeakerVolumeScale(fVolume);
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
        return mediaLogsValOfPush.serverIp;
    }

    public long getWriteByte() {
        return getTxbytes();
    }

    public long getAcodecSendSize() {
        return ExternalAudioModule.getInstance().getTotalSendBytes();
    }

    public long getVcodecSendSize() {
        return getVideoTxbytes();
    }

    public long getRtmpSendSize() {
        return getVideoTxbytes();
    }

    public long getAverageSendBitRateB() {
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

    public long getVideoTxbytes() {
        return ExternalVideoModule.getInstance().getTotalSendBytes();
    }

    @Override
    public long getTxbytes() {
        return ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
    }

    @Override
    public long getRxbytes() {
        return ExternalAudioModule.getInstance().getTotalRecvBytes() + ExternalVideoModule.getInstance().getTotalRecvBytes();
    }

    private long lastAudioBitrateCalcTimeMs = 0;
    private long lastVideoBitrateCalcTimeMs = 0;
    private long pre_audioTotalSendBytes = 0;
    private long pre_videoTotalSendBytes = 0;

    /**
     * Kbps since the previous call: byte delta × 8 / elapsed ms, e.g. 62500 bytes over 1000 ms →
     * 500. It returns 0 when the total did not grow or no time passed. The baseline and time move
     * on every call, so any caller resets the window for the others.
     */
    @Override
    public int getVideoBitRate() {
        long b = 0;
        long temp1 = ExternalVideoModule.getInstance().getTotalSendBytes();
        if (temp1 > pre_videoTotalSendBytes
                && System.currentTimeMillis() > lastVideoBitrateCalcTimeMs) {
            long millisDiff = System.currentTimeMillis()
                    - lastVideoBitrateCalcTimeMs;
            if (millisDiff != 0) {
                b = (temp1 - pre_videoTotalSendBytes) * 8 / millisDiff; // videoBitrateKb
            }
        }
        pre_videoTotalSendBytes = temp1;
        lastVideoBitrateCalcTimeMs = System.currentTimeMillis();
        return (int) b;
    }

    /**
     * Same windowed calculation as getVideoBitRate, applied to the audio module's send total.
     */
    @Override
    public int getAudioBitRate() {

        long b = 0;
        long temp1 = ExternalAudioModule.getInstance().getTotalSendBytes();
        if (temp1 > pre_audioTotalSendBytes
                && System.currentTimeMillis() > lastAudioBitrateCalcTimeMs) {
            long millisDiff = System.currentTimeMillis()
                    - lastAudioBitrateCalcTimeMs;
            if (millisDiff != 0) {
                b = (temp1 - pre_audioTotalSendBytes) * 8 / millisDiff; // audioBitrateKb
            }
        }
        pre_audioTotalSendBytes = temp1;
        lastAudioBitrateCalcTimeMs = System.currentTimeMillis();
        return (int) b;
    }
    public long getVideoEncoderSize() {
        return mSendTotalByte;
    }

    public long getVideoEncoderPackets() {
        return 0;
    }

    public long getAudioEncoderSize() {

        return ExternalAudioModule.getInstance().getEncodeDataSize();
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

    public int getReConnectTimes() {
        return reConnectTimes;
    }

    public long getVideoFrameCapture() {
        return MediaStatisticModel.getInstance().getCaptureFrame();
    }

    public long getAudioFrameCapture() {
        return MyAudioApi.getInstance(getContext()).getCaptureDataSize();
    }

    public int getRenderToDisplayCost() {
        return renderUse;
    }

    public int getRenderToCodecSurfaceCost() {
        return codecUse;
    }

    public int getVideoFrameRate() {
        return fps;
    }
    public int getVideoFreezeCount() {
        return 0;
    }

    /**
     * 0 when audio-only or SEI writing is ignored, otherwise the configured encode width; the
     * height getter follows the same rule.
     */
    public int getVideoWidth() {
        if(!isAudioOnly && !mIsAgnoreSET)
            return mrCoreParameters.encodeWidth;
        return 0;
    }


    public int getVideoHight() {
        if(!isAudioOnly && !mIsAgnoreSET)
            return mrCoreParameters.encodeHeight;
        return 0;
    }

    /**
     * Uses the merge canvas size when its width is positive, else the video size; both getters
     * test mergeCanvaWidth.
     */
    public int getMergeCanvasWidth() {

        if(mParameters.mergeCanvaWidth > 0)
            return mParameters.mergeCanvaWidth;
        return mParameters.videoWidth;
    }

    public int getMergeCanvasHight() {
        if(mParameters.mergeCanvaWidth > 0)
            return mParameters.mergeCanvaHeight;
        return mParameters.videoHeight;
    }

    public void setRoomType(int RoomType) {
        mRoomType = RoomType;
    }

    public void setAvFlag(int AvFlag) {
        mediaLogsValOfPush.avFlag = AvFlag;
    }

    public int getAvFlag() {
        return (int) mediaLogsValOfPush.avFlag;
    }

    public int getRoomType() {
        return mRoomType;
    }

    public int getReceiveSize() {
        return ExternalAudioModule.getInstance().getTotalRecvBytes() + ExternalVideoModule.getInstance().getTotalRecvBytes();
    }

    public int getVReceiveSize() {
        return ExternalVideoModule.getInstance().getTotalRecvBytes();
    }

    public int getAReceiveSize() {
        return ExternalAudioModule.getInstance().getTotalRecvBytes();
    }

    /**
     * Copies per-user SDK statistics into memberStatisticsMap, skipping negative ids and users
     * without an entry, and sums the received bytes. Loss is a fraction on /256 for audio and /255
     * for video scaled to percent, e.g. audio 64 → 25 and video 51 → 20, and it is 0 unless RTCP
     * is in use. The log lag counter goes up only when audio members exist and none of those with
     * statistics has zero lag.
     */
    private void updateAvData() {
        long vRecv = 0;
        long aRecv = 0;
        boolean jitterbuffer = true;
        boolean hasMembers = false;
        //音频
        LongSparseArray<ExternalAudioModule.AudioStatistics> audioStatisticsList = ExternalAudioModule.getInstance().getAudioStatistics();
        if(audioStatisticsList != null && audioStatisticsList.size() > 0)
            for (int i = 0; i < audioStatisticsList.size(); i ++)
            {
                long userId = audioStatisticsList.keyAt(i);
                if (userId < 0 )
                {
                    continue;
                }
                hasMembers = true;
                MemberStatistics av = memberStatisticsMap.get(userId);
                ExternalAudioModule.AudioStatistics audio = audioStatisticsList.valueAt(i);
                if(audio == null || av == null)
                    continue;
                av.audioDelay = audio.bufferDuration;
                av.audioLost = (int)(enableAudioUseRtpRtcp ? (audio.fractionLost*100)/256.0f : 0);
                av.audioPlayLag = enableAudioUseRtpRtcp ? audio.cartonCount : 0;
                av.aReceiveSize = audio.recvLength;
                av.expandCount = audio.expandCount;
                av.expandCartonCount = audio.expandCartonCount;
                aRecv += audio.recvLength;
                if(av.audioPlayLag == 0)
                    jitterbuffer = false;
            }
        //视频
        LongSparseArray<ExternalVideoModule.VideoStatistics> videoStatisticsList = ExternalVideoModule.getInstance().getVideoStatistics();
        if(videoStatisticsList != null && videoStatisticsList.size() > 0) {
            for (int i = 0; i < videoStatisticsList.size(); ++i) {
                long userId = videoStatisticsList.keyAt(i);
                if (userId < 0) {
                    continue;
                }
                MemberStatistics av = memberStatisticsMap.get(userId);
                ExternalVideoModule.VideoStatistics video = videoStatisticsList.valueAt(i);
                if (video == null || av == null)
                    continue;
                av.videoDelay = video.bufferDuration;
                av.videoLost = (int) (enableVideoUseRtpRtcp ? (video.fractionLost * 100)
                        / 255.0f : 0);
                av.video_delayEx = video.delayMS;
                av.vReceiveSize = video.recvSize;
                av.videoFramerate = video.recvFramerate;
                vRecv += video.recvSize;
            }
        }
        if(hasMembers && jitterbuffer)
            mediaLogsValOfPush.audioPlayLag += 1;
        mediaLogsValOfPush.aReceiveSize = aRecv;
        mediaLogsValOfPush.vReceiveSize = vRecv;
        mediaLogsValOfPush.receiveSize = aRecv + vRecv;
    }

    /**
     * Returns "[info1,info2]" with one entry per member, or "[(0)]" with none; each member's
     * receive size is recomputed first.
     */
    private String getAudioVideoStatics(){
        updateAvData();
        int mMemberCount = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        Iterator iter = memberStatisticsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MemberStatistics av = (MemberStatistics)entry.getValue();
            av.receiveSize = av.aReceiveSize + av.vReceiveSize;
            if( mMemberCount != 0)
                sb.append(",");
            sb.append(av.getInfo());
            mMemberCount += 1;
        }
        if(mMemberCount == 0)
            sb.append("(0)");
        sb.append("]");
        DebugLog.d("dev_b", "getAudioVideoStatics " + sb.toString());
        return sb.toString();
    }
    /**
     * "M" for the host, "S" otherwise, and "M" before parameters exist.
     */
    @Override
    public String getIsHost() {
        if (mParameters != null)
            return mParameters.isHost ? "M" : "S";
        return "M";
    }



    /**
     * The log business type is taken only while it is still 0, but later starts and watches copy
     * the local value anyway.
     */
    public void setBusinessType(int businessType)
    {
        mediaLogsReporters.mediaLogs2(new Object[]{"setBusinessType", businessType});
        mLocalBusinessType = businessType;
        if(mediaLogsValOfPush.businessType == 0)
            mediaLogsValOfPush.businessType = mLocalBusinessType;
    }


    public int setMomoParms(int key, String val) {
        switch (key) {
            default:
                return 0;
        }
    }
    /**
     * A report for the local user (mMid) triggers a full indication from the stored remote levels,
     * with the local level zeroed when muted or singer-muted. A remote user's level is only stored
     * for the next local report.
     */
    public void onAudioLevelReport(long userId, int audioLevel, int audioLevelFullRange)
    {

        synchronized (objectUserValumeMap) {
            if(userId == mParameters.mMid)
            {
                if(mMuteLocalAudio || mMuteSingerAudio)
                    audioLevel = 0;
                notifyVolumeIndication(audioLevel);
            }
            else
            {
                if (!mUserValumeMap.containsKey(userId)) {
                    mUserValumeMap.put(userId, audioLevel);
                }else {
                    mUserValumeMap.remove(userId);
                    mUserValumeMap.put(userId,audioLevel);
                }
            }
        }
    }

    /**
     * 通知音量
     */
    private void notifyVolumeIndicationEx( int audioLevel, long userId) {
        if (null == mRtcAudioHandlerEx) {
            return;
        }
        AudioVolumeWeight[] info = new AudioVolumeWeight[1];
        AudioVolumeWeight item = new AudioVolumeWeight();
        item.uid = (int) userId;
        if(getMuteStatus() && userId == mParameters.mUid)
            item.volume = 0;
        else
            item.volume = (audioLevel * 1.0f / 9);

        info[0] = item;
        if (null != mRtcAudioHandlerEx)
            mRtcAudioHandlerEx.onAudioVolumeIndication(info, 1);
    }


    /**
     * 通知音量
     */
    private void notifyVolumeIndication( int localLevel) {
        // The array holds the local user first and then one entry per stored remote user, e.g. two
        // remotes give three entries. Callers hold objectUserValumeMap, so the size read here
        // matches the iteration.
        int num = mUserValumeMap.size() + 1;
        if (null == mRtcAudioHandler) {
            return;
        }
        AudioVolumeWeight[] info = new AudioVolumeWeight[num];
        AudioVolumeWeight item = new AudioVolumeWeight();
        item.uid =  mParameters.mUid;
        if(getMuteStatus())
            item.volume = 0;
        else
            item.volume = (localLevel * 1.0f / 9);

        info[0] = item;
        int i = 0;
        Iterator iter = mUserValumeMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            AudioVolumeWeight itemtemp = new AudioVolumeWeight();
            // Keys and values are stored as Long and Integer and converted through their strings;
            // an id beyond the int range would throw here.
            itemtemp.uid =  Integer.parseInt(entry.getKey().toString());
            itemtemp.volume = Integer.parseInt(entry.getValue().toString())*1.0f/9;
            info[i+1] = itemtemp;
            i++;
        }
        for(AudioVolumeWeight audioVolumeWeight:info)
        PipelineLog.getInstance().e("WeilaPushFilter","asdfgh:"+getMuteStatus()+"<>"+audioVolumeWeight.uid+"<>"+audioVolumeWeight.volume);

        if  ( null != mRtcAudioHandler) {
            mRtcAudioHandler.onAudioVolumeIndication(info, 1);
        }
    }

    public boolean writeAudioExtradata(ByteBuffer adata, long size) {
        return true;
    }

    public boolean writeVideoExtradata(ByteBuffer vdata, long size) {
        return true;
    }

    /***********************************************************    电话监听 **Begin************************************************/

    class OnePhoneStateListener extends PhoneStateListener {
        /**
         * Ringing or off-hook marks a call. When the state returns to idle after a call, the
         * speakerphone goes off with a headset and on without one, and the mark clears.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            PipelineLog.getInstance().e("WeilaPushFilter", "onCallStateChanged:电话号码:" + incomingNumber + ";" + mPhoneOffHook);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE://不通话
                    PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:电话挂断:" + incomingNumber + ";" + mPhoneOffHook);
                    if (mPhoneOffHook) {
                        //如果通过耳机  那么就关闭免提
                        AudioManager audioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                        boolean isBluA2dp = audioManager.isBluetoothA2dpOn();
                        boolean isBluSoc = audioManager.isBluetoothScoOn();
                        boolean isEireedHead = audioManager.isWiredHeadsetOn();
                        PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:isBluA2dp" + isBluA2dp + ";isBluSoc:" + isBluSoc + ";isEireedHead:" + isEireedHead);
                        if (isHeadsetOn(getContext())) {
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:#####;" + mPhoneOffHook);
                            audioManager.setSpeakerphoneOn(true);
                        }
                        mPhoneOffHook = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING://等待接电话
                    mPhoneOffHook = true;
                    PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:等待接电话:" + incomingNumber);
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://通话时
                    mPhoneOffHook = true;
                    PipelineLog.getInstance().d("WeilaPushFilter", "onCallStateChanged:通话中:" + incomingNumber + ";" + mPhoneOffHook);
                    break;

                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    /***********************************************************    电话监听 **End************************************************/
    // ================================================ SurroundMusic ================================================
    private void setSurroundMusicStatus(Object o, int what, int extra) {
        // Forwards status codes (1 on start, 2 on finish from this class) to the wrapper's
        // listener when both exist.
        synchronized (mMixAudioWrapLock) {
            if (mMixAudioWrap != null) {
                AudioInput.OnSurroundMusicStatusListener listener = ((ExtAudioWrapper) mMixAudioWrap).getOnSurroundMusicStatusListener();
                if (listener != null)
                    listener.OnSurroundMusicStatus(o, what, extra);
            }
        }
    }

    /**
     * 开始混音
     */
    public void startMix_KTV() {
        // Holds record mixing for KTV, so stopMix and setVoicebackwardsEnable leave it running;
        // record mixing starts here only if general mixing is not active.
        mMixingKTV = true;
        if (!isMixed) {
            //缓冲区大小2048, 双声道
            MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate, 2);
        }
    }

    /**
     * 结束混音
     */
    public void stopMix_KTV() {
        // Stops record mixing only when general mixing is not active, then releases the KTV hold.
        if (!isMixed) {
            MyAudioApi.getInstance(getContext()).stopRecordMix();
        }
        mMixingKTV = false;
    }

    /**
     * Same start-up as startRecord, except that the background thread only sets audio parameters;
     * JoinRoom enters the room later.
     */
    public void startRecordWithNotJoinRoom(MRRecordParameters CoreParameters, EGLContext eglContext) {
        if (mIsRunning) {
            return;
        }
        if (!(CoreParameters instanceof LinkMicParameters)) {
            throw new InvalidParameterException("Parameters error");
        }
        MemAndCpuStatistics.getInstance().start();
        mediaLogsValOfPush.clientRole = mClientRole;
        if (mediaLogsValOfPush.clientRole == CLIENT_ROLE_BROADCASTER) {
            if ("M".equals(getIsHost())) {
                mediaLogsValOfPush.publishType = "confMaster";
            } else {
                mediaLogsValOfPush.publishType = "confSlaver";
            }
        } else {
            mediaLogsValOfPush.publishType = "confAudience";
        }
        mediaLogsValOfPush.isUdpLink = mrCoreParameters.isUdpLink();
        mediaLogsValOfPush.isSimulators = mrCoreParameters.isRunSimulators ? 1L : 0L;
        mediaLogsValOfPush.pushUrl = mrCoreParameters.mRtmpPath;
        mediaLogsValOfPush.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
        mediaLogsValOfPush.sdkVersion = EnterConfApi.getInstance().getVersion();
        mediaLogsValOfPush.userid = mParameters.mUid;
        mediaLogsValOfPush.channelID = mParameters.mChannel;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mParameters = (LinkMicParameters) CoreParameters;
        mrCoreParameters = CoreParameters;

        PipelineLog.getInstance().e("WeilaPushFilter", "WeilaPushFilter startRecord");
        PipelineLog.getInstance().e("WeilaPushFilter",
                "mid" + mParameters.mMid + "WeilaSessionId" + mParameters.mWeilaSessionId +
                        "isHost" + mParameters.isHost + "rtmp" + mParameters.mRtmpPath +
                        "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:" + mrCoreParameters.videoHeight +
                        ",visualWidth:" + mrCoreParameters.visualWidth + ",visualHeight:" + mrCoreParameters.visualHeight +
                        ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight +
                        ",videoBitrate:" + mrCoreParameters.videoBitrate + ",audioBitrate:" + mrCoreParameters.audioBitrate +
                        ",videoFPS:" + mrCoreParameters.videoFPS + ",codecFPS:" + mrCoreParameters.mCodecRate + ",isHard:" + mrCoreParameters.mType);
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            if (mParameters.isHost) {
                mUserRole = 1;
            } else {
                mUserRole = 2;
            }
        } else {
            mUserRole = 3;
        }
        Log.e(" weila startRecord", "weila_sdk_ver :" + EnterConfApi.getInstance().getVersion() +
                "," + MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet());

        encoderSize[0] = mParameters.encodeWidth;
        encoderSize[1] = mParameters.encodeHeight;

        EnterConfApi.getInstance().enableDualVideoStream(mEnableExternStreamMode);

        if (true == MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
            MyAudioApi.getInstance(getContext()).useHighQualityAudio(true);
        } else {
            MyAudioApi.getInstance(getContext()).useHighQualityAudio(false);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mParameters.isHost) {
                    if (mAudioProfile >= 4) {
                        EnterConfApi.getInstance().setAudioMixerParams(192, 44100, 2);
                    } else {
                        EnterConfApi.getInstance().setAudioMixerParams(128, 44100, 2);
                    }
                }
                if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality() || MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
                    setAudioHighQualityParameters(true);
                }
                mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
            }
        }, this.getClass().getName() + "live-media-EnterRoomThread").start();

        if (!mParameters.isRunSimulators || (mParameters.isRunSimulators && !isAudioOnly)) {

            super.startRecord(mrCoreParameters, eglContext);
        }
        maxFps = mrCoreParameters.mCodecRate;
        maxBitrate = mrCoreParameters.videoBitrate;
        mediaLogsReporters.mediaLogs2(new Object[]{"startRecordWithNotJoinRoom"});
    }

    /**
     * 加入房间
     *
     * @param channleid
     * @param uid
     */
    public void JoinRoom(String channleid, int uid) {
        // A channel id that is not a number ends the call without entering; the SDK user role
        // comes from the last start call.
        mediaLogsReporters.mediaLogs2(new Object[]{"JoinRoom", channleid, uid});
        long mChannel = 0;
        try {
            mChannel = Long.parseLong(channleid);
        } catch (NumberFormatException e) {
            return;
        }
        boolean ret = EnterConfApi.getInstance().enterRoom(mChannelKey, mParameters.mMid, mChannel, mUserRole, mParameters.mRtmpPath);
        if (!ret) {
            if (mPostEvent != null) {
                mediaLogsReporters.mediaLogs2(new Object[]{"JoinRoom", "error,-1"});
                mPostEvent.postEventFromNativeMomoCodec(8448, -1, 0, this);
                this.onPusherError(8448, -1);
            }
        }
        // Re-enables watch reports after LeaveRoom, even when enterRoom returned false.
        isLeaveRoom = false;
    }

    /**
     * Mirrors stopConf without exitRoom, without closing the push or pull log, and without
     * detaching the video module callbacks or the audio process callback.
     */
    private void stopConfWithNotLeaveRoom() {

        //混音要把声音设置回来

        MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(1.0f);
        mediaLogsValOfPush.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
        stopMix();
        //关闭本地耳返
        MyAudioApi.getInstance(getContext()).enableEarsBack(false);

        MyAudioApi.getInstance(getContext()).removeAudioSender(null);
        stopSurroundMusic();

        synchronized (mMixAudioWrapLock) {
            if (mMixAudioWrap != null) {
                ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "Momo");
            }
            if (mMixAudioWrap != null) {
                mMixAudioWrap.setOnSurroundMusicStatusListener(null);
                mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
                mMixAudioWrap.setOnFrameAvailabelCallback(null);
                mMixAudioWrap = null;
            }
        }

        adjustPlaybackSignalVolume(100);

        EnterConfApi.getInstance().setForceChangeAudioRouter(false, false);
        EnterConfApi.getInstance().setEnterConfApiCallback(null);
        notifyUIWithoutLeaveRoom();
        EnterConfApi.getInstance().teardown();

        //停止上传日志
        super.stopMediaLogsUpload();
        MemAndCpuStatistics.getInstance().stop();

        if (mAudioQueue != null) {
            mAudioQueue.clearSurroundFrames();
        }

        unregisterListener();

        try {

            synchronized (object) {
                if (mMonitorHandler != null) {

                    mMonitorHandler.removeCallbacksAndMessages(null);

                    mMonitorTread.quit();
                    mMonitorTread = null;
                    mMonitorHandler = null;
                }

                if (mAudioIndicatorHT != null) {
                    mAudioIndicatorHT.removeCallbacksAndMessages(null);
                    if (mAudioIndicatorTh != null) {
                        mAudioIndicatorTh.quit();
                    }
                    mAudioIndicatorHT = null;
                    mAudioIndicatorTh = null;
                }
            }
        } catch (Exception e) {

        }

        if (memberInfoMap != null && !memberInfoMap.isEmpty()) {
            DebugLog.d("zhengjijian", "stopConf memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }

        if (memberStatisticsMap != null && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }
    }

    /**
     * The encoder stops before the session state is cleared, as in stopRecord.
     */
    @Override
    public void stopRecordWithNotLeaveRoom() {
        mediaLogsReporters.mediaLogs2(new Object[]{"stopRecordWithNotLeaveRoom"});
        PipelineLog.getInstance().e("WeilaPushFilter", "stopRecord=======>");
        stopCodec();
        stopConfWithNotLeaveRoom();

    }

    /**
     * The first call records the send totals, marks the room as left and closes the log; every
     * call stops music and exits the room.
     */
    public void LeaveRoom() {
        mediaLogsReporters.mediaLogs2(new Object[]{"leaveRoom"});
        if (isLeaveRoom == false) {
            mediaLogsValOfPush.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes() + ExternalVideoModule.getInstance().getTotalSendBytes();
            isLeaveRoom = true;
            logPushStop();
        }
        stopSurroundMusic();
        EnterConfApi.getInstance().exitRoom();
    }

    /**
     * Like notifyUI, but without closing the push or pull log, which LeaveRoom does.
     */
    private void notifyUIWithoutLeaveRoom() {
        state = MomoCodec.MomoCodecState.STOP;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().d("WeilaPushFilter", "----onExitRoom-onUserOffline: userid=" + getUserID());
                    mRtcHandler.onUserOffline(getUserID(), 0);
                }
            }
        });
        mPostEvent.postEventFromNativeMomoCodecDelay(8193, 0, 0, WeilaPushFilter.this, 500L);
        PipelineLog.getInstance().d("WeilaPushFilter", this.getClass().getSimpleName() + " onExitRoom ");
        clearPlayer();

    }

    public void addExitRoomHandler(MRtcExitRoomHandler handler) {
        mRtcExitRoomHandler = handler;
    }

    public void setRtcHandlerAdapter(RtcEventHandlerAdapter handlerAdapter) {
        mRtcHandlerAdapter = handlerAdapter;
    }

    //以下方法重连不支持
    public void setReconnectLisener(IReconnectFilter.OnReconnectStatusListener lisener) {
    }

    public void setReconnectPipline(MomoPipeline pip) {
    }

    public void setReconnectTimeOut(int timeout) {
    }

    @Override
    public void interrupt() {
    }

    public void reStart() {
    }


    public int getTransferType() {
        return 2;
    }

    /**
     * Builds a fresh filter through the factory with the same pipeline and parameters, and makes
     * it the pipeline's sound source and codec filter; this instance is not stopped here.
     */
    public void reCreateSelf() {
        WeilaPushFilter filter = (WeilaPushFilter) MomoPipelineExtFactory.createWeilaPushjFilter(getContext(), mPusher,
                mPusher.getRootRender(), mPusher.getPostEvent(), mParameters);
        mPusher.setSourceSound(filter);
        mPusher.appendCodecFilter(filter, mrCoreParameters);
    }

    /**
     * Older log format: videocall is 1 for the host and 2 otherwise, with the local and merge
     * sizes set just before the base call.
     */
    private void pushStart_v2() {
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();//一阶段
        mediaLogsValOfPush.videocall = getIsHost().equals("M") ? 1 : 2;/*角色*/
        mediaLogsValOfPush.videoWidth = getVideoWidth(); /*本端输出（推流）的视频参数*/
        mediaLogsValOfPush.videoHeight = getVideoHight(); /*本端输出（推流）的视频参数*/
        mediaLogsValOfPush.cdnVideoWidth = getMergeCanvasWidth();
        mediaLogsValOfPush.cdnVideoHeight = getMergeCanvasHight();
        super.logPushStart();
    }


    /**
     * Handles message 100 on the VolumeIndication thread. It reports volumes with a zero local
     * level, then re-posts itself after the interval while the local user is muted or in the
     * audience, and stops once neither holds. The filter argument is not kept.
     */
    private class AudioIndicatorHandler extends Handler {
        public AudioIndicatorHandler(WeilaPushFilter filter, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PipelineLog.getInstance().d(LOG_TAG, "----AudioIndicatorHandler handleMessage what:" + msg.what + ";msg.arg1:" +
                    msg.arg1 + ";;msg.arg2:" + msg.arg2);
            switch (msg.what) {
                case 100:
                    synchronized (objectUserValumeMap) {
                        notifyVolumeIndication(0);
                    }

                    // keep polling volume while muted or listening as audience
                    synchronized (object) {
                        if (mAudioIndicatorHT != null && (getMuteStatus() || mClientRole == CLIENT_ROLE_AUDIENCE)) {
                            mAudioIndicatorHT.removeMessages(100);
                            Message countdownMessage = mAudioIndicatorHT.obtainMessage(100, 0, 0, 0);
                            mAudioIndicatorHT.sendMessageDelayed(countdownMessage, mAudioVolumeIndicationInterval);
                        }
                    }
                    break;
                default:
                    PipelineLog.getInstance().d(LOG_TAG, "AudioIndicatorHandler Unknown message type " + msg.what);
                    break;
            }
        }
    }

}
