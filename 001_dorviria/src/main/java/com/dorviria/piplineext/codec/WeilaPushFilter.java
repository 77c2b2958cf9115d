package com.dorviria.piplineext.codec;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.LongSparseArray;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MemAndCpuStatistics;
import com.immomo.medialog.MemberInfomations;
import com.immomo.medialog.MemberStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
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
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalAudioModule;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;
import com.wushuangtech.videocore.MyVideoApi;
import java.util.concurrent.ConcurrentHashMap;

import org.TTTRtc.voiceengine.WebRtcAudioUtils;

/**
 * Media codec filter that drives EnterConfApi and the external audio and video modules. It
 * registers itself as the callback for each of them during construction.
 */
public class WeilaPushFilter extends MediaCodecFilter implements MuxerWrapper, EnterConfApiCallback, ExternalAudioProcessCallback, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener, AudioFileMixCallback, ExternalVideoModuleCallback {

    private static final String LOG_TAG = "WeilaPushFilter";

    private IAudioCodecInput.AudioFrameAvailabelCallback mCallback;

    private MomoEventHandler.IMomoPostEvent mPostEvent;

    private AudioQueueThread mAudioQueue;

    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();


    private boolean mEnableVideo = true;
    private boolean mEnableAudio = true;


    private boolean mMuteLocalAudio = false;
    private boolean mMuteVideo = false;
    private String mChannelKey = "";

    private LinkMicParameters mParameters;


    private boolean isMgited = false;

    private int mAudioProfile = 0;

    private int[] encoderSize = new int[2];

    private boolean isStart = false;


    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();

    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap();

    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    private boolean mStartPlay = false;


    public VideoChannelListener mVideoChannellistener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;

    private VideoTextureListener mVideoTextureListener = null;

    private int mDecoderTextureNub;
    private int mPostTextureNub;

    private int mSendTotalByte;

    private long mReceiveTotalByte;

    private int fps = 0;
    private int renderUse = 0;
    private int codecUse = 0;

    private int maxFps = 15;
    /**
     * 500 * 1000 = 500000.
     */
    private int maxBitrate = 500 * 1000;
    private boolean mIsAgnoreSET = false;
    @SuppressWarnings("unused")
    private boolean mAgnoreMonitor = false;


    private boolean mMuteStatus;

    Runnable mPauseMonitorR = null;

    private TelephonyManager telephony;
    private boolean mPhoneOffHook = false;
    private OnePhoneStateListener mListener;

    private boolean mStartCapture;

    private ConcurrentHashMap mUserValumeMap = new ConcurrentHashMap<>();
    private Object objectUserValumeMap = new Object();
    private MRtcAudioHandler mRtcAudioHandler;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcEventHandler mRtcHandler;
    private int mAudioVolumeIndicationInterval = 0;
    private HandlerThread mMonitorTread = null;
    private Object object = new Object();
    private Object mMixAudioWrapLock = new Object();
    private Handler mMonitorHandler = null;
    MomoPipelineExt mPusher;
    private ConcurrentHashMap mSpsPPSMap = new ConcurrentHashMap<>();

    private HandlerThread mAudioIndicatorTh = null;
    private Handler mAudioIndicatorHT = null;
    private boolean isMixed = false;
    private boolean mEnablePcmCallback = true;

    private int frame2 = 0;
    private int pcmFrame = 0;

    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;
    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;
    private MRtcStatsUpdataHandle mRtcStatsUpdataHandle;
    private MRtcStats mMRtcStats = new MRtcStats();
    private MRtcStats mPreRtcStats = new MRtcStats();
    private MRtcAudioStatsUpdataHander mRtcAudioStatsUpdataHandle;
    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;
    private MRtcVideoLossUpdataHandle mRtcLVideoLossUpdataHandle;
    private MRtcSurroundMusicHander mRtcSurroundMusicHander = null;
    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRtcAudioStats mMRtcAudioStats = new MRtcAudioStats();
    private MRtcExitRoomHandler mRtcExitRoomHandler;


    /**
     * Volatile so the getters see the latest value when reading from a thread other than the one
     * that writes it.
     */
    private volatile int mMuxFileLen = 0;
    private volatile int mMuxFilepos = 0;
    private int mVideoMixerBitratekbps = 750;
    private long preIDRTimeStampsMs = 0;
    private long durationOfGopMs = 0;


    //double push mode
    private boolean mIsAttachedMode = false;
    private boolean mIsStreamReplace = false;

    private int mMaxSendRTMPFrames = 100;

    private boolean mCustZoom = false;
    private int mUserRole = 1;
    private float mMasterAudioLevel = 1.0f;
    private float mSlaveAudioLevel = 1.0f;

