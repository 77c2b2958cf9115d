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
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.util.LongSparseArray;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.BatteryMetrics;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.baseutil.MemAndCpuStatistics;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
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
import com.dorviria.pipline.meidautil.AudioProcess;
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

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.voiceengine.WebRtcAudioUtils;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

public class WeilaPushFilter extends MediaCodecFilter implements AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback, ExternalAudioProcessCallback, ExternalVideoModuleCallback, IAudioCodecInput, IMediaLogger, IReconnectFilter, MomoProcessingPipeline.OnFPSRateListener {

    private static final String LOG_TAG = "Pipeline_Normal_pip->PIPLINE->WEILA";

    private AudioProcess mAudioProcess;

    private IAudioCodecInput.AudioFrameAvailabelCallback mCallback;
    private int[] encoderSize = new int[2];
    private MomoEventHandler.IMomoPostEvent mPostEvent;

    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    private boolean mEnableVideo = true;
    private boolean mEnableAudio = true;
    private boolean mMuteLocalAudio = false;
    private boolean mMuteVideo = false;
    private String mChannelKey = "";
    private boolean isMgited = false;
    private String mSecID = "";
    private int mAudioProfile = 0;
    private boolean isStart = false;
    private PipelineConcurrentHashMap mDeviceInfoMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();
    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<Long, MemberStatistics>();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<Long, MemberInfomations>();
    private Handler mUIHandler = new Handler(Looper.getMainLooper()); // 主线程UIHandler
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
    private int maxBitrate = 500 * 1000;
    private LinkMicParameters mParameters;


    private boolean mIsAgnoreSET = false;//是否忽略SEI更换(true:目前用在合流模式下连麦成员用本地流，不用合流流。不用SEI标记这个流)
    private boolean mAgnoreMonitor = false;//ktv模式不监控远端帧率

    private boolean mMuteStatus;

    Runnable mPauseMonitorR = null;
    private TelephonyManager telephony;
    private boolean mPhoneOffHook = false;
    private OnePhoneStateListener mListener;
    private boolean mStartCapture;
    private MRtcEventHandler mRtcHandler;
    private int mAudioVolumeIndicationInterval = 0;
    private boolean mEnableLog = false;
    private String mLogPath = null;

    @Override
    public void setAudioOnly(boolean audioOnly) {
        super.setAudioOnly(audioOnly);

        isAudioOnly = audioOnly;

        if (isAudioOnly) {
            //audio模式下强制关闭
            mEnableVideo = false;
        }

    }


    public boolean isCapturing() {
        return true;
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


    public void onReceiveLyric(long userid, String lyric) {

    }

    public void startSurroundMusicEx(String surround, boolean loopback, boolean replace, int cycle) {
        if (mIsStartMusic == true) {
            return;
        }
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(this);
        MyAudioApi.getInstance(getContext()).startAudioFileMixing(surround, loopback, cycle);
        mIsStartMusic = true;
        setSurroundMusicStatus(null, 1, 0);
    }

    private pcmDataAvailableCallback mRecordPcmDataCallback;

    public void setRecordPcmDataCallback(pcmDataAvailableCallback callback) {
        mRecordPcmDataCallback = callback;
        if (mRecordPcmDataCallback != null) {
            enablePcmDataCallBack(true);
        } else {
            enablePcmDataCallBack(false);
        }
    }

    private boolean mIsAttachedMode = false;

    public void setAttachedMode(boolean mode) {
        PipelineLog.getInstance().e(LOG_TAG, "setAttachedMode, set double push : " + mode);
        mIsAttachedMode = mode;
    }

    public void setVoicebackwardsEnable(boolean isEnable) {
        MyAudioApi.getInstance(getContext()).enableEarsBack(isEnable);
    }

    private boolean mIsStreamReplace = false;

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

    @Override
    public void setRenderSize(int width, int height) {
        super.setRenderSize(width, height);
    }

    public void setSendFramesForPublised(int frame) {
        mMaxSendRTMPFrames = frame;
    }

    public void setVideoChannellistenerEx(VideoChannelListenerEx videoChannellistener) {
        mVideoChannelListenerEx = videoChannellistener;
    }


    public void setVideoTexturelistener(VideoTextureListener videoTextureListener) {
        mVideoTextureListener = videoTextureListener;
    }

    public long getSurroundMusicPos() {
        return mMuxFilepos;
    }

    public void seekToSurroundMusic(int sec) {
        MyAudioApi.getInstance(getContext()).seekAudioFileTo(sec);
    }

    public void stopSurroundMusic_NoDelay() {
        MyAudioApi.getInstance(getContext()).stopAudioFileMixing_NoDelay();
        mIsStartMusic = false;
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

    public void OnAudioDecoderStatus(AudioFileMixCallback.AudioFileMixStatus status) {
        mIsStartMusic = false;
        setSurroundMusicStatus(null, 2, 0);
        if (mRtcHandler != null) {
            mRtcHandler.onAudioMixingFinished();
        }
    }


    private boolean mCustZoom = false;

    public void setCustZoomFlag(boolean CusZoom) {
        mCustZoom = CusZoom;
    }


    private int mMaxSendRTMPFrames = 100;

    public boolean playEffect(int soundId, String filePath, int loopCount, double pitch, double pan,
                              boolean publish) {
        return MyAudioApi.getInstance(getContext()).playEffect(soundId, filePath,
                (loopCount == -1 ? loopCount : loopCount + 1), pitch, pan, publish);
    }

    public void stopEffect(int soundId) {
        MyAudioApi.getInstance(getContext()).stopEffect(soundId);
    }

    public void resumeEffect(int soundId) {
        MyAudioApi.getInstance(getContext()).resumeEffect(soundId);
    }

    public void pauseEffect(int soundId) {
        MyAudioApi.getInstance(getContext()).pauseEffect(soundId);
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

    public void setVolumeOfEffects(int soundId, double volume) {
        MyAudioApi.getInstance(getContext()).setVolumeOfEffect(soundId, volume);
    }

    public double getVolumeOfEffects(int soundId) {

        return MyAudioApi.getInstance(getContext()).getVolumeOfEffect(soundId);
    }

    public void setEffectsVolume(double volume) {
        MyAudioApi.getInstance(getContext()).setEffectsVolume(volume);
    }

    public double getEffectsVolume() {
        return MyAudioApi.getInstance(getContext()).getEffectsVolume();
    }

    public boolean writeAudioExtradata(ByteBuffer adata, long size) {
        return true;
    }

    public boolean writeVideoExtradata(ByteBuffer adata, long size) {
        return true;
    }

    private volatile int mMuxFileLen = 0;
    private volatile int mMuxFilepos = 0;

    /* supports for player notify stream duration*/
    public void OnReportFileDuration(int duration) {
        mMuxFileLen = duration;
    }

    /* supports for player notify stream position*/
    public void OnReportPlayoutSeconds(int seconds) {
        mMuxFilepos = seconds;
    }

    public void OnReportPlayoutError() {/* supports for player error playing*/
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnReportPlayoutError(0);
        }
    }

    public void OnBufferingBegin() {
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnBufferingBegin();
        }
    }

    public void OnBufferingEnd() {
        if (mRtcSurroundMusicHander != null) {
            mRtcSurroundMusicHander.OnBufferingEnd();
        }
    }


    public void reportMediaServerIp(String audioIp, String videoIp) {
        if (videoIp != null) {
            mediaStatistics.serverIp = videoIp;
        }
        if (mClientRole == CLIENT_ROLE_BROADCASTER && mediaStatistics.onEnterRoomSucced) {
            pushStart_v3();
        }
    }

    public void reportUseRtpRtcp(boolean audio, boolean video) {
        enableAudioUseRtpRtcp = audio;
        enableVideoUseRtpRtcp = video;
    }

    public void onReportAudioLevelAll(LongSparseArray<EnterConfApi.AudioLevel> param) {
        if (param == null) {
            return;
        }
        if (mRtcAudioHandlerEx != null) {
            AudioVolumeWeight[] info = new AudioVolumeWeight[param.size()];
            for (int i = 0; i < param.size(); i++) {
                long key = (long) param.keyAt(i);
                EnterConfApi.AudioLevel value = (EnterConfApi.AudioLevel) param.valueAt(i);
                AudioVolumeWeight item1 = new AudioVolumeWeight();
                item1.uid = (int) key;
                if (getMuteStatus()) {
                    if (key == mParameters.mUid) {
                        item1.volume = 0;
                    } else {
                        item1.volume = value.audioLevel * 1.0f / 9;
                    }
                } else {
                    item1.volume = value.audioLevel * 1.0f / 9;
                }
                info[i] = item1;
            }
            mRtcAudioHandlerEx.onAudioVolumeIndication(info, 1);
        }
    }

    public void OnVideoMixerCreate(String deviceID) {

    }


    public void firstAudioFrameDecoded(long uid) { /*SDK decoded firstframe*/
        mediaStatistics.audioRenderTime = System.currentTimeMillis() - mediaStatistics.innerStartTime;
        if (mClientRole != CLIENT_ROLE_BROADCASTER) {
            pullStart_v3();
        }
    }


    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        mVideoMixerBitratekbps = bitrate / 1000;
        EnterConfApi.getInstance().setVideoMixerParams(mVideoMixerBitratekbps, fps, width, height);

    }

    public void enableVideo(boolean mEnableVideo) {
        this.mEnableVideo = mEnableVideo;
        EnterConfApi.getInstance().muteLocalVideo(!mEnableVideo);

    }

    public void enableAudio(boolean enable) {
        this.mEnableAudio = enable;
        EnterConfApi.getInstance().enableAudio(enable);

    }

    private boolean mRoom24hMode = false;

    public void setRoom24hMode(boolean mEnable) {
        mRoom24hMode = mEnable;
    }

    private int mRoomMode = 0;

    public void setRoomMode(int Mode) {
        if (Mode < 0 || Mode > 3) {
            return;
        }
        mRoomMode = Mode;

        EnterConfApi.getInstance().setRoomMode(EnterConfApi.RoomMode.values()[Mode]);
    }

    MRtcAnchorStatusHander mAnchorStatusHanderhandler = null;

    public void addMRtcAnchorStatusHandle(MRtcAnchorStatusHander handler) {
        mAnchorStatusHanderhandler = handler;
    }


    public void setRoomMode(int Mode, boolean mServerMix) {
        mRoomMode = Mode;
        EnterConfApi.getInstance().setRoomMode(EnterConfApi.RoomMode.values()[Mode], mServerMix);
    }

    public void setVideoChannellistener(VideoChannelListener videoListener) {
        mVideoChannellistener = videoListener;
    }

    @Override
    public void setSoftCodec(boolean softEncode) {
        super.setSoftCodec(softEncode);
    }

    public WeilaPushFilter(Context context, MomoPipelineExt manager,
                           MomoEventHandler.IMomoPostEvent evt, MRRecordParameters mCoreParameters, String appID) {
        super(context);
        mPusher = manager;
        MemAndCpuStatistics.getInstance().init(getContext());
        mPostEvent = evt;
        mParameters = (LinkMicParameters) mCoreParameters;
        mrCoreParameters = mCoreParameters;

        mEnableLog = mrCoreParameters.mLinkMicEnableLog;
        mLogPath = mrCoreParameters.mLinkMicLogPath;
        PipelineLog.getInstance().e(LOG_TAG, "setup: " + mEnableLog + "," + mLogPath);

        if (mEnableLog) {
            EnterConfApi.getInstance().setup(appID, getContext(), false, 5, mLogPath);
        } else {
            EnterConfApi.getInstance().setup(appID, getContext(), 0);
        }
        EnterConfApi.getInstance().setEnterConfApiCallback(this);

        ExternalVideoModule.getInstance().setExternalVideoModuleCallback(this);
        ExternalAudioModule.getInstance().setExternalAudioModuleCallback(MyAudioApi.getInstance(context));

        MyAudioApi.getInstance(context).setExternalAudioProcessCallback(this);
        MyAudioApi.getInstance(context).removeAudioSender(null);
        MyAudioApi.getInstance(context).addAudioSender(ExternalAudioModule.getInstance());

        if (mCoreParameters.isRunSimulators && mCoreParameters.audioRecoderSampleRate != 44100) {
            WebRtcAudioUtils.setDefaultSampleRateHz(mCoreParameters.audioRecoderSampleRate);
        }
        setAudioSampleRate(mCoreParameters.audioRecoderSampleRate);

        encoderSize[0] = 352;
        encoderSize[1] = 640;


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
        mEnableExternStreamMode = ((LinkMicParameters) mCoreParameters).mEnableExternStreamMode;

        isAudioOnly = false;
        mMuteLocalAudio = false;

        mediaStatistics.avFlag = 2L;
        mediaStatistics.codecFilterType = 257L;

    }