    /**
     * Volatile because the start guard and the decoder-status callback can run on different
     * threads.
     */
    private volatile boolean mIsStartMusic = false;

    public int mSampleRate = 44100;


    private boolean mHighAudioQuality = false;


    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    /**
     * Both the current and previous role start as broadcaster. The audience role keeps the volume
     * poll running.
     */
    private int mClientRole = CLIENT_ROLE_BROADCASTER;

    private int mOldClientRole = CLIENT_ROLE_BROADCASTER;

    private String mMergeSei = null;
    private String mOrigSei = null;
    private boolean mEnableExternStreamMode = false;
    private boolean mMuteSingerAudio = false;

    public void setAudioSampleRate(int rate) {
        this.mSampleRate = rate;
    }

    MRtcAnchorStatusHander mAnchorStatusHanderhandler = null;
    MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    MRtcRealLayoutNotifyHander mRealLayoutNotifyHander = null;

    private String mAppId = null;
    private boolean mEnableLog = false;
    private String mLogPath = null;

    private pcmDataAvailableCallback mRecordPcmDataCallback;

    private boolean mRoom24hMode = false;

    private RtcEventHandlerAdapter mRtcHandlerAdapter;

    public void setBitrateMode(int mode) {
    }

    @Override
    public void setRenderSize(int width, int height) {
        super.setRenderSize(width, height);
    }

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

    @Override
    public void setAudioOnly(boolean isAudioOnly) {
        super.setAudioOnly(isAudioOnly);
        this.isAudioOnly = isAudioOnly;
        // Audio-only forces video off. Passing false does not set mEnableVideo back to true.
        if (this.isAudioOnly) {
            mEnableVideo = false;
        }
    }

    public WeilaPushFilter(Context context, MomoPipelineExt m, MomoEventHandler.IMomoPostEvent postEvent, MRRecordParameters mrCoreParameters, String appId) {
        super(context);
        mPusher = m;
        mAppId = appId;
        MemAndCpuStatistics.getInstance().init(getContext());


        mPostEvent = postEvent;
        // Precondition: mrCoreParameters must be a LinkMicParameters, or this cast throws
        // ClassCastException before any SDK setup runs.
        mParameters = (LinkMicParameters) mrCoreParameters;

        this.mrCoreParameters = mrCoreParameters;


        mEnableLog = this.mrCoreParameters.mLinkMicEnableLog;
        mLogPath = this.mrCoreParameters.mLinkMicLogPath;
        PipelineLog.getInstance().e(LOG_TAG, "setup: " + mEnableLog + "," + mLogPath);


        // The logging flag comes from the parameters read just above, and it picks which setup
        // overload runs. Callbacks are registered only after setup.
        if (mEnableLog) {
            EnterConfApi.getInstance().setup(mAppId, getContext(), false, 5, mLogPath);
        } else {
            EnterConfApi.getInstance().setup(mAppId, getContext(), 0);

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


        // The WebRTC default rate changes only in simulator runs, and only when the recorder rate
        // differs from 44100. 44100 is also the initial mSampleRate.
        if (mrCoreParameters.isRunSimulators) {
            if (mrCoreParameters.audioRecoderSampleRate != 44100) {
                WebRtcAudioUtils.setDefaultSampleRateHz(mrCoreParameters.audioRecoderSampleRate);
            }
        }

        // Runs on every path, so mSampleRate always follows the parameters even when the WebRTC
        // default is left alone.
        setAudioSampleRate(mrCoreParameters.audioRecoderSampleRate);


        // Initial encoder dimensions, [0]=352 and [1]=640. Both constructors set the same values.
        encoderSize[0] = 352;
        encoderSize[1] = 640;

        // The fields start null, so each constructed filter starts its own "VMonitor" thread and
        // its own "VolumeIndication" thread.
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

        mediaLogsValOfPush.avFlag = 2;
        mediaLogsValOfPush.codecFilterType = 257L;
        // Built from hashCode so log lines can be told apart per filter. Hash codes are not
        // guaranteed to be unique.
        mediaLogsValOfPush.UUID = String.valueOf(this.hashCode());
        // This constructor takes an explicit app id and reports isDynamicKey "1". The constructor
        // without an app id reports "0".
        mediaLogsReporters.mediaLogs2(new Object[]{"isDynamicKey", "1"});

    }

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

        // Unlike the app-id constructor, this one calls registerListener with the context.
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

        mEnableExternStreamMode = ((LinkMicParameters) mrCoreParameters).mEnableExternStreamMode;

        isAudioOnly = false;
        mMuteLocalAudio = false;

        mediaLogsValOfPush.codecFilterType = 257L;
        mediaLogsValOfPush.UUID = String.valueOf(this.hashCode());
        // No app id is passed here, so this constructor reports isDynamicKey "0".
        mediaLogsReporters.mediaLogs2(new Object[]{"isDynamicKey", "0"});
    }

    /**
     * Always reports true, whatever the capture state is.
     */
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void onReportAudioLevelAll(LongSparseArray<EnterConfApi.AudioLevel> longSparseArray) {

    }

    @Override
    public void OnRemoteAndLocalMixPCMData(byte[] bytes, int i, int i1, int i2, boolean b) {

    }

    @Override
    public void onReceiveLyric(long l, String s) {

    }

    @Override
    public void startSurroundMusicEx(String musicFile, boolean isLocalPlay, boolean includeAudio, int cycleNum) {
        // Only one file mix runs at a time; a second start is ignored until OnAudioDecoderStatus
        // clears mIsStartMusic.
        if (mIsStartMusic == true) {
            // The already-running mix keeps going, and no status is reported for the ignored call.
            return;
        }
        // The callback is registered before mixing starts, so the decoder status for this file
        // reaches OnAudioDecoderStatus.
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(this);
        MyAudioApi.getInstance(getContext()).startAudioFileMixing(musicFile, isLocalPlay, cycleNum);
        mIsStartMusic = true;
        // Reports status 1 when mixing starts. OnAudioDecoderStatus reports 2 when it ends.
        setSurroundMusicStatus(null, 1, 0);
    }

    public void setRecordPcmDataCallback(pcmDataAvailableCallback pcmDataCallback) {
        this.mRecordPcmDataCallback = pcmDataCallback;
        // A null callback turns PCM delivery off. Any non-null callback turns it on.
        if (mRecordPcmDataCallback != null) {
            enablePcmDataCallBack(true);
        } else {
            enablePcmDataCallBack(false);
        }
    }


    @Override
    public void onMixAudioLevelReport(long mediaPlayerId, int user, int audioLevel) {

    }

    @Override
    public void onFirstRemoteVideoDecoded(String s, int i, int i1) {
        // Counts first-frame-decoded events; it is incremented once per callback.
        mDecoderTextureNub++;
    }

    public void setAttachedMode(boolean isAttached) {
        PipelineLog.getInstance().e(LOG_TAG, "setAttachedMode, set double push : " + isAttached);
        mIsAttachedMode = isAttached;
    }

    public void setStreamReplaceMode(boolean isReplace) {
        if (isReplace) {
            PipelineLog.getInstance().e(LOG_TAG, "set Stream ReplaceMode");
        }
        mIsStreamReplace = isReplace;
        // Turning the mode on forces the PCM callback flag on and starts the mix. Turning it off
        // only clears mIsStreamReplace and leaves mEnablePcmCallback unchanged.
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
     * Widens the volatile int position to long. It never reports more than Integer.MAX_VALUE.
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

    /**
     * Widens the volatile int length to long, the same way as getSurroundMusicPos.
     */
    public long getSurroundMusicDuration() {
        return mMuxFileLen;
    }

    @Override
    public void OnAudioDecoderStatus(AudioFileMixStatus audioFileMixStatus) {
        // Any decoder status clears the flag and reports the mix as finished, whatever its value,
        // so the next startSurroundMusicEx is accepted.
        mIsStartMusic = false;
        setSurroundMusicStatus(null, 2, 0);
        if (mRtcHandler != null) {
            mRtcHandler.onAudioMixingFinished();
        }
    }


    public void setCustZoomFlag(boolean custZoom) {
        mCustZoom = custZoom;
    }


    /**
     * Runs on the "VolumeIndication" thread. Message 100 is the only one it acts on, as a
     * self-rescheduling volume poll; any other value is only logged.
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
                    // Holds objectUserValumeMap so the report does not interleave with other code
                    // that synchronizes on the same lock. The null check and rescheduling below
                    // take a different lock, `object`.
                    synchronized (objectUserValumeMap) {
                        notifyVolumeIndication(0);
                    }

                    // keep polling volume while muted or listening as audience
                    synchronized (object) {
                        // Re-arm the poll only while getMuteStatus() is true or the role is
                        // audience; in any other state the chain stops after this tick. Clearing
                        // pending 100 messages first keeps at most one tick queued, so repeated
                        // handling cannot stack parallel polls. The delay is
                        // mAudioVolumeIndicationInterval in milliseconds; at its initial value of
                        // 0 the next tick is queued to run right away.
                        if (mAudioIndicatorHT != null && (getMuteStatus() || mClientRole == CLIENT_ROLE_AUDIENCE)) {
                            mAudioIndicatorHT.removeMessages(100);
                            // arg1 and arg2 are 0, and obj is the boxed Integer 0.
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