    public MuxerWrapper generateMuxerWrapper() {
        return this;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public int addMediaTrack(MediaFormat newFormat, int trackType) {
        return processMediaTrack(newFormat, trackType);
    }


    public boolean isStarting() {
        return mIsRunning;
    }

    public void prepared(int running) {

    }

    public WeilaPushFilter(Context context, MomoPipelineExt manager,
                           MomoEventHandler.IMomoPostEvent evt, MRRecordParameters mCoreParameters) {
        super(context);
        mPusher = manager;
        MemAndCpuStatistics.getInstance().init(getContext());
        mPostEvent = evt;
        mParameters = (LinkMicParameters) mCoreParameters;
        mrCoreParameters = mCoreParameters;

        mEnableLog = mrCoreParameters.mLinkMicEnableLog;
        mLogPath = mrCoreParameters.mLinkMicLogPath;
        PipelineLog.getInstance().e(LOG_TAG, "setup: " + mEnableLog + "," + mLogPath);

        if (mEnableLog) {
            EnterConfApi.getInstance().setup("YOUR_APP_ID", getContext(), false, 5, mLogPath);
        } else {
            EnterConfApi.getInstance().setup("YOUR_APP_ID", getContext(), 0);
        }
        EnterConfApi.getInstance().setEnterConfApiCallback(this);

        ExternalVideoModule.getInstance().setExternalVideoModuleCallback(this);
        ExternalAudioModule.getInstance().setExternalAudioModuleCallback(MyAudioApi.getInstance(context));

        MyAudioApi.getInstance(context).setExternalAudioProcessCallback(this);
        MyAudioApi.getInstance(context).removeAudioSender(null);
        MyAudioApi.getInstance(context).addAudioSender(ExternalAudioModule.getInstance());

        if (mCoreParameters.isRunSimulators && mCoreParameters.audioRecoderSampleRate != 44100) {
            WebRtcAudioUtils.setDefaultSampleRateHz(mCoreParameters.audioRecoderSampleRate);
        }
        setAudioSampleRate(mCoreParameters.audioRecoderSampleRate);

        encoderSize[0] = 352;
        encoderSize[1] = 640;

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

        mEnableExternStreamMode = ((LinkMicParameters) mCoreParameters).mEnableExternStreamMode;
        isAudioOnly = false;
        mMuteLocalAudio = false;

        mediaStatistics.codecFilterType = 257L;

    }

    MomoPipelineExt mPusher;


    private ConcurrentHashMap mSpsPPSMap = new ConcurrentHashMap<Long, byte[]>();

    private HandlerThread mMonitorTread = null;
    private Object object = new Object();
    private Handler mMonitorHandler = null;

    private HandlerThread mAudioIndicatorTh = null;
    private Handler mAudioIndicatorHT = null;

    private class AudioIndicatorHandler extends Handler {
        public AudioIndicatorHandler(WeilaPushFilter weilaConfration, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            PipelineLog.getInstance().d(LOG_TAG, "----AudioIndicatorHandler handleMessage what:" + msg.what + ";msg.arg1:" + msg.arg1 + ";;msg.arg2:" + msg.arg2);

            switch (msg.what) {
                case 100: {
                    synchronized (objectUserValumeMap) {
                        notifyVolumeIndication((int) 0);
                    }
                    synchronized (object) {
                        // keep reporting periodically while muted or listening as audience
                        if (mAudioIndicatorHT != null && (getMuteStatus() || mClientRole == CLIENT_ROLE_AUDIENCE)) {
                            mAudioIndicatorHT.removeMessages(100);
                            Message m = mAudioIndicatorHT.obtainMessage(100, 0, 0, 0);
                            mAudioIndicatorHT.sendMessageDelayed(m, mAudioVolumeIndicationInterval);
                        }
                    }
                }
                break;

                default:
                    PipelineLog.getInstance().d(LOG_TAG, "AudioIndicatorHandler Unknown message type " + msg.what);
                    break;

            }
        }
    }

    private boolean isMixed = false;
    private boolean mEnablePcmCallback = true;
    private int frame2 = 0;
    private int pcmFrame = 0;


    @Override
    public void rendFrameBufferToCodec() {
        mediaStatistics.vCaptureCount++;
        super.rendFrameBufferToCodec();
    }

    public void uploadLocalVideo(boolean flag) {
        EnterConfApi.getInstance().uploadLocalVideo(flag);
    }

    public void mixAndSetSubVideoPos(long uid, String devID, boolean bMix) {
        EnterConfApi.getInstance().mixAndSetSubVideoPos(uid, devID, bMix, (EnterConfApi.VideoPosRation) null);
    }

    public void setAudioSampleRate(int smp) {
        mSampleRate = smp;
    }


    public int getTransferType() {
        return 2;
    }

    private void postNerworkErrorMessage(int err) {
        mPostEvent.postEventFromNative(12545, err, 0, this);

        state = MomoCodec.MomoCodecState.WAIT;
        mediaStatistics.errcode = err;
        onPusherError(12545, err);
    }

    private int mOldBitrateParms = 0;

    private String getSomethingByType(int type, int length) {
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
                MemberInfomations mm = (MemberInfomations) memberInfoMap.get((long) length);
                if (mm != null) {
                    result = (mm.getUserRole() == 1 ? "M" : "S") + "," + length + "," + mm.getErrorCode();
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
                result = mediaStatistics.newUrl + "," + mediaStatistics.pushUrl;
            }
            break;

        }
        DebugLog.d("DYNAMIC_SCALING", "getSomethingByType " + type + "/" + result);
        return result;
    }

    private int isVideoMute() {
        boolean ret = false;

        if (!isAudioOnly) {
            if (mEnableVideo) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret ? 0 : 1;
    }

    public void reCreateSelf() {
        WeilaPushFilter filter = (WeilaPushFilter) MomoPipelineExtFactory.createWeilaPushjFilter(getContext(), mPusher,
                mPusher.getRootRender(), mPusher.getPostEvent(), mParameters);
        mPusher.setSourceSound(filter);
        mPusher.appendCodecFilter(filter, mrCoreParameters);
    }

    public int changeRole(int role) {
        if (mClientRole != role) {
            if (role == CLIENT_ROLE_BROADCASTER) {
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
            mClientRole = role;

            /*切换后，角色即可发生变化*/
            if (mClientRole == CLIENT_ROLE_AUDIENCE) {
                pushStop_v3();
                mediaStatistics.publishType = "confAudience";
                pullStart_v3();
            } else {
                pullStop_v3();
                mediaStatistics.publishType = "M".equals(getIsHost()) ? "confMaster" : "confSlaver";
                pushStart_v3();
            }
            return 0;
        }
        return 0;
    }


    public void onReportLocalVideoStats(EnterConfApiCallback.GSVideoStats stats) {
        if (mRtcLRemoteStatsUpdataHandle != null && stats != null) {
            PipelineLog.getInstance().v(LOG_TAG, "onReportLocalVideoStats: bitrate=" + stats.bitrate + ";fps=" + stats.fps);

            mMLocalRtcStats.sentBitrate = stats.bitrate;
            mMLocalRtcStats.sentFrameRate = stats.fps;
            mRtcLRemoteStatsUpdataHandle.onLocalRtcStats(mMLocalRtcStats);
        }


    }

    public void onReportLocalVideoLossRate(float lossRate) {
        if (mRtcLVideoLossUpdataHandle != null) {
            MRtcVideoLoss tmp = new MRtcVideoLoss();
            tmp.lossrate = lossRate;
            tmp.userId = mParameters.mMid;
            mRtcLVideoLossUpdataHandle.onLocalRtcLoss(tmp);
        }

    }

    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();
    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();
    private MRtcAudioStats mMRtcAudioStats = new MRtcAudioStats();

    /* supports for show all remotes.video stats*/
    public void onReportRemoteVideoStats(ArrayList<EnterConfApiCallback.GSVideoStats> stats) {
        if (stats != null && stats.size() > 0) {
            if (mRtcLRemoteStatsUpdataHandle != null) {
                for (int m = 0; m < stats.size(); m++) {
                    mMRemoteRtcStats.delay = 0;
                    mMRemoteRtcStats.height = 0;
                    mMRemoteRtcStats.delay = 0;
                    mMRemoteRtcStats.receivedBitrate = stats.get(m).bitrate;
                    mMRemoteRtcStats.receivedFrameRate = stats.get(m).fps;
                    mMRemoteRtcStats.rxStreamType = 0;
                    mMRemoteRtcStats.uid = (int) stats.get(m).userId;
                    mMRemoteRtcStats.width = 0;
                    PipelineLog.getInstance().v(LOG_TAG, "onReportRemoteVideoStats: var1.size()=" + stats.size() + "/" + m + ";bitrate=" + stats.get(m).bitrate + ";fps=" + stats.get(m).fps + ";userId=" + stats.get(m).userId);
                    mRtcLRemoteStatsUpdataHandle.onRemoteRtcStats(mMRemoteRtcStats);
                }
            }
        }
    }

    public void subscribeOhterRoom(long roomId) {
        EnterConfApi.getInstance().subscribeOhterRoom(roomId);
    }

    public void unSubscribeOtherRoom(long roomID) {
        EnterConfApi.getInstance().unSubscribeOtherRoom(roomID);
    }

    public void linkOtherAnchor(long roomID, long uid) {
        EnterConfApi.getInstance().linkOtherAnchor(roomID, uid);
    }

    public void unlinkOtherAnchor(long roomID, long uid) {
        EnterConfApi.getInstance().unlinkOtherAnchor(roomID, uid, uid + "");
    }

    private boolean mEnableExternStreamMode = false;

    public void enableDualStreamMode(boolean enable) {
        mEnableExternStreamMode = enable;
    }

    public void requestExpectStream(int uid, int vindex) {
        String DevID = uid + "";
        if (mDeviceInfoMap != null) {
            if (mDeviceInfoMap.containsKey(uid + "")) {
                DevID = (String) mDeviceInfoMap.get(uid + "");
            }
        }
        PipelineLog.getInstance().e(LOG_TAG, "requestExpectStream: id=" + uid + "; index=" + vindex);
        if (vindex == 0) {
            EnterConfApi.getInstance().closeDualVideo(uid);
            EnterConfApi.getInstance().openDeviceVideo(uid, DevID);
        } else {
            EnterConfApi.getInstance().closeDeviceVideo(uid, DevID);
            EnterConfApi.getInstance().openDualVideo(uid);
        }
    }

    public void setVideoMixerBackgroundImgUrl(String URL) {
        EnterConfApi.getInstance().setVideoMixerBackgroundImgUrl(URL);
    }

    public void setAudioProfile(int profile, int scenario) {
        mAudioProfile = profile;
        mediaStatistics.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
        PipelineLog.getInstance().e("newAudio", "setAudioProfile:mAudioProfile=" + mAudioProfile);
        EnterConfApi.getInstance().setAudioQualityProfile(mAudioProfile);
    }

    private int getAudioBitrate(int profile) {
        int rate = 0;
        switch (profile) {
            case 0:
            case 1:
                rate = 32 * 1000;
                break;

            case 2:
            case 3:
                rate = 48 * 1000;
                break;

            case 4:
                rate = 96 * 1000;
                break;

            case 5:
                rate = 192 * 1000;
                break;
            default:
                rate = mParameters.audioBitrate;
                break;
        }
        return rate;
    }

    private long pre_aSendSize = 0;
    private long pre_vSendSize = 0;

    /* 1: audio over rtp/rtcp, 2: video over rtp/rtcp, 3: both */
    private int getTransOpt() {
        int ret = 0;
        if (enableAudioUseRtpRtcp)
            ret = 1;
        if (enableVideoUseRtpRtcp)
            ret = 2;
        if (enableAudioUseRtpRtcp && enableVideoUseRtpRtcp)
            ret = 3;
        return ret;
    }

    private boolean enableVideoUseRtpRtcp = false;
    private boolean enableAudioUseRtpRtcp = false;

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
                return mediaStatistics.businessType;
            }

            case 4124: {
                return mediaStatistics.onIsPublishing;
            }

            case 4125: {
                return mediaStatistics.onEnterRoomSucced ? 1 : 0;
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
            case 4133: {
                long createAB = mediaStatistics.audioBitrateSetByUser;
                return createAB == 0 ? mParameters.audioBitrate : createAB;
            }

            case 4134: {
                return mediaStatistics.videoBitrateSetByuser;
            }
            case 4135: {
                return mAgnoreMonitor ? 1 : 0;
            }
            default:
                break;
        }
        return 0;
    }

    public String getCurStringInfo() {
        return null;
    }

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
                float a = mediaStatistics.masterAudioLevel * 100;
                String level = ((int) a) + "";
                return level;
            }

            case 12306:
                return "headSet," + (isHeadsetOn(getContext()) ? "[1]" : "[0]");

            default:
                return getSomethingByType(option, keyValue);
        }
    }

    public void updateRtmpUrl(String newUrl) {
        if (newUrl != null) {
            EnterConfApi.getInstance().updateRtmpUrl(newUrl);

            mediaStatistics.newUrl = newUrl;
            mediaLogsReporters.pushRestart(newUrl, mediaStatistics.pushUrl);
            if (mPostEvent != null) {
                mPostEvent.postEventFromNative(12308, 0, 0, this);
            }
        }
    }

    public void setReconnectTimeoutSeconds(int SecondsofReconnect) {
        EnterConfApi.getInstance().setReconnectTimeoutSeconds(SecondsofReconnect);
    }

    @Override
    public void logPushStart() {
        if (!isV3LogEnabled) {
            pushStart_v2();
        }
    }

    private void pushStart_v2() {
        mediaStatistics.innerStartTime = System.currentTimeMillis();//一阶段
        mediaStatistics.videocall = getIsHost().equals("M") ? 1 : 2;/*角色*/
        mediaStatistics.videoWidth = getVideoWidth(); /*本端输出（推流）的视频参数*/
        mediaStatistics.videoHeight = getVideoHight(); /*本端输出（推流）的视频参数*/
        mediaStatistics.cdnVideoWidth = getMergeCanvasWidth();
        mediaStatistics.cdnVideoHeight = getMergeCanvasHight();
        super.logPushStart();
    }

    private void pushStop_v2() {
        if (mediaStatistics.onEnterRoomSucced)
            mediaStatistics.duration = System.currentTimeMillis() - mediaStatistics.innerStartTime;

        super.logPushStop();
    }

    @Override
    public void logPushStop() {
        if (isV3LogEnabled) {
            if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                pushStop_v3();
            } else {
                pullStop_v3();
            }
        } else {
            pushStop_v2();
        }
    }

    public void pushWatch_v2() {
        mediaStatistics.aCaptureSize = getAudioFrameCapture();
        mediaStatistics.aEncodeSize = getAudioEncoderSize();
        mediaStatistics.vEncodeSize = getVideoEncoderSize();
        mediaStatistics.muxSize = getRtmpSendSize();
        mediaStatistics.sendsize = getWriteByte();
        mediaStatistics.encodeDuration = getRenderToCodecSurfaceCost();
        mediaStatistics.previewDuration = getRenderToDisplayCost();
        mediaStatistics.conferenceType = getIsHost();
        mediaStatistics.audioBitrate = getAudioBitRate();
        mediaStatistics.videoBitrate = getVideoBitRate();
        mediaStatistics.videoFramerate = getVideoFrameRate();
        mediaStatistics.videoWidth = getVideoWidth();
        mediaStatistics.videoHeight = getVideoHight();
        mediaStatistics.receiveSize = getReceiveSize();
        mediaStatistics.vReceiveSize = getVReceiveSize();
        mediaStatistics.aReceiveSize = getAReceiveSize();
        mediaStatistics.pullDetailData = getAudioVideoStatics();
        mediaStatistics.capWidth = getParameters().targetWidth;
        mediaStatistics.capHeight = getParameters().targetHeight;
        mediaStatistics.videoMute = isVideoMute();
        mediaStatistics.audioMute = mMuteLocalAudio ? 1 : 0;
        mediaStatistics.aSendSize = ExternalAudioModule.getInstance().getTotalSendBytes();
        mediaStatistics.vSendSize = ExternalVideoModule.getInstance().getTotalSendBytes();

        mediaStatistics.transOpt = getTransOpt();
        mediaStatistics.audioDynamicBitrate = MyAudioApi.getInstance(getContext()).getDynamicBitrate() / 1000;
        mediaStatistics.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
        mediaLogsReporters.pushWatch();
    }

    public void pushOrpullWatch() {
        if (isV3LogEnabled) {
            if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                pushWatch_v3();
            } else {
                pullWatch_v3();
            }
        } else {
            pushWatch_v2();
        }
    }

    private volatile boolean startAlreadySend = false;

    @Override
    protected void pushStart_v3() {
        if (!isV3LogEnabled)
            return;

        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;

        mediaStatistics.innerStartTime = System.currentTimeMillis(); // 一阶段
        mediaStatistics.videoWidth = getVideoWidth(); /*本端输出（推流）的视频参数*/
        mediaStatistics.videoHeight = getVideoHight(); /*本端输出（推流）的视频参数*/
        mediaStatistics.cdnVideoWidth = getMergeCanvasWidth();
        mediaStatistics.cdnVideoHeight = getMergeCanvasHight();

        super.pushStart_v3();
    }

    @Override
    protected void pushStop_v3() {
        if (!isV3LogEnabled)
            return;

        startAlreadySend = false;

        if (mediaStatistics.onEnterRoomSucced) {
            mediaStatistics.duration = System.currentTimeMillis() - mediaStatistics.innerStartTime;
        }
        super.pushStop_v3();
    }

    protected void pushWatch_v3() {
        mediaStatistics.aCaptureSize = getAudioFrameCapture();
        mediaStatistics.aEncodeSize = getAudioEncoderSize();
        mediaStatistics.vEncodeSize = getVideoEncoderSize();
        mediaStatistics.sendsize = getWriteByte();
        mediaStatistics.conferenceType = getIsHost();
        mediaStatistics.audioBitrate = getAudioBitRate();
        mediaStatistics.videoBitrate = getVideoBitRate();
        mediaStatistics.videoFramerate = getVideoFrameRate();
        mediaStatistics.videoWidth = getVideoWidth();
        mediaStatistics.videoHeight = getVideoHight();
        mediaStatistics.receiveSize = getReceiveSize();
        mediaStatistics.vReceiveSize = getVReceiveSize();
        mediaStatistics.aReceiveSize = getAReceiveSize();
        mediaStatistics.pullDetailData = getAudioVideoStatics();
        mediaStatistics.capWidth = getParameters().targetWidth;
        mediaStatistics.capHeight = getParameters().targetHeight;
        mediaStatistics.videoMute = isVideoMute();
        mediaStatistics.audioMute = mMuteLocalAudio ? 1 : 0;
        mediaStatistics.aSendSize = ExternalAudioModule.getInstance().getTotalSendBytes();
        mediaStatistics.vSendSize = ExternalVideoModule.getInstance().getTotalSendBytes();

        mediaStatistics.transOpt = getTransOpt();
        mediaStatistics.audioDynamicBitrate = MyAudioApi.getInstance(getContext()).getDynamicBitrate() / 1000;
        mediaStatistics.videoBitrateSetByuser = mrCoreParameters.videoBitrate;

        mediaLogsReporters.pushWatch_v3();
    }

    @Override
    protected void pullStart_v3() {
        if (!isV3LogEnabled)
            return;

        if (startAlreadySend) {
            return;
        }
        startAlreadySend = true;
        mediaStatistics.innerStartTime = System.currentTimeMillis();// 一阶段
        super.pullStart_v3();
    }

    @Override
    protected void pullStop_v3() {
        if (!isV3LogEnabled)
            return;

        startAlreadySend = false;

        if (mediaStatistics.onEnterRoomSucced) {
            mediaStatistics.duration = System.currentTimeMillis() - mediaStatistics.innerStartTime;
        }

        updateAvData();
        super.pullStop_v3();
    }

    protected void pullWatch_v3() {
        mediaStatistics.pullDetailData = getAudioVideoStatics();
        mediaLogsReporters.pullWatch_v3();
    }


    private void logPushLevelChange(int isDown) {
        long registerTicks = 0;
        long connectedTicks = 0;
        long preRecvSize = 0;
        long preSendSize = 0;
        String levelChange = isDown == 1 ? "down" : "up";
        int newWidth = getParameters().encodeWidth;
        int newHeight = getParameters().encodeHeight;
        int newBitrate = getParameters().videoBitrate;
        int realBitrate = getVideoBitRate() * 1000;// current bitrate
        int curBitrate = mOldBitrateParms;
        int newFramerate = getParameters().mCodecRate;
        mediaLogsReporters.pushLevelChange(registerTicks, connectedTicks, preRecvSize, preSendSize, levelChange,
                newWidth, newHeight, newBitrate, realBitrate, curBitrate, newFramerate);
    }

    public void setWatcher(IMomoPipelineWatcher watcher) {
        mWatcher = watcher;
    }

    public String getPushPath() {
        if (mediaStatistics.pushUrl != null)
            return mediaStatistics.pushUrl;
        return "";
    }

    public int setEnableSpeakerphone(boolean enabled) {
        EnterConfApi.getInstance().setSpeakerphoneOn(enabled);
        return 0;
    }

    public void muteLocalAudioStreamEx(boolean flag) {
        mMuteLocalAudio = flag;
        EnterConfApi.getInstance().muteLocalAudio(flag);
    }

    public void muteLocalAudioStream(boolean flag) {
        mMuteLocalAudio = flag;
        EnterConfApi.getInstance().muteLocalAudio(flag);
        setMuteStatus(flag);
    }

    private boolean mMuteSingerAudio = false;

    public void muteSingerAudioStream(boolean flag) {
        DebugLog.e("ktv_audio", "--ktv,muteSingerAudioStream:" + mMuteSingerAudio + "-->" + flag);
        mMuteSingerAudio = flag;
    }

    public boolean getMuteStatus() {
        return mMuteStatus;
    }

    public void setMuteStatus(boolean flag) {
        mMuteStatus = flag;
    }

    public void muteRemoteAudioStream(long uid, boolean mute) {
        EnterConfApi.getInstance().muteRemoteAudio(uid, mute);
    }

    public void muteAllRemoteAudioStream(boolean flag) {
        EnterConfApi.getInstance().muteAllRemoteAudio(flag);
    }

    public void muteLocalVideoStream(boolean flag) {
        this.mEnableVideo = !flag;
        EnterConfApi.getInstance().muteLocalVideo(flag);

        /*stop the remote video monitor*/
        if (flag) {
            synchronized (object) {
                if (mMonitorHandler != null)
                    mMonitorHandler.removeCallbacksAndMessages(null);
            }
        }


    }

    public void muteRemoteVideoStream(long uid, boolean flag) {
        PipelineLog.getInstance().e(LOG_TAG, "muteRemoteVideoStream: uid=" + uid + "; mute=" + flag);
        String DevID = uid + "";
        if (mDeviceInfoMap != null) {
            if (mDeviceInfoMap.containsKey(uid + "")) {
                DevID = (String) mDeviceInfoMap.get(uid + "");
            }
        }
        if (flag) {
            EnterConfApi.getInstance().closeDeviceVideo(uid, DevID);
        } else {
            EnterConfApi.getInstance().openDeviceVideo(uid, DevID);
        }
    }

    public void muteAllRemoteVideoStream(boolean flag) {
        EnterConfApi.getInstance().muteAllRemoteVideo(flag);

    }

    public void adjustPlaybackSignalVolume(int volume) {
        float fVolume = (float) (volume * 1.0f / 100);
        if (fVolume > 1)
            fVolume = 1;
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
        return mediaStatistics.serverIp;
    }

    public long getWriteByte() {
        return getTxbytes();
    }

    public long getAcodecSendSize() {
        long sent = ExternalAudioModule.getInstance().getTotalSendBytes();
        return sent;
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

    private int mAudioBitRate = -1;
    private int mAudioSample = 32000;

    @Override
    public long getTxbytes() {
        long toReturn = 0;
        toReturn = ExternalAudioModule.getInstance().getTotalSendBytes()
                + ExternalVideoModule.getInstance().getTotalSendBytes();
        if (toReturn == 0 && mediaStatistics.sendsize != 0)
            return mediaStatistics.sendsize;
        mediaStatistics.sendsize = toReturn;
        return toReturn;
    }

    @Override
    public long getRxbytes() {
        return ExternalAudioModule.getInstance().getTotalRecvBytes()
                + ExternalVideoModule.getInstance().getTotalRecvBytes();
    }

    private long lastAudioBitrateCalcTimeMs = 0;
    private long lastVideoBitrateCalcTimeMs = 0;

    private long pre_audioTotalSendBytes = 0;
    private long pre_videoTotalSendBytes = 0;

    public int getVideoBitRate() {
        long sendBytes = ExternalVideoModule.getInstance().getTotalSendBytes();
        long b = 0;
        if (sendBytes > pre_videoTotalSendBytes && System.currentTimeMillis() > lastVideoBitrateCalcTimeMs) {
            long diff = (System.currentTimeMillis() - lastVideoBitrateCalcTimeMs);
            if (diff != 0) {
                b = (sendBytes - pre_videoTotalSendBytes) * 8 / diff;
            }
            pre_videoTotalSendBytes = sendBytes;
            lastVideoBitrateCalcTimeMs = System.currentTimeMillis();
        }
        return (int) b;
    }

    public int getAudioBitRate() {
        long sendBytes = ExternalAudioModule.getInstance().getTotalSendBytes();

        long b = 0;
        if (sendBytes > this.pre_audioTotalSendBytes && System.currentTimeMillis() > lastAudioBitrateCalcTimeMs) {
            long diff = (System.currentTimeMillis() - lastAudioBitrateCalcTimeMs);
            if (diff != 0) {
                b = (sendBytes - this.pre_audioTotalSendBytes) * 8 / diff;
            }
            this.pre_audioTotalSendBytes = sendBytes;
            lastAudioBitrateCalcTimeMs = System.currentTimeMillis();
        }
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
        return mediaStatistics.vCaptureCount;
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

    public int getVideoWidth() {
        if (!isAudioOnly && !mIsAgnoreSET)
            return mrCoreParameters.encodeWidth;
        return 0;
    }

    public int getVideoHight() {
        if (!isAudioOnly && !mIsAgnoreSET)
            return mrCoreParameters.encodeHeight;
        return 0;
    }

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


    public void setBusinessType(int type) {
        mediaStatistics.businessType = type;
    }

    public void setRoomType(int RoomType) {
        mRoomType = RoomType;
    }

    public void setAvFlag(int AvFlag) {
        mediaStatistics.avFlag = AvFlag;
    }

    public int getAvFlag() {
        return (int) mediaStatistics.avFlag;
    }

    public int getRoomType() {
        return mRoomType;
    }

    public int getReceiveSize() {
        int sum = 0;
        sum = (int) (ExternalAudioModule.getInstance().getTotalRecvBytes() + ExternalVideoModule.getInstance()
                .getTotalRecvBytes());
        return sum;
    }

    public int getVReceiveSize() {
        int videoSize = (int) ExternalVideoModule.getInstance().getTotalRecvBytes();
        return videoSize;
    }

    public int getAReceiveSize() {
        int audioSize = (int) ExternalAudioModule.getInstance().getTotalRecvBytes();
        return audioSize;
    }

    private void updateAvData() {
        long vRecv = 0;
        long aRecv = 0;
        boolean hasMembers = false;
        boolean jitterbuffer = true;
        //音频
        android.util.LongSparseArray<ExternalAudioModule.AudioStatistics> audioStatisticsList = ExternalAudioModule.getInstance().getAudioStatistics();
        if (audioStatisticsList != null && audioStatisticsList.size() > 0) {
            for (int i = 0; i < audioStatisticsList.size(); i++) {
                long userId = audioStatisticsList.keyAt(i);
                if (userId >= 0) {
                    hasMembers = true;
                    MemberStatistics av = (MemberStatistics) memberStatisticsMap.get(userId);
                    ExternalAudioModule.AudioStatistics audio = audioStatisticsList.valueAt(i);
                    if (audio != null && av != null) {
                        av.audioDelay = audio.bufferDuration;
                        av.audioLost = enableAudioUseRtpRtcp ? (int) (100 * audio.fractionLost / 256.0f) : 0;
                        av.audioPlayLag = enableAudioUseRtpRtcp ? audio.cartonCount : 0;
                        av.aReceiveSize = audio.recvLength;
                        aRecv += audio.recvLength;
                        if (av.audioPlayLag == 0) {
                            jitterbuffer = false;
                        }
                    }
                }
            }
        }
        //视频
        android.util.LongSparseArray<ExternalVideoModule.VideoStatistics> videoStatisticsList = ExternalVideoModule.getInstance().getVideoStatistics();
        if (videoStatisticsList != null && videoStatisticsList.size() > 0) {
            for (int i = 0; i < videoStatisticsList.size(); i++) {
                long userId = videoStatisticsList.keyAt(i);
                if (userId >= 0) {
                    MemberStatistics av = (MemberStatistics) memberStatisticsMap.get(userId);
                    ExternalVideoModule.VideoStatistics video = videoStatisticsList.valueAt(i);
                    if (video != null && av != null) {
                        av.videoDelay = video.bufferDuration;
                        av.videoLost = enableVideoUseRtpRtcp ? (int) (100 * video.fractionLost / 255.0f) : 0;
                        av.video_delayEx = video.delayMS;
                        av.vReceiveSize = video.recvSize;
                        av.videoFramerate = video.recvFramerate;
                        vRecv += video.recvSize;
                    }
                }
            }
        }
        if (hasMembers && jitterbuffer) {
            mediaStatistics.audioPlayLag++;
        }
        mediaStatistics.aReceiveSize = aRecv;
        mediaStatistics.vReceiveSize = vRecv;
        mediaStatistics.receiveSize = aRecv + vRecv;
    }

    private String getAudioVideoStatics() {
        updateAvData();

        int i = 0;
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (!isV3LogEnabled) {
            int dualstream_width = 0;
            int dualstream_height = 0;
            int dualstream_bitrate = 0;
            if (mEnableExternStreamMode) {
                dualstream_width = mrCoreParameters.ExternEncodeWidth;
                dualstream_height = mrCoreParameters.ExternEncodeHeight;
                dualstream_bitrate = mrCoreParameters.externvideoBitrate;
            }
            sb.append("(");/*FirstSegment*/
            sb.append(EnterConfApi.getInstance().getVersion() + ",");/*SDK Version*/
            sb.append(dualstream_width + ",");/*Extern width*/
            sb.append(dualstream_height + ",");/*Extern height*/
            sb.append(dualstream_bitrate);/*Extern Bitrate*/
            sb.append("),");
        }
        Iterator iter = memberStatisticsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            MemberStatistics av = (MemberStatistics) entry.getValue();
            av.receiveSize = av.aReceiveSize + av.vReceiveSize;
            if (i != 0) {
                sb.append(",");
            }
            sb.append(av.getInfo());
            i++;
        }
        if (i == 0) {
            sb.append("(0)");
        }
        sb.append("]");
        DebugLog.d("conf_stats", "getAudioVideoStatics " + sb.toString());
        return sb.toString();
    }


    @Override
    public String getIsHost() {
        if (mParameters != null) {
            return mParameters.isHost ? "M" : "S";
        }

        return "M";
    }

    public int setMomoParms(int cmd, String value) {
        switch (cmd) {
            default:
                break;
        }
        return 0;
    }

    public void changeEncParam(int bitrate, int fps) {
        if (mrCoreParameters.useFakeCodec) {
            return;
        }
        if (!MediaConfigsForIJK.getInstance().isEnableWeilaVBR())
            return;

        if (mOldBitrateParms == bitrate)
            return;

        int levelChange = -1;
        mOldBitrateParms = mrCoreParameters.videoBitrate;
        DebugLog.d("DYNAMIC_SCALING", "from " + mOldBitrateParms + " to " + bitrate + " / " + fps);

        if (mOldBitrateParms > bitrate) {
            levelChange = 1;
            mPostEvent.postEventFromNative(8197, 1, 0, this);
        } else {
            levelChange = 0;
            mPostEvent.postEventFromNative(8197, 0, 0, this);
        }
        mrCoreParameters.videoBitrate = bitrate;
        mrCoreParameters.mCodecRate = fps;

        mPusher.changeMomoPushSizeEx(mrCoreParameters);

        logPushLevelChange(levelChange);
    }


    public void requestDualIFrame() {

    }

    public void requestIFrame() {

    }

    private MRtcVideoLossUpdataHandle mRtcLVideoLossUpdataHandle;
    private MRtcAudioHandler mRtcAudioHandler;
    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;

    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;

    private MRtcStatsUpdataHandle mRtcStatsUpdataHandle;
    private MRtcStats mMRtcStats = new MRtcStats();
    private MRtcStats mPreRtcStats = new MRtcStats();

    private MRtcAudioStatsUpdataHander mRtcAudioStatsUpdataHandle;
    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;
    private MRtcSurroundMusicHander mRtcSurroundMusicHander = null;

    public void addMRtcSurroundMusicHander(MRtcSurroundMusicHander flag) {
        mRtcSurroundMusicHander = flag;
    }

    public void addMRtcConnectHandler(MRtcConnectHandler flag) {
        mMRtcConnectHandler = flag;
    }


    public void addMRtcChannelHandler(MRtcChannelHandler flag) {
        mRtcChannelHandler = flag;
    }

    public void addMRtcTokenWillExpireHander(MRtcTokenWillExpireHander flag) {
        mRtcTokenWillExpireHander = flag;
    }

    public void addMRtcVideoLossHandler(MRtcVideoLossUpdataHandle flag) {
        mRtcLVideoLossUpdataHandle = flag;
    }

    public void addMRtcAudioHandler(MRtcAudioHandler flag) {
        mRtcAudioHandler = flag;
    }

    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx flag) {
        mRtcAudioHandlerEx = flag;
    }


    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle flag) {
        mRtcLRemoteStatsUpdataHandle = flag;
    }

    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle flag) {
        mRtcStatsUpdataHandle = flag;
    }

    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander flag) {
        mRtcAudioStatsUpdataHandle = flag;
    }

    public void addEventHandler(MRtcEventHandler flag) {
        mRtcHandler = flag;
    }


    /* supports for set AudioHighQuality*/
    public void setAudioHighQualityParameters(boolean state) {
        mHighAudioQuality = state;
        mAudioProfile = state ? 4 : 1;
        PipelineLog.getInstance().e("newAudio", "setAudioHighQualityParameters:mAudioProfile=" + mAudioProfile + ",HighQuality=" + state);
        mediaStatistics.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
        EnterConfApi.getInstance().setAudioQualityProfile(mAudioProfile);
    }


    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler handler) {
        mReceiveSeiHandler =  handler;
    }


    MRtcReceiveSeiHandler mReceiveSeiHandler = null;

    public void receiveH264Sei(byte dst[], long uid, String deviceId) {
        if(mReceiveSeiHandler!=null){
            mReceiveSeiHandler.OnReceiveH264Sei(dst,uid,deviceId);
        }
    }

    public void setAudioMixingPitch(int pitch) {
    }

    @Override
    public void setSei(String sei) {
        sei = getSei(sei);
        super.setSei(sei);
        if (mMergeSei == null) {
            String seiStr = getSei(seiPlayLoad);
            EnterConfApi.getInstance().setSei(seiStr, null);
            ExternalVideoModule.getInstance().insertH264SeiContent(seiStr.getBytes());
        } else {
            String seiStr = getSei(seiPlayLoad);
            EnterConfApi.getInstance().setSei(getSei(mMergeSei), seiStr);
            ExternalVideoModule.getInstance().insertH264SeiContent(seiStr.getBytes());
        }
    }

    @Override
    public void setMergeSei(String sei) {
        mMergeSei = sei;
    }

    @Override
    public void ignoreWriterSEI(boolean enable) {
        mIsAgnoreSET = enable;
    }

    public void ignoreMonitor(boolean enable) {
        mAgnoreMonitor = enable;
    }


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
        } else {
            synchronized (object) {
                if (mAudioIndicatorHT != null) {
                    mAudioIndicatorHT.removeMessages(100);
                }
            }
        }
    }

    public void onAnchorEnter(long sessionId, long userId, String devID, int error) {
        DebugLog.e(getClass().getName(), "######onAnchorEnter sessionId :" + sessionId + "userId : " + userId + "error:" + error);
        if (mAnchorStatusHanderhandler != null)
            mAnchorStatusHanderhandler.onAnchorEnter(sessionId, userId, devID, error);
    }

    public void onAnchorExit(long sessionId, long userId) {
        DebugLog.e(getClass().getName(), "######onAnchorExit sessionId :" + sessionId + "userId : " + userId);
        if (mAnchorStatusHanderhandler != null)
            mAnchorStatusHanderhandler.onAnchorExit(sessionId, userId);
    }


    public void onAnchorLinkResponse(long sessionId, long userId) {
        DebugLog.e(getClass().getName(), "######onAnchorLinkResponse sessionId :" + sessionId + "userId : " + userId);
        if (mAnchorStatusHanderhandler != null)
            mAnchorStatusHanderhandler.onAnchorLinkResponse(sessionId, userId);

    }

    public void onAnchorUnlinkResponse(long sessionId, long userId, int error) {
        DebugLog.e(getClass().getName(), "######onAnchorUnlinkResponse sessionId :" + sessionId + "userId : " + userId);
        if (mAnchorStatusHanderhandler != null)
            mAnchorStatusHanderhandler.onAnchorUnlinkResponse(sessionId, userId);
    }


    public void onAnchorUnlinkResponse(long sessionId, long userId) {
        DebugLog.e(getClass().getName(), "######onAnchorUnlinkResponse sessionId :" + sessionId + "userId : " + userId);
        if (mAnchorStatusHanderhandler != null)
            mAnchorStatusHanderhandler.onAnchorUnlinkResponse(sessionId, userId);
    }


    public void onApplySpeakPermission(long uid) {
        EnterConfApi.getInstance().grantSpeakPermission(uid);
    }

    public void onGrantPermissionCallback(long uid, int type, int status) {
        PipelineLog.getInstance().e(getClass().getName(), "######onGrantPermissionCallback " + uid + " " + status);
    }


    public void onConfChairmanChanged(long sessionId, long uid) {

    }

    public void onUserRoleChanged(long userId, int newRole) {
        if(newRole == 3){
            EnterConfApi.getInstance().applySpeakPermission(false);
        }else{
            EnterConfApi.getInstance().applySpeakPermission(true);
        }

        if (mMRtcClientRoleChangedHandler != null) {
            mMRtcClientRoleChangedHandler.onClientRoleChanged(mOldClientRole, newRole);
        }
    }

    public void setChannelkey(String channelKey) {
        mSecID = channelKey;
    }

    public void setEncryptionSecret(String secret) {
    }

    public void setEncryptionMode(String encrption) {
    }

    public void onRequestChannelKey() {
        if (mRtcChannelHandler != null) {
            mRtcChannelHandler.onRequestChannelKey();
        }
    }

    public void onTokenPrivilegeWillExpire(String token) {
        if (mRtcTokenWillExpireHander != null) {
            mRtcTokenWillExpireHander.onTokenPrivilegeWillExpire(token);
        }
    }

    public void onMediaSending() {
    }

    public void onRenewChannelKeyResult(int state) {
        if (state < 0) {
            int mError = 110;
            mPostEvent.postEventFromNativeMomoCodec(8448, (int) mError, 0, this);
            onPusherError(8448, (int) mError);
            mediaStatistics.errcode = mError;
        }
    }

    public void updateChannelkey(String channelKey) {
        mChannelKey = channelKey;
        EnterConfApi.getInstance().renewChannelKey(mChannelKey);
    }


    public void onUpdateRtmpStatus(long uid, String url, boolean push) {

    }

    public void onEnterRoom(int errNo, int useRole) {
        PipelineLog.getInstance().e(LOG_TAG, getClass().getSimpleName() + "onEnterRoom :errNo:" + errNo);
        MyAudioApi.getInstance(getContext()).enableEarsBack(false);
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            if (mEnableAudio) {
                EnterConfApi.getInstance().applySpeakPermission(true);
            }
        } else {
            EnterConfApi.getInstance().applySpeakPermission(false);
            EnterConfApi.getInstance().muteLocalVideo(true);
        }
        if (errNo == 0) {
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
            mediaStatistics.onEnterRoomSucced = true;
            if (mParameters.isRunSimulators && mIsAttachedMode) {
                enableVideo(false);
            }
            state = MomoCodec.MomoCodecState.START;
            mediaStatistics.joinDuration = System.currentTimeMillis() - mediaStatistics.innerStartTime;
            logPushStart();
            logHasHeadSet();
            mPostEvent.postEventFromNativeMomoCodec(8192, 0, 0, this);
            mPostEvent.postEventFromNative(12306, 0, 0, this);
            if (isAudioOnly && mRoomMode != 0) {
                notifyPublished();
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
            if (isStop) {
                PipelineLog.getInstance().e(LOG_TAG,
                        getClass().getSimpleName() + "not onEnterRoom but stopRecorder:errNo:" + errNo);
                return;
            }
            mediaStatistics.errcode = errNo;
            if (errNo != 1 && errNo != 2 && errNo != 102) {
                PipelineLog.getInstance().e(LOG_TAG, getClass().getSimpleName() + "WEILA_ERROR_SYSTEM" + errNo);
                mPostEvent.postEventFromNativeMomoCodec(8448, errNo, 0, this);
                onPusherError(8448, errNo);
            } else {
                PipelineLog.getInstance().e(LOG_TAG, getClass().getSimpleName() + "WEILA_ERROR_NETWORK" + errNo);
                mPostEvent.postEventFromNativeMomoCodec(8449, errNo, 0, this);
                onPusherError(8449, errNo);
            }
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRtcHandler != null) {
                        mRtcHandler.onError(errNo);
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

    private void stopMix() {
        if (isMixed) {
            MyAudioApi.getInstance(getContext()).stopPlayMix();
            if (!mMixingKTV) {
                MyAudioApi.getInstance(getContext()).stopRecordMix();
            }
            isMixed = false;
        }
    }

    private void startMix() {
        if (!isMixed && mEnablePcmCallback) {
            MyAudioApi.getInstance(getContext()).startPlayMix(2048, mSampleRate);
            MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate);
            isMixed = true;
        }
    }

    public int getEncodeDataSize() {
        return mSendTotalByte;
    }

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

    public void onExitRoom() {
    }

    private void notifyUI() {
        state = MomoCodec.MomoCodecState.STOP;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().d(LOG_TAG, "----onExitRoom-onUserOffline: userid=" + getUserID());
                    mRtcHandler.onUserOffline(getUserID(), 0);
                }
            }
        });
        logPushStop();
        mPostEvent.postEventFromNativeMomoCodecDelay(8193, 0, 0, this, 500L);
        PipelineLog.getInstance().d(LOG_TAG, getClass().getSimpleName() + " onExitRoom ");
        clearPlayer();
    }

    private synchronized void clearPlayer() {
        if (mPlayerMap != null) {
            Iterator entries = mPlayerMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                Long key = (Long) entry.getKey();
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(key);
                play.release();
            }
            mPlayerMap.clear();
        }
        if (mViewMap != null) {
            mViewMap.clear();
        }
    }

    public void sendConferenceDate(String json) {
        EnterConfApi.getInstance().sendCustomizedAudioMsg(json);
    }

    public String parseDeviceID(String userid, String devid) {
        String defaultid = userid;
        try {
            Document document = DocumentHelper.parseText(devid);
            Element root = document.getRootElement();
            defaultid = root.attributeValue("defaultid");
        } catch (DocumentException e) {
            e.printStackTrace();
            defaultid = userid;
        }
        return defaultid;
    }

    public synchronized void onMemberEnter(long sessionId, long userid, String deviceInfo, int userRole,
                                           int speakStatus) {
        if (sessionId == 0) {
            return;
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    mRtcHandler.onJoinChannelSuccess(Long.toString(sessionId), userid, 0);
                }
            }
        });
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        try {
            if (isHeadsetOn(getContext())) {
                PipelineLog.getInstance().d(LOG_TAG, "onMemberEnter:##### setSpeakerphoneOn(false)");
                if (am != null) {
                    am.setSpeakerphoneOn(false);
                }
            } else {
                PipelineLog.getInstance().d(LOG_TAG, "onMemberEnter:##### setSpeakerphoneOn(true)");
                if (am != null) {
                    am.setSpeakerphoneOn(true);
                }
            }
        } catch (Exception e) {

        }
        DebugLog.e(LOG_TAG, "onMemberEnter: call onVideoChannelAdded()" + userid + " " + mParameters.mUid);
        DebugLog.e(LOG_TAG, "onMemberEnter: call onVideoChannelAdded()" + isAudioOnly + " " + mIsAgnoreSET);
        String defaultDevId = parseDeviceID(userid + "", deviceInfo);
        if (!isAudioOnly && !mIsAgnoreSET) {
            EnterConfApi.getInstance().openDeviceVideo(userid, defaultDevId);
        }
        MemberInfomations mm = new MemberInfomations(userid, userRole);
        mm.setAudioOnly(isAudioOnly || mIsAgnoreSET);
        memberInfoMap.put(userid, mm);
        memberStatisticsMap.put(userid, new MemberStatistics(userid, 257L));
        DebugLog.d("conf_member", "onMemberEnter userid " + userid + " /deviceInfo " + defaultDevId + " /userRole " + userRole);
        if (!isAudioOnly && !mIsAgnoreSET) {
            if (mParameters.isHost) {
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
                IjkConfMediaPlayer play = new IjkConfMediaPlayer(getContext());
                if (mPlayerMap.size() > 3) {
                    play.setMediaCodecEnabled(false);
                } else {
                    play.setMediaCodecEnabled(false);
                }
                mPlayerMap.put(userid, play);
            }
            mStartPlay = true;
            return;
        }
        // audio only: treat the member as already rendered
        mm.setFirstVideoData(true);
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            mediaLogsReporters.confRenderStart(mm.getUserRole(), userid);
        }
        mPostEvent.postEventFromNative(8198, (int) userid, 0, this);
        mUIHandler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                SurfaceView surfaceV = new SurfaceView(getContext());
                if (mVideoChannellistener != null) {
                    PipelineLog.getInstance().e(LOG_TAG,
                            getClass().getSimpleName() + "----onVideoChannelAdded Audio: userID=" + userid);
                    mVideoChannellistener.onVideoChannelAdded((int) userid, surfaceV, 176, 176);
                }
            }
        });
    }

    public synchronized void onMemberExit(long sessionId, long userid, int reason) {
        DebugLog.d(LOG_TAG, "onMemberExit ");
        PipelineLog.getInstance().d(LOG_TAG,
                "onMemberExit :userid" + userid + ";sessionId" + sessionId + ";reason:" + reason);
        synchronized (objectUserValumeMap) {
            if (mUserValumeMap != null) {
                mUserValumeMap.remove(userid);
            }
        }
        if (mSpsPPSMap != null && mSpsPPSMap.containsKey(userid)) {
            mSpsPPSMap.remove(userid);
        }
        String DevID = userid + "";
        EnterConfApi.VideoPosRation vp = new EnterConfApi.VideoPosRation();
        vp.x = 0;
        vp.y = 0;
        vp.w = 0.0001f;
        vp.h = 0.0001f;
        EnterConfApi.getInstance().mixAndSetSubVideoPos(userid, userid + "", false, vp);
        if (mDeviceInfoMap != null && mDeviceInfoMap.containsKey(userid + "")) {
            DevID = (String) mDeviceInfoMap.get(userid + "");
        }
        EnterConfApi.getInstance().closeDeviceVideo(userid, DevID);
        if (mPlayerMap != null && mPlayerMap.containsKey(userid)) {
            IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userid);
            mPlayerMap.remove(userid);
            play.release();
        }
        if (mDeviceInfoMap != null && mDeviceInfoMap.containsKey(userid + "")) {
            mDeviceInfoMap.remove(userid + "");
        }
        if (memberStatisticsMap != null && memberStatisticsMap.containsKey(userid)) {
            memberStatisticsMap.remove(userid);
        }
        if (memberInfoMap != null && memberInfoMap.containsKey(userid)) {
            DebugLog.d("conf_member", "onMemberExit userid " + userid + " reason " + reason);
            MemberInfomations mm = (MemberInfomations) memberInfoMap.get(userid);
            if (mm != null) {
                mm.setErrorCode(reason);
                if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                    int role = mm.getUserRole();
                    mediaLogsReporters.confRenderStop(role, userid, reason);
                }
            }
            mPostEvent.postEventFromNative(8199, (int) userid, 0, this);
        }
        if (mViewMap != null && (mViewMap.containsKey(userid) || userid == mParameters.mUid)) {
            if (userid != mParameters.mUid) {
                mViewMap.remove(userid);
            }
            if (mIsAttachedMode) {
                if (mVideoChannelListenerEx != null) {
                    PipelineLog.getInstance().e(LOG_TAG,
                            getClass().getSimpleName() + "----onVideoChannelRemoveExt userID=" + userid);
                    mVideoChannelListenerEx.onVideoChannelRemove(userid, reason);
                }
            } else {
                if (mVideoTextureListener != null) {
                    mVideoTextureListener.onVideoChannelRemove(userid, reason);
                }
            }
        }
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().d(LOG_TAG, "----onMemberExit-onUserOffline: userid=" + userid);
                    mRtcHandler.onUserOffline(userid, reason);
                }
            }
        });
        if (mVideoChannellistener != null && (!mIsAttachedMode || isAudioOnly || mIsAgnoreSET)) {
            PipelineLog.getInstance().e(LOG_TAG,
                    getClass().getSimpleName() + "----onVideoChannelRemove userID=" + userid);
            mVideoChannellistener.onVideoChannelRemove(userid, reason);
        }
    }

    public void stopCodec() {
        PipelineLog.getInstance().e(LOG_TAG, "stopCodec=======>");
        super.stopRecord();
    }

    public void stopConf() {
        MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(1);
        mediaStatistics.sendsize = ExternalAudioModule.getInstance().getTotalSendBytes()
                + ExternalVideoModule.getInstance().getTotalSendBytes();

        stopMix();

        MyAudioApi.getInstance(getContext()).enableEarsBack(false);
        MyAudioApi.getInstance(getContext()).removeAudioSender(null);

        stopSurroundMusic();

        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048,
                    mParameters.audioRecoderSampleRate, mParameters.audioRecoderChannelConfig, "NULL");
        }
        if (mMixAudioWrap != null) {
            mMixAudioWrap.setOnSurroundMusicStatusListener(null);
            //移除有线耳机监听对象
            mMixAudioWrap.setOnWiredHeadsetStatusListener(null);
            mMixAudioWrap.setOnFrameAvailabelCallback(null);
            mMixAudioWrap = null;
        }
        adjustPlaybackSignalVolume(100);
        EnterConfApi.getInstance().setForceChangeAudioRouter(false, false);
        EnterConfApi.getInstance().exitRoom();

        EnterConfApi.getInstance().setEnterConfApiCallback(null);

        notifyUI();
        EnterConfApi.getInstance().teardown();

        MemAndCpuStatistics.getInstance().stop();

        if (mAudioProcess != null) {
            mAudioProcess.clearSurroundFrames();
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
            DebugLog.d("conf_member", "stopConf memberInfoMap " + memberInfoMap.size());
            memberInfoMap.clear();
        }
        if (memberStatisticsMap != null && !memberStatisticsMap.isEmpty()) {
            memberStatisticsMap.clear();
        }
    }

    @Override
    public void stopRecord() {
        PipelineLog.getInstance().e(LOG_TAG, "stopRecord=======>");
        stopCodec();
        stopConf();
    }

    public void onVideoaDualStreamEnabled(boolean enabled, long userId) {
    }


    public void onReconnectTimeout() {
        DebugLog.e(LOG_TAG, "onReconnectTimeout");
        onDisconnected_ex();
        if (mMRtcConnectHandler != null) {
            mMRtcConnectHandler.onReconnectTimeout();
        }
    }

    public void addMRtcMRtcClientRoleChangedHandler(MRtcClientRoleChangedHandler mHandler) {
        mMRtcClientRoleChangedHandler = mHandler;
    }

    public boolean startCapture() {
        DebugLog.d(LOG_TAG, "startCapture ");
        return true;
    }

    public boolean startDualCapture() {
        DebugLog.e(LOG_TAG, "stopCapture");
        return true;
    }

    public boolean stopCapture() {
        DebugLog.d(LOG_TAG, "stopCapture ");
        return true;
    }

    public boolean stopDualCapture() {
        DebugLog.e(LOG_TAG, "stopCapture");
        return true;
    }

    public synchronized void receiveVideoData(byte[] dst, String devID, long pts, int width, int height,
                                              ExternalVideoModuleCallback.VideoFrameType type) {
        DebugLog.e(LOG_TAG, "receiveVideoData: id" + dst + ";ID:" + devID + ";pts:" + pts + ";mStartPlay:" + mStartPlay + ";width:" + width + ";height:" + height + ";mPlayerMap" + mPlayerMap + ";mIsAttachedMode=" + mIsAttachedMode);
        mDecoderTextureNub++;
        long userID;
        String[] User = devID.split(":");
        String UserItem = "";
        if (User.length == 0) {
            UserItem = devID;
        } else {
            UserItem = User[0];
        }
        if (!mDeviceInfoMap.containsKey(UserItem)) {
            PipelineLog.getInstance().d(LOG_TAG, "receiveVideoData: no find devID=" + devID);
            return;
        }
        userID = Long.parseLong(UserItem);
        MemberInfomations mm = (MemberInfomations) memberInfoMap.get(userID);

        if (mm != null && !mm.isAlreadyGetFirstVideoData() &&
                type == ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I) {
            DebugLog.d("conf_member", "get first idr");
            mm.setFirstVideoData(true);
            if (mClientRole == CLIENT_ROLE_BROADCASTER) {
                mediaLogsReporters.confRenderStart(mm.getUserRole(), userID);
            }
            mPostEvent.postEventFromNative(8198, (int) userID, 0, this);
        }

        if (!isAudioOnly && mStartPlay && mPlayerMap != null) {
            if (type == ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_SPS_PPS) {
                byte[] spspps = new byte[dst.length];
                if (spspps != null) {
                    System.arraycopy(dst, 0, spspps, 0, dst.length);
                    PipelineLog.getInstance().d(LOG_TAG, "@@@@receiveVideoData5: new add sps:" + userID + "; length=" + dst.length + "; spspps=" + spspps);
                }
                if (mSpsPPSMap.containsKey(userID)) {
                    if (spspps != null) {
                        mSpsPPSMap.remove(userID);
                        mSpsPPSMap.put(userID, spspps);
                    }
                    return;
                }
                mSpsPPSMap.put(userID, spspps);
            }

            synchronized (object) {
                if (mMonitorHandler != null) {
                    // report an error if no remote video arrives for 35 seconds
                    mMonitorHandler.removeCallbacksAndMessages(null);
                    mMonitorHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!isAudioOnly && mEnableVideo && !mAgnoreMonitor && !mPlayerMap.isEmpty()) {
                                if (mPostEvent != null) {
                                    mPostEvent.postEventFromNativeMomoCodec(8449, 202, 0,
                                            WeilaPushFilter.this);
                                }
                                onPusherError(8449, 202);
                                mediaStatistics.errcode = 202;
                                PipelineLog.getInstance().e(LOG_TAG, "----receiveVideoData-onUserOffline: userID=" + userID);
                                if (!mRoom24hMode) {
                                    EnterConfApi.getInstance().exitRoom(true, 202);
                                    onMemberExit(mParameters.mWeilaSessionId, userID, 202);
                                }
                            }

                        }
                    }, 35000);
                }
            }

            if (!mViewMap.containsKey(userID)) {
                mViewMap.put(userID, userID);
                if (mIsAttachedMode) {
                    mUIHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            IjkConfMediaPlayer play = null;
                            play = (IjkConfMediaPlayer) mPlayerMap.get(userID);
                            if (play == null)
                                return;

                            TextureInput TextureInput = new TextureInput(userID, width, height, play);
                            play.start();

                            if (mVideoChannelListenerEx != null && !isAudioOnly && !mIsAgnoreSET) {
                                PipelineLog.getInstance().e(LOG_TAG,
                                        getClass().getSimpleName() + "----onVideoChannelAddedExt: userID=" + userID);
                                mVideoChannelListenerEx.onVideoChannelAdded(userID, TextureInput, width, height);
                            }

                        }
                    });
                } else {
                    mUIHandler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            IjkConfMediaPlayer play = null;
                            play = (IjkConfMediaPlayer) mPlayerMap.get(userID);
                            if (play != null && mVideoTextureListener != null) {
                                IjkConfMediaPlayer finalPlay = play;
                                mVideoTextureListener.onVideoChannelAdded(userID, new VideoTextureListener.SurfaceTextureReadyListener() {
                                    @Override
                                    public void onTextureReady(SurfaceTexture texture) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                            texture.setDefaultBufferSize(width, height);
                                        }
                                        Surface surface = new Surface(texture);

                                        finalPlay.setSurfaceH(surface);
                                    }
                                }, width, height);
                            } else {
                                SurfaceView surfaceV = new SurfaceView(getContext());
                                surfaceV.getHolder().addCallback(new SurfaceHolder.Callback() {
                                    @Override
                                    public void surfaceCreated(SurfaceHolder holder) {
                                        PipelineLog.getInstance().e(LOG_TAG, "surfaceCreated" + userID);
                                        if (mPlayerMap == null)
                                            return;
                                        IjkConfMediaPlayer play = null;
                                        play = (IjkConfMediaPlayer) mPlayerMap.get(userID);
                                        if (play != null) {
                                            play.setDisplay(holder.getSurface());
                                            play.start();
                                        }

                                    }

                                    @Override
                                    public void surfaceChanged(SurfaceHolder holder, int format, int surfaceWidth, int surfaceHeight) {
                                        PipelineLog.getInstance().e(LOG_TAG, "surfaceChanged" + userID);
                                        if (mPlayerMap == null)
                                            return;
                                        IjkConfMediaPlayer play = null;
                                        play = (IjkConfMediaPlayer) mPlayerMap.get(userID);
                                        if (play != null) {
                                            play.updateScreenRec(width, height);
                                            play.setDisplay(holder.getSurface());
                                            play.start();
                                        }

                                    }

                                    @Override
                                    public void surfaceDestroyed(SurfaceHolder holder) {
                                        PipelineLog.getInstance().e(LOG_TAG, "surfaceDestroyed" + userID);
                                    }
                                });

                                if (mVideoChannellistener != null && (!mIsAttachedMode || mIsStreamReplace)) {
                                    PipelineLog.getInstance().e(LOG_TAG,
                                            getClass().getSimpleName() + "----onVideoChannelAdded: userID=" + userID);
                                    mVideoChannellistener.onVideoChannelAdded((int) userID, surfaceV, width, height);
                                    if (mIsStreamReplace) {
                                        PipelineLog.getInstance().e(LOG_TAG, "流替换模式下 报告：有连麦成员加入");
                                    }
                                }
                            }

                        }
                    });
                }

            } else {
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userID);
                if (play != null) {
                    play.updateScreenRec(width, height);
                }
            }

            IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(userID);
            mReceiveTotalByte += dst.length;
            MemberStatistics av = (MemberStatistics) memberStatisticsMap.get(userID);//更新视频高宽
            if (av != null) {
                av.videoWidth = width;
                av.videoHeight = height;
            }

            int ntype = 0;
            if (type == ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I) {
                ntype = 2;
            } else if (type == ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_P) {
                ntype = 3;
            } else if (type == ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_SPS_PPS) {
                ntype = 1;
            } else {
                ntype = 0;
            }

            if (play != null) {
                play.checkIFrame(ntype == 2);
                if (ntype == 1) {
                    /*sps+pps*/
                    play._writeVideoExtradata(ByteBuffer.wrap(dst), dst.length, width, height);
                    play.prepareAsync();
                } else if (ntype == 2) {
                    // prepend the cached sps/pps to the IDR frame
                    int len = dst.length;
                    byte[] spspps = (byte[]) mSpsPPSMap.get(userID);
                    if (spspps != null) {
                        len = len + spspps.length;
                    }
                    try {
                        ByteBuffer IDRData = ByteBuffer.allocate(len);
                        if (spspps != null) {
                            IDRData.put(spspps);
                        }
                        IDRData.put(dst);
                        play.writeVideoPacket(pts, IDRData, len, ntype);
                    } catch (Exception e) {
                    }


                } else {
                    play.writeVideoPacket(pts, ByteBuffer.wrap(dst), dst.length, ntype);
                }
            }
        }

    }


    public void addVideoSender(VideoSender sender) {
        DebugLog.d(LOG_TAG, "addVideoSender ");
    }

    public void removeVideoSender(VideoSender sender) {
        DebugLog.d(LOG_TAG, "removeVideoSender ");
    }

    public void enablePcmDataCallBack(boolean enable) {
        if (mIsStreamReplace) {
            mEnablePcmCallback = true;
            startMix();
            return;
        }
        mEnablePcmCallback = enable;
        if (!mEnablePcmCallback) {
            stopMix();
            PipelineLog.getInstance().e(LOG_TAG, "stopMix() enablePcmDataCallBack: " + enable);
        } else {
            startMix();
            PipelineLog.getInstance().e(LOG_TAG, "startMix() enablePcmDataCallBack: " + enable);
        }
    }

    private int mAudioFrameIndex = 0;
    private long logTick = System.currentTimeMillis();

    public synchronized void onRecordPCMData(byte[] up, int dataOffset, int sizeInBytes, int samplingFreq,
                                             boolean isStereo) {
        PipelineLog.getInstance().v(LOG_TAG, getClass().getSimpleName() + "onRecordPCMData");
        SavedFrames mixdate = null;
        SavedFrames mixOutdate = null;
        pcmFrame++;
        byte[] data = new byte[sizeInBytes];
        if (!mMuteSingerAudio) {
            System.arraycopy(up, dataOffset, data, 0, sizeInBytes);
        }
        if (mRecordPcmDataCallback != null) {
            mRecordPcmDataCallback.onPcmDateCallback(getUserID(), data, 44100, false);
        }
        if (mMixAudioWrap != null) {
            mMixAudioWrap.setSlaveAudioLevel(mSlaveAudioLevel);
            mixdate = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(data, mSampleRate));
            if (mixdate != null && mixdate.frameByteBuffer != null) {
                mixdate.frameByteBuffer.get(up, dataOffset, sizeInBytes);
            }
        }
        if (mCallback != null) {
            if (mMixAudioWrap != null) {
                if (mAudioProcess != null) {
                    mAudioProcess.setMasterAudioLevel(1.0f);
                    mixOutdate = mAudioProcess.getSurroundData();
                }
                if (mixOutdate != null) {
                    ByteBuffer outBuffer = null;
                    if (mixdate != null) {
                        outBuffer = mAudioProcess.normalize_mix(mixdate.getFrameBytesData(),
                                mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                    } else {
                        outBuffer = mAudioProcess.normalize_mix(data, mixOutdate.getFrameBytesData(),
                                mixOutdate.getframeSize());
                    }
                    if (outBuffer != null) {
                        mixOutdate = new SavedFrames(outBuffer.array(), mixOutdate.getTimeStamp());
                    }
                }
            }
            if (mixOutdate != null) {
                byte[] loopData = MixAudioWrap.monoToStereo(mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                SavedFrames frames = new SavedFrames(loopData, mSampleRate);
                frames.setAudioWrapper(false);
                mCallback.onAudioFrameAvailable(frames);
                long dwTick = System.currentTimeMillis();
                if (dwTick - logTick >= 1000) {
                    PipelineLog.getInstance().e(LOG_TAG, "微辣音频数据 MixData 发送给回调应用 ");
                    logTick = dwTick;
                    PipelineLog.getInstance().e(getClass().getName(), "=======replace====== weila audio pcm send to IJK");
                }
            } else {
                byte[] loopData = MixAudioWrap.monoToStereo(data, data.length);
                SavedFrames frames = new SavedFrames(loopData, mSampleRate);
                frames.setAudioWrapper(false);
                mCallback.onAudioFrameAvailable(frames);
                long dwTick = System.currentTimeMillis();
                if (dwTick - logTick >= 1000) {
                    PipelineLog.getInstance().e(LOG_TAG, "微辣音频数据 not Mix 发送给回调应用 ");
                    logTick = dwTick;
                }
            }
        }
    }

    public void onPlaybackPCMData(byte[] down, int dataOffset, int sizeInBytes, int samplingFreq, boolean isStereo) {
        PipelineLog.getInstance().v(LOG_TAG, getClass().getSimpleName() + " onPlaybackPCMData");
        if (mAudioProcess != null && mCallback != null) {
            byte[] downData = new byte[sizeInBytes];
            System.arraycopy(down, dataOffset, downData, 0, sizeInBytes);
            if (mClientRole == CLIENT_ROLE_AUDIENCE) {
                byte[] loopData;
                if (mParameters.audioRecoderChannelConfig != 1) {
                    loopData = MixAudioWrap.monoToStereo(downData, sizeInBytes);
                } else {
                    loopData = downData;
                }
                mCallback.onAudioFrameAvailable(new SavedFrames(loopData, System.currentTimeMillis()));
            } else {
                mAudioProcess.putSurroundData(new SavedFrames(downData, System.currentTimeMillis()));
            }
        }
    }

    public void startSurroundMusic(String surround) {
        PipelineLog.getInstance().e(LOG_TAG, "startSurroundMusic");
        if (mIsStartMusic) {
            return;
        }
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(null);
        MyAudioApi.getInstance(getContext()).setAudioFileMixCallback(this);
        MyAudioApi.getInstance(getContext()).startAudioFileMixing(surround, false, 1);
        mIsStartMusic = true;
        setSurroundMusicStatus(null, 1, 0);
    }

    public void stopSurroundMusic() {
        PipelineLog.getInstance().e(LOG_TAG, "stopSurroundMusic:");
        MyAudioApi.getInstance(getContext()).stopAudioFileMixing();
        mIsStartMusic = false;
    }

    @Override
    public void addExtAudio(@NonNull ISurroundMusic wrap) {
        super.addExtAudio(wrap);
        if (!(wrap instanceof ExtAudioWrapper)) {
            throw new InvalidParameterException("ISurroundMusic must implement by ExtAudioWrapper");
        }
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

    private void unregisterListener() {
        PipelineLog.getInstance().d(LOG_TAG, "unregisterListener");
        if (telephony != null && mListener != null) {
            telephony.listen(mListener, PhoneStateListener.LISTEN_NONE);
            mListener = null;
            telephony = null;
            PipelineLog.getInstance().e(LOG_TAG, "unregisterListener: LISTEN_NONE success!!!");
        }
    }

    public synchronized void pauseRecording() {
        mStartCapture = false;
        mStartPlay = false;
        MyAudioApi.getInstance(getContext()).pauseAudio();
        unregisterListener();
        // leave the room if the pause lasts longer than 30 seconds
        mPauseMonitorR = new Runnable() {
            @Override
            public void run() {
                mediaStatistics.errcode = 201;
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
        mUIHandler.postDelayed(mPauseMonitorR, 30000);
    }

    public synchronized void resumeRecording() {
        mStartCapture = true;
        mStartPlay = true;
        if (mPlayerMap != null) {
            Iterator entries = mPlayerMap.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();
                Long key = (Long) entry.getKey();
                IjkConfMediaPlayer play = (IjkConfMediaPlayer) mPlayerMap.get(key);
                play.checkIFrameStart();
            }
        }
        MyAudioApi.getInstance(getContext()).resumeAudio();
        registerListener(getContext());
        if (mUIHandler != null) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }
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
    public synchronized void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback l) {
        mCallback = l;
    }

    @Override
    public boolean getIsStart() {
        return isStart;
    }

    public void onFpsInfoChange(MomoSurfaceRender render, int fps, int renderUse, int codecUse, int codecFps) {
        this.fps = codecFps;
        this.renderUse = renderUse;
        this.codecUse = codecUse;
    }


    private void setSurroundMusicStatus(Object obj, int what, int extra) {
        if (mMixAudioWrap != null) {
            ExtAudioWrapper extWrapper = (ExtAudioWrapper) mMixAudioWrap;
            AudioInput.OnSurroundMusicStatusListener l = extWrapper.getOnSurroundMusicStatusListener();
            if (l != null) {
                l.OnSurroundMusicStatus(obj, what, extra);
            }
        }
    }


    public void onRecvCustomizedVideoMsg(String msg) {
    }

    public void onRecvCustomizedMsg(long uid, String msg) {

    }

    public void onDisconnected_ex() {
        DebugLog.d(LOG_TAG, "onDisconnected ");
        state = MomoCodec.MomoCodecState.WAIT;
        mPostEvent.postEventFromNativeMomoCodec(8449, 10, 0, this);
        if (mRtcHandler != null) {
            mRtcHandler.onConnectionLost();
        }
        mediaStatistics.errcode = 10;
        onPusherError(8449, 10);
    }

    public void onKickedOut(long sessionID, long operUserId, long uid, int reason) {
        DebugLog.d(LOG_TAG, "onKickedOut ");
        if (memberInfoMap != null) {
            if (memberInfoMap.containsKey(uid)) {
                DebugLog.d("conf_member", "onKickedOut " + uid + " / reason " + reason);
                MemberInfomations mm = (MemberInfomations) memberInfoMap.get(uid);
                if (mm != null) {
                    mm.setErrorCode(reason);
                }
                mPostEvent.postEventFromNative(8199, (int) uid, 0, this);
            }
        }

        DebugLog.e(getClass().getSimpleName(),
                "sessionId:" + sessionID + "operUserId:" + operUserId + "userId:" + uid + "reason:" + reason);
        mPostEvent.postEventFromNativeMomoCodec(8448, reason, 0, this);
        mediaStatistics.errcode = reason;
        onPusherError(8448, (int) reason);
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mRtcHandler != null) {
                    PipelineLog.getInstance().e(LOG_TAG, "----onKickedOut-onUserOffline: userid=" + getUserID());
                    mRtcHandler.onUserOffline(getUserID(), reason);
                }
            }
        });

        if (mVideoChannellistener != null && !mIsAttachedMode) {
            PipelineLog.getInstance().e(LOG_TAG,
                    getClass().getSimpleName() + " onKickedOut----onVideoChannelRemove userID=" + uid);
            mVideoChannellistener.onVideoChannelRemove(uid, reason);
        }
        if (mViewMap != null) {
            if (mViewMap.containsKey(uid)) {
                mViewMap.remove(uid);
                if (mIsAttachedMode) {
                    if (mVideoChannelListenerEx != null) {
                        PipelineLog.getInstance().e(LOG_TAG,
                                getClass().getSimpleName() + " onKickedOut----onVideoChannelRemoveExt userID=" + uid);
                        mVideoChannelListenerEx.onVideoChannelRemove(uid, reason);
                    }

                } else {
                    if (mVideoTextureListener != null) {
                        mVideoTextureListener.onVideoChannelRemove(uid, reason);
                    }
                }
            }
        }
    }

    public void onDisconnected(String errNo, int uuid) {
        DebugLog.d(LOG_TAG, "onDisconnectedUUID:String " + errNo + ";uuid:" + uuid);
        if (mRtcHandler != null) {
            mRtcHandler.onConnectionLost();
        }
    }


    public void onAudioMuted(boolean muted, long uid) {
        MemberStatistics av = (MemberStatistics) memberStatisticsMap.get(uid);
        if (av != null) {
            av.onUserMuteAudio(muted);
        }

        if (mRtcHandler != null) {
            mRtcHandler.onUserMuteAudio((int) uid, muted);
        }
    }

    public void onVideoMuted(boolean muted, long uid) {
        MemberStatistics av = (MemberStatistics) memberStatisticsMap.get(uid);
        if (av != null) {
            av.onUserMuteVideo(muted);
        }

        if (mRtcHandler != null) {
            mRtcHandler.onUserMuteVideo((int) uid, muted);
        }
    }

    public void onRecvCustomizedAudioMsg(String msg) {
        if (mRtcChannelHandler != null) {
            mRtcChannelHandler.onStreamMessage(0, 0, msg.getBytes());
        }
    }

    public void onSetAudioCodecParams(int sample, int bitrate) {
        mAudioBitRate = bitrate;
        mAudioSample = sample;
    }

    @Override
    public void clearSei() {
        mMergeSei = null;
    }

    public void onSetSei(long uid, String SeiData) {
    }

    public void onReportRemoteAudioStats(ArrayList<EnterConfApiCallback.GSAudioStats> stats) {
        if (stats != null && stats.size() > 0 && mRtcAudioStatsUpdataHandle != null) {
            PipelineLog.getInstance().e(LOG_TAG, "onReportRemoteAudioStats: var1.size()=" + stats.size());
            for (int m = 0; m < stats.size(); m++) {
                mMRtcAudioStats.lossRate = stats.get(m).lossRate;
                mMRtcAudioStats.userId = stats.get(m).userId;
                mRtcAudioStatsUpdataHandle.onRtcStats(mMRtcAudioStats);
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


    public void setForceChangeAudioRouter(boolean overrideDefault, boolean usingVoip) {
        EnterConfApi.getInstance().setForceChangeAudioRouter(overrideDefault, usingVoip);

    }

    public void onSetSubVideoPosRation(long operUserId, long userId, String devId, double x, double y, double width,
                                       double height) {
    }

    public void adjustRemoteUserVolumeScale(long uid, float volScale) {
        EnterConfApi.getInstance().adjustRemoteUserVolumeScale(uid, volScale);
    }

    public int getCodecType() {
        return 2;
    }
    public void enableConfLog(boolean enable, String fileName) {
        mEnableLog = enable;
        mLogPath = fileName;
        PipelineLog.getInstance().e(LOG_TAG, "enableConfLog: " + mEnableLog + "," + mLogPath);
    }

    public void enableMulPusherInRoom(boolean enable) {
        EnterConfApi.getInstance().enableCrossRoom(enable);
    }

    private Object objectUserValumeMap = new Object();
    private String getSei(String sei) {
        String _sei = "";
        if (TextUtils.isEmpty(sei)) {
            return  _sei;
        }
        _sei = sei;
        try {
            JSONObject jsonObject = new JSONObject(sei);
            if (jsonObject.has("ts")) {
                jsonObject.remove("ts");
            }
            jsonObject.put("ts", getNetAnchorTime());
            if (jsonObject.has("conf") && mIsAgnoreSET) {
                jsonObject.remove("conf");
            }
            _sei = jsonObject.toString();
        } catch (JSONException e) {

        }
        DebugLog.e("Pipeline_sei", "getSei:" + _sei);
        return _sei;
    }


    private ConcurrentHashMap mUserValumeMap = new ConcurrentHashMap<Long, Integer>();

    public void onAudioLevelReport(long uid, int audioLevel, int audioLevelFullRange) {
        synchronized (objectUserValumeMap) {
            if (uid == mParameters.mMid) {
                int tmpAudioLeve = audioLevel;
                if (mMuteLocalAudio || mMuteSingerAudio) {//主动静音或暂停推送AudioFrames时上报
                    tmpAudioLeve = 0;
                }
                notifyVolumeIndication(tmpAudioLeve);
            } else {
                if (!mUserValumeMap.containsKey(uid)) {
                    mUserValumeMap.put(uid, audioLevel);
                } else {
                    mUserValumeMap.remove(uid);
                    mUserValumeMap.put(uid, audioLevel);
                }
            }
        }
    }

    private void notifyVolumeIndicationEx(int audioLevel, long uid) {
        if (mRtcAudioHandlerEx == null)
            return;
        AudioVolumeWeight[] info = new AudioVolumeWeight[1];
        AudioVolumeWeight item = new AudioVolumeWeight();
        item.uid = (int) uid;
        if (getMuteStatus()) {
            if (uid == mParameters.mUid) {
                item.volume = 0;
            } else {
                item.volume = audioLevel * 1.0f / 9;
            }
        } else {
            item.volume = audioLevel * 1.0f / 9;
        }

        info[0] = item;

        if (mRtcAudioHandlerEx != null) {
            mRtcAudioHandlerEx.onAudioVolumeIndication(info, 1);
        }

    }

    private void notifyVolumeIndication(int audioLevel) {
        int num = 1 + mUserValumeMap.size();
        if (mRtcAudioHandler == null)
            return;
        AudioVolumeWeight[] info = new AudioVolumeWeight[num];
        AudioVolumeWeight item = new AudioVolumeWeight();
        item.uid = (int) mParameters.mUid;
        if (getMuteStatus()) {
            item.volume = 0;
        } else {
            item.volume = audioLevel * 1.0f / 9;
        }

        info[0] = item;
        int i = 0;

        Iterator entries = mUserValumeMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            AudioVolumeWeight item1 = new AudioVolumeWeight();
            item1.uid = Integer.parseInt(entry.getKey().toString());
            item1.volume = Integer.parseInt(entry.getValue().toString()) * 1.0f / 9;
            info[1 + i] = item1;
            i++;
        }

        for (AudioVolumeWeight audioVolumeWeight : info) {
            PipelineLog.getInstance().e(LOG_TAG, "asdfgh:" + getMuteStatus() + "<>" + audioVolumeWeight.uid + "<>" + audioVolumeWeight.volume);
        }

        if (mRtcAudioHandler != null) {
            mRtcAudioHandler.onAudioVolumeIndication(info, 1);
        }
    }


    public void changeFps(int fps) {

    }

    public void changeBitrate(int bitrate) {

    }

    public int maxBitrate() {
        return maxBitrate;
    }

    public int maxFps() {
        return maxFps;
    }

    private int mVideoMixerBitratekbps = 750;

    private long preIDRTimeStampsMs = 0;
    private long durationOfGopMs = 0;


    private int mUserRole = 1;
    //-------------------StartMusic------------------------------
    private float mMasterAudioLevel = 1;
    private float mSlaveAudioLevel = 1;
//--------------------------------------------------------------

    public float getMasterAudioLevel() {
        return mMasterAudioLevel;
    }

    public void setMasterAudioLevel(float level) {/*localVolume*/
        if (level <= 0) {
            level = 0;
        }
        this.mMasterAudioLevel = level;
        mediaStatistics.masterAudioLevel = level;
        MyAudioApi.getInstance(getContext()).adjustAudioSoloVolumeScale(mMasterAudioLevel);
    }

    public float getSlaveAudioLevel() {
        return mSlaveAudioLevel;
    }

    public void setSlaveAudioLevel(float level) { /*localMusic Volume*/
        if (level <= 0) {
            level = 0;
        }
        this.mSlaveAudioLevel = level * 0.7f;
        MyAudioApi.getInstance(getContext()).adjustAudioFileVolumeScale(mSlaveAudioLevel);
    }


    private volatile boolean mIsStartMusic = false;
    public int mSampleRate = 44100;

    /**
     * Audio Parameters
     */
    private boolean mHighAudioQuality = false;


    public boolean getIsMusic() {
        return mIsStartMusic;
    }


    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;


    //----------------------------------------------------------
    private int mClientRole = CLIENT_ROLE_BROADCASTER;
    private int mOldClientRole = CLIENT_ROLE_BROADCASTER;
    private String mMergeSei = null;


    public MediaEncoderWrapper getEncoderWrapper() {
        return new MediaEncoderWrapperExt(mPostEvent);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void startRecord(final MRRecordParameters CoreParameters, final EGLContext eglContext) {
        if (mIsRunning)
            return;

        if (!(CoreParameters instanceof LinkMicParameters)) {
            throw new InvalidParameterException("Parameters error");
        }

        isV3LogEnabled = MediaConfigsForIJK.getInstance().isEnableV3LogReport();

        MemAndCpuStatistics.getInstance().start();
        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            mediaStatistics.publishType = "M".equals(getIsHost()) ? "confMaster" : "confSlaver";
        } else {
            mediaStatistics.publishType = "confAudience";
        }

        mediaStatistics.isSimulators = mrCoreParameters.isRunSimulators ? 1 : 0;
        mediaStatistics.pushUrl = mrCoreParameters.mRtmpPath;
        mediaStatistics.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
        mediaStatistics.sdkVersion = EnterConfApi.getInstance().getVersion();
        mediaStatistics.userid = mParameters.mUid;
        mediaStatistics.channelID = mParameters.mChannel;
        mediaStatistics.innerStartTime = System.currentTimeMillis();

        mParameters = (LinkMicParameters) CoreParameters;
        mrCoreParameters = CoreParameters;

        PipelineLog.getInstance().e(LOG_TAG, "WeilaPushFilter startRecord");
        PipelineLog.getInstance().e(LOG_TAG, "mid" + mParameters.mMid + "WeilaSessionId" + mParameters.mWeilaSessionId + "isHost" + mParameters.isHost + "rtmp" + mParameters.mRtmpPath + "videoWidth:" + mrCoreParameters.videoWidth + ",videoHeight:" + mrCoreParameters.videoHeight + ",visualWidth:" + mrCoreParameters.visualWidth + ",visualHeight:" + mrCoreParameters.visualHeight + ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight + ",videoBitrate:" + mrCoreParameters.videoBitrate + ",audioBitrate:" + mrCoreParameters.audioBitrate + ",videoFPS:" + mrCoreParameters.videoFPS + ",codecFPS:" + mrCoreParameters.mCodecRate + ",isHard:" + mrCoreParameters.mType);


        if (mClientRole == CLIENT_ROLE_BROADCASTER) {
            if (mParameters.isHost) {
                mUserRole = 1;
            } else {
                mUserRole = 2;
            }
        } else {
            mUserRole = 3;
        }

        Log.e(" weila startRecord", "weila_sdk_ver :" + EnterConfApi.getInstance().getVersion() + ","
                + MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset());
        encoderSize[0] = mParameters.encodeWidth;
        encoderSize[1] = mParameters.encodeHeight;

        EnterConfApi.getInstance().enableDualVideoStream(mEnableExternStreamMode);

        if (true == MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset()) {            //true则启用耳机模式，需在enterroom之前调用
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
                if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality() || MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset()) {
                    setAudioHighQualityParameters(true);
                }


                if (!EnterConfApi.getInstance().enterRoom(mSecID, mParameters.mMid, mParameters.mWeilaSessionId, mUserRole,
                        mParameters.mRtmpPath) && mPostEvent != null) {
                    mPostEvent.postEventFromNativeMomoCodec(8448, -1, 0,
                            WeilaPushFilter.this);
                    onPusherError(8448, -1);
                }
            }
        }, this.getClass().getName() + "live-media-EnterRoomThread").start();

        if (!mParameters.isRunSimulators || (mParameters.isRunSimulators && !isAudioOnly)) {
            super.startRecord(mrCoreParameters, eglContext);
        }

        maxFps = mrCoreParameters.mCodecRate;
        maxBitrate = mrCoreParameters.videoBitrate;
        logPushInit();
    }

    private void logPushInit() {
        mediaLogsReporters.mediaLogs("pushInit", "[" + mediaStatistics.pushUrl + "," + this.toString() + "]");
    }

    public boolean isCameraCodec() {
        return mIsAttachedMode;
    }


    public void setRole(int role) {
        mClientRole = role;
    }


    @Override
    public void startMuxing() {
        mIsRunning = true;
        if (mAudioProcess == null) {
            mAudioProcess = new AudioProcess();
        }
    }

    @Override
    public void stopMuxing() {
        mIsRunning = false;
    }

    @Override
    public boolean writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        ByteBuffer buf = byteBuf;
        if (bufferInfo.size != byteBuf.limit()) {
            byteBuf.position(0);
            ByteBuffer buff = ByteBuffer.allocate(bufferInfo.size);
            if (buff != null) {
                buff.clear();
                buff.position(0);
                byteBuf.get(buff.array(), bufferInfo.offset, bufferInfo.size);
            }
            buf = buff;
        }

        switch (trackIndex) {
            case 2:
                writeVideoPacket(buf, bufferInfo.size, bufferInfo.flags, bufferInfo.presentationTimeUs / 1000);
                break;
            case 1: {
                writeAudioPacket(buf, bufferInfo.size, bufferInfo.flags);
            }
            break;

        }
        return true;
    }

    @Override
    public boolean writeSoftAudioSample(ByteBuffer data) {
        return false;
    }

    @Override
    public boolean writeFakeFrame(ByteBuffer data) {
        return true;
    }


    private boolean bReportPublishing = false;
    private boolean bReportRTMPPublished = false;
    private long mStartTick = 0;

    private void notifyPublished() {
        if (mediaStatistics.onIsPublishing == 0) {
            mPostEvent.postEventFromNativeMomoCodec(8196, 0, 0, this);
            mediaStatistics.onIsPublishing = System.currentTimeMillis();
        }

    }

    @Override
    public void writeSoftEncodeData(ByteBuffer data) {
        if (mParameters.isRunSimulators || !mIsAttachedMode) {
            super.writeSoftEncodeData(data);
        }
    }

    private void writeVideoPacket(ByteBuffer vdata, int size, int frametype, long pts) {
        frame2++;
        if (!bReportPublishing && (frame2 >= 30)) {
            notifyPublished();
            bReportPublishing = true;
            mStartTick = System.currentTimeMillis();

            PipelineLog.getInstance().e(LOG_TAG,"微辣 报告 WEILA_PUBLISHING， 业务层应该将微辣推流器生效: ");
        }

        if (bReportPublishing && !bReportRTMPPublished) {
            if (System.currentTimeMillis() - mStartTick >= 5000L) {
                mPostEvent.postEventFromNativeMomoCodec(4104, 0, 0, this);
                bReportRTMPPublished = true;

                PipelineLog.getInstance().e(LOG_TAG,"微辣 报告 WEILA_RTMP_PUBLISHED，此时微辣已经推流 5 秒钟 业务层应该将IJK推流器停止");
            }
        }

        if (isAudioOnly) return;
        mSendTotalByte += size;
        mPostTextureNub++;
        boolean isKeyFrame = false;

        isKeyFrame = isKeyFrame(vdata, size);
        ByteBuffer videoBuffer = decorateVideoBuffer(vdata, size, isKeyFrame);
        ArrayList<byte[]> h264_nals = new ArrayList<>();
        // strip the 4-byte start code
        ByteBuffer videoD = ByteBuffer.allocate(videoBuffer.limit() - 4);
        videoD.put(videoBuffer.array(), 4, videoBuffer.limit() - 4);
        h264_nals.add(videoD.array());
        com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType type;
        if (isKeyFrame) {
            type = com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I;
        } else {
            type = com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_P;
        }
        if (frame2 % 200==0) {
            PipelineLog.getInstance().e(LOG_TAG, "mid" + mParameters.mMid + "WeilaSessionId:getWidth()" + getWidth() + "getHeight" + getHeight() + ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight);
        }

        ExternalVideoModule.getInstance().pushEncodedVideoData(h264_nals, type, mrCoreParameters.encodeWidth, mrCoreParameters.encodeHeight);
        if (isKeyFrame) {
            if (preIDRTimeStampsMs != 0 && pts > preIDRTimeStampsMs) {
                durationOfGopMs = pts - preIDRTimeStampsMs;
            }
            preIDRTimeStampsMs = pts;
        }

    }

    public void writeAudioPacket(ByteBuffer adata, int size, int frametype) {
        DebugLog.e(LOG_TAG, "wlwriteAudioPacket:" + size);

    }



    //获取软编
    public void writeExternSoftVideoSample(ByteBuffer buf) {
        DebugLog.e(LOG_TAG, "writeExternSoftVideoSample:");

        writeSoftVideoSample_i(buf, 1);
    }

    public void writeExternVideoExtradata(ByteBuffer adata, long size) {
    }



    public boolean writeSoftVideoSample(ByteBuffer buf) {
        return writeSoftVideoSample_i(buf, 0);
    }


    private boolean writeSoftVideoSample_i(ByteBuffer buf, int index) {
        boolean isKeyFrame = isKeyFrame(buf, buf.limit());
        ByteBuffer byteBuffer = decorateSoftVideoBuffer(buf, buf.limit(), isKeyFrame, index);
        frame2++;
        if (frame2 == 30) {
            notifyPublished();
        }
        isKeyFrame |= isSPsFrame(byteBuffer, byteBuffer.limit());


        if (isAudioOnly) return true;
        mSendTotalByte += (byteBuffer.limit());
        mPostTextureNub++;

        ArrayList<byte[]> h264_nals = new ArrayList<>();
        ByteBuffer videoD = ByteBuffer.allocate(byteBuffer.limit() - 4);
        videoD.put(byteBuffer.array(), 4, byteBuffer.limit() - 4);
        h264_nals.add(videoD.array());
        com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType type;
        if (isKeyFrame) {
            type = com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I;
        } else {
            type = com.wushuangtech.api.ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_P;
        }
        DebugLog.e(LOG_TAG, "wlwriteVideoPacket:" + type + ";size:" + videoD.limit());
        if (index == 0) {
            PipelineLog.getInstance().e(LOG_TAG, "writeSoftVideoSample_i index = 0 mid" + mParameters.mMid + "WeilaSessionId:getWidth()" + getWidth() + "getHeight" + getHeight() + ",encodeWidth:" + mrCoreParameters.encodeWidth + ",encodeHeight:" + mrCoreParameters.encodeHeight);
            ExternalVideoModule.getInstance().pushEncodedVideoData(h264_nals, type, mrCoreParameters.encodeWidth, mrCoreParameters.encodeHeight);
            if (isKeyFrame) {
                long pts = System.currentTimeMillis();
                if (preIDRTimeStampsMs != 0 && pts > preIDRTimeStampsMs) {
                    durationOfGopMs = pts - preIDRTimeStampsMs;
                }
                preIDRTimeStampsMs = pts;
            }
        } else {
            if (mEnableExternStreamMode) {
                PipelineLog.getInstance().e(LOG_TAG, "writeSoftVideoSample_i index = 1 mid" + mParameters.mMid + "WeilaSessionId:getWidth()" + getWidth() + "getHeight" + getHeight() + ",encodeWidth:" + mrCoreParameters.ExternEncodeWidth + ",encodeHeight:" + mrCoreParameters.ExternEncodeHeight);
                ExternalVideoModule.getInstance().pushDualEncodedVideoData(h264_nals, type, mrCoreParameters.ExternEncodeWidth, mrCoreParameters.ExternEncodeHeight);
            }

        }
        return true;

    }

    public void writeAudioSample(SavedFrames frames) {
    }

    class OnePhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            PipelineLog.getInstance().e(LOG_TAG, "onCallStateChanged:电话号码:" + incomingNumber + ";" + mPhoneOffHook);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    PipelineLog.getInstance().d(LOG_TAG, "onCallStateChanged:电话挂断:" + incomingNumber + ";" + mPhoneOffHook);
                    if (mPhoneOffHook) {
                        // restore the audio route after the call ends
                        AudioManager manager = (AudioManager) getContext().getApplicationContext()
                                .getSystemService(Context.AUDIO_SERVICE);
                        boolean isBluA2dp = manager.isBluetoothA2dpOn();
                        boolean isBluSoc = manager.isBluetoothScoOn();
                        boolean isEireedHead = manager.isWiredHeadsetOn();
                        PipelineLog.getInstance().d(LOG_TAG, "onCallStateChanged:isBluA2dp" + isBluA2dp + ";isBluSoc:" + isBluSoc + ";isEireedHead:" + isEireedHead);
                        if (isHeadsetOn(getContext())) {
                            manager.setSpeakerphoneOn(false);
                        } else {
                            PipelineLog.getInstance().d(LOG_TAG, "onCallStateChanged:#####;" + mPhoneOffHook);
                            manager.setSpeakerphoneOn(true);
                        }
                        mPhoneOffHook = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING: {
                    mPhoneOffHook = true;
                    PipelineLog.getInstance().d(LOG_TAG, "onCallStateChanged:等待接电话:" + incomingNumber);
                    break;
                }
                case TelephonyManager.CALL_STATE_OFFHOOK: {
                    mPhoneOffHook = true;
                    PipelineLog.getInstance().d(LOG_TAG, "onCallStateChanged:通话中:" + incomingNumber + ";" + mPhoneOffHook);
                    break;
                }
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }

    private boolean mMixingKTV = false;

    public void startMix_KTV() {
        mMixingKTV = true;
        if (!isMixed) {
            MyAudioApi.getInstance(getContext()).startRecordMix(2048, mSampleRate);
        }
    }

    public void stopMix_KTV() {
        if (!isMixed) {
            MyAudioApi.getInstance(getContext()).stopRecordMix();
        }
        mMixingKTV = false;
    }

    public AudioProcess getAudioProcess() {
        return mAudioProcess;
    }


}
