package com.dorviria.piplineext.codec;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.core.glcore.video.VideoChannelListener;
import com.cosmos.mdlog.MDLog;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.baseutil.MediaLogsTools;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.ChannelMediaInfo;
import io.agora.rtc.video.ChannelMediaRelayConfiguration;
import java.security.InvalidParameterException;

/**
 * Push filter that drives the RTC engine. It turns engine callbacks into pipeline events, member
 * statistics and listener calls.
 */
public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput, IMediaLogger,

        MomoProcessingPipeline.OnFPSRateListener {

    private boolean mRecommendedHardwareEncoderType = true;
    /**
     * agora的推流引擎
     */
    private RtcEngine mRtcEngine;

    private volatile boolean mStartPush = false;

    private boolean mEnableExternStreamMode = false;

    private boolean mEnableVideo = true;
    private long mVideoEncodeSize = 0L;
    private int mRemoteVideoEncodeSize = 0;
    private long mAudioEncodeSize = 0L;

    //远端视频状态
    private IRtcEngineEventHandler.RtcStats mRtcStats;
    private IRtcEngineEventHandler.RemoteVideoStats mRtcRemoteStats;
    private IRtcEngineEventHandler.LocalVideoStats mRtcLocalStats;

    private  PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap = new PipelineConcurrentHashMap<>();
    private  PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap = new PipelineConcurrentHashMap<>();

    //本地视频卡顿状态
    private boolean LocalbuffStart = false;
    private boolean LocalbuffStop = true;
    private int mLocalVideoFreezeCount = 0;

    private String mAppId = null;


    private VideoChannelListener mVideoChannelListener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;

    private VideoTextureListener mVideoTextureListener = null;


    private boolean  isMixed = false;

    private MomoEventHandler.IMomoPostEvent mPostEvent;
    public int mSampleRate = 44100;

    private LinkMicParameters mParameters;

    private int mClientRole = 1;

    private Object mJoinChannalObj = new Object();
    private boolean mIsAgnoreSET = false;
    private boolean isAudioOnly = false;
    private boolean mHavaPublish = false;
    private Object mSynPublishObj = new Object();
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    private volatile boolean mIsStartMusic = false;
    private String mSei;
    private String mMergeSei;
    private CongressUtil mCongressUtil = null;
    private int mRoomMode = 0;
    /**
     * Bitrate in kbps passed to configPublisher after joining.
     */
    private int mVideoMixerBitratekbps = 750;

    private String mAgoralogPath = "/sdcard/agora-rtc.log";
    IRtcEngineEventHandler mEventHandler;

    /**
     * Last remote speaker batch, reused when building the mixed volume list.
     */
    private IRtcEngineEventHandler.AudioVolumeInfo[] mSlaveAudioVolumeInfo = null;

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

    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;

    /**
     * 网络状态
     */
    private MRtcStatsUpdataHandle mRtcStatsUpdataHandle;

    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;

    /**
     * 网络质量
     */
    private MRtcQualityHandler mRtcQualityHandler;


    private MRtcConnectHandler mMRtcConnectHandler;

    private MRtcClientRoleChangedHandler mMRtcClientRoleChangedHandler;

    private MRtcStats mMRtcStats = new MRtcStats();
    private MRtcStats mPreRtcStats = new MRtcStats();

    private MLocalRtcStats mMLocalRtcStats = new MLocalRtcStats();

    private MRemoteRtcStats mMRemoteRtcStats = new MRemoteRtcStats();
    private boolean mIsAttachedMode = false;

    private LiveTranscoding publishConfig = null;

    private boolean mIsPkMode = false;
    //pk时
    private String mChannleId;


    private boolean enableSterero = false;

    //sei发送间隔
    private long mSendSeiInterval = Long.MIN_VALUE;
    //sei接收
    MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    //超时重连次数
    private int mConnectTryTime = 1;
    private Runnable disconnectRunable = null;

    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private boolean mMuteLocalAudio  = false;

    /**
     * Last accepted target bitrate (scaled by 1000) and frame rate; 0 until the first nonzero
     * report.
     */
    private int mOldBitrateParms = 0;
    private int mOldFrameRateParms = 0;

    /**
     * Checked before republishing to a new URL.
     */
    private volatile boolean isRelease = false;

    //声网新增码率及帧率动态调整
    private MRtcPusherHandler mRtcPusherHandler;


    /**
     * Creates the engine only on the first call, or after it has been cleared. Every call
     * refreshes the parameters, sample rate and extern stream mode, and re-evaluates hardware
     * encoder support. Throws RuntimeException on an empty key and InvalidParameterException if
     * creation fails.
     */
    private RtcEngine ensureRtcEngineReadyLock(MRRecordParameters parameters) {
        this.mrCoreParameters = parameters;
        this.setAudioSampleRate(this.mrCoreParameters.audioRecoderSampleRate);
        this.mEnableExternStreamMode = parameters.mEnableExternStreamMode;
        if (this.mRtcEngine == null) {
            String vendorKey = "xxoo";
            if (this.mCongressUtil != null) {
                // When mCongressUtil is set, its result replaces the default key; an empty result
                // stops setup below.
                vendorKey = this.mCongressUtil.getPara(new byte[]{(byte) 1, (byte) 1, (byte) 1});
            }

            // A null or empty key throws before any handler or engine is built.
            if (TextUtils.isEmpty(vendorKey)) {
                throw new RuntimeException("NEED TO use your vendor key, get your own key at https://dashboard.agora.io/");
            }
             // Built once together with the engine. Callbacks come from the engine and read the
             // filter's fields directly, locking only where the synchronized blocks below do.
             mEventHandler = new IRtcEngineEventHandler(){

                @Override
                public void onRemoteVideoTransportStats(int uid, int delay, int lost, int rxKBitRate) {
                    if(memberStatisticsMap != null &&  memberStatisticsMap.containsKey((long)uid) == true){
                        MemberStatistics av = memberStatisticsMap.get((long)uid);
                        if(av != null){
                            av.videoDelay =delay;
                            av.videoBitrate = rxKBitRate;
                        }
                    }
                }

                // Shares the level-change logic with onLocalVideoStats. This copy also calls
                // mRtcPusherHandler, so any change to the rules must be made in both places.
                public void onLocalVideoStates(LocalVideoStats stats) {
                    // The target bitrate is multiplied by 1000, so 800 becomes 800000.
                    // mOldBitrateParms is stored and compared in this same scaled unit.
                    int bitrate = stats.targetBitrate * 1000 ;
                    int framerate = stats.targetFrameRate;
                    // A zero value or an unchanged pair is only logged. No event is posted and the
                    // stored old values stay the same.
                    if(bitrate == 0 || framerate == 0 || (mOldBitrateParms == bitrate && mOldFrameRateParms == framerate)){
                        DebugLog.d("DYNAMIC_SCALING","xxxxxxxxx from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+",[[sentBitrate " + stats.sentBitrate+", " + stats.sentFrameRate+ "]");
                    }else{
                        DebugLog.d("DYNAMIC_SCALING","from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+ "]");
                        // A drop in either bitrate or frame rate counts as a downgrade (1);
                        // otherwise it is an upgrade (0). For example, 800000/15 to 900000/10 is a
                        // downgrade because the frame rate fell. The first nonzero report after
                        // start compares against 0/0, so it is always an upgrade.
                        if(mOldBitrateParms  > bitrate || mOldFrameRateParms > framerate){
                            logPushLevelChange(1,mOldBitrateParms,bitrate,framerate);
                            // Inside the handler, this is the handler object itself, not the
                            // filter, so it is what reaches the event as its source.
                            mPostEvent.postEventFromNative(8197, 1, 0, this);
                        }else {
                            logPushLevelChange(0,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 0, 0, this);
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

                // On token expiry, both handlers are notified, and the channel handler is asked
                // for a new key.
                @Override
                public void onTokenPrivilegeWillExpire(String token) {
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
                    // 远端用户的音量
                    if (speakers[0].uid != 0 && speakers[0].uid != mParameters.mUid ) {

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
                            // Only an unmuted broadcaster (mClientRole 1) stops here. Its remote
                            // batch is not sent to mRtcAudioHandler now; it is merged into the
                            // next local report from the cached mSlaveAudioVolumeInfo. When muted
                            // or in another role, this remote batch falls through to the mixed
                            // list below.
                            if(!mMuteLocalAudio && mClientRole == 1){
                                return;
                            }
                        }
                    } else if(mRtcAudioHandlerEx != null){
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
                    // Role is 1 when getIsHost returns "S", otherwise 2.
                    MemberInfomations mm = new MemberInfomations(uid,"S".equals(getIsHost()) ? 1 : 2);
                    memberInfoMap.put((long)uid, mm);
                    if(mediaLogsValOfPush.clientRole == 1){
                        mediaLogsReporters.conferenceStart(true,mm.getUserRole(),uid);
                    }
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " onUserJoined:uid:" + uid+",elapsed:" +elapsed);
                    // Audio-only or mIsAgnoreSET rooms never get a remote video frame. The member
                    // is therefore marked as having first video data, render start is logged, and
                    // a 176x176 channel with a null view is added on the main thread. The uid
                    // equal to mMid is excluded.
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

                    // put replaces any earlier entry, so a user who rejoins starts with fresh
                    // statistics.
                    memberStatisticsMap.put((long) uid,  new MemberStatistics((int)uid));

                    if(mRtcHandler != null) {
                        // A remote join is forwarded as onJoinChannelSuccess with an empty channel
                        // name.
                        mRtcHandler.onJoinChannelSuccess("",uid,elapsed);
                    }
                }

                @Override
                public void onUserOffline(int uid, int reason) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onUserOffline:uid:" + uid+",reason:" +reason);
                    // receiveSize is read before the entry is removed so that conferenceStop can
                    // report it. It stays 0 for an unknown uid.
                    long receiveSize = 0;
                    if(memberStatisticsMap != null   &&  memberStatisticsMap.containsKey((long)uid) == true){
                        MemberStatistics   av = memberStatisticsMap.get((long)uid);
                        if(av != null){
                            receiveSize =  av.receiveSize;
                            av =null;
                        }
                        memberStatisticsMap.remove((long)uid);
                    }

                    // The exit event 8199 is only posted for uids recorded in onUserJoined.
                    if(memberInfoMap != null   &&  memberInfoMap.containsKey((long)uid) == true) {
                        DebugLog.d("zhengjijian","onMemberExit userid " + uid + " reason "  + reason);
                        if(mediaLogsValOfPush.clientRole == 1){
                            mediaLogsReporters.confRenderStop(true,memberInfoMap.get((long)uid).getUserRole(),uid,reason);
                            mediaLogsReporters.conferenceStop(true,memberInfoMap.get((long)uid).getUserRole(),receiveSize,0L,uid,reason);
                        }
                        mPostEvent.postEventFromNative(8199, uid, 0, AgoraPushFilter.this);
                    }

                    if(mVideoChannelListener != null ) {
                        // The plain listener is told about the removal when not in attached mode,
                        // or in audio-only modes.
                        if(mIsAttachedMode == false || isAudioOnly == true || mIsAgnoreSET == true){
                            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + "----onVideoChannelRemove userID=" + uid);
                            mVideoChannelListener.onVideoChannelRemove(uid,reason);
                        }
                    }

                    if(mRtcHandler != null) {
                        mRtcHandler.onUserOffline(uid,reason);
                    }

                    // The own uid passes this check even when absent from mViewMap, and it is
                    // never removed from the map.
                    if(mViewMap != null &&  (mViewMap.containsKey(uid) == true || uid == mParameters.mUid)){

                        if(uid != mParameters.mUid) {
                            mViewMap.remove(uid);
                        }
                        // Attached mode notifies the Ex listener; otherwise the texture listener
                        // is used.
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

                    mRtcStats = stats;
                    mediaLogsValOfPush.sendsize = mRtcStats.txBytes;
                    mediaLogsValOfPush.audioBitrate = mRtcStats.rxAudioKBitRate;
                    mediaLogsValOfPush.receiveSize = mRtcStats.rxBytes;
                    mediaLogsValOfPush.vReceiveSize = mRtcStats.rxVideoBytes;
                    mediaLogsValOfPush.aReceiveSize = mRtcStats.rxAudioBytes;

                    // Each report adds kbps * 1000 / 8 bytes, so 800 kbps adds 100000. This equals
                    // real bytes only if reports arrive once a second.
                    mVideoEncodeSize = mVideoEncodeSize + mRtcStats.txVideoKBitRate * 1* 1000/8;
                    mAudioEncodeSize = mAudioEncodeSize + mRtcStats.txAudioKBitRate* 1 * 1000/8;
                    mRemoteVideoEncodeSize = mRemoteVideoEncodeSize + mRtcStats.rxVideoKBitRate* 1 * 1000/8;

                    mPostEvent.postEventFromNative(4098,0,0,AgoraPushFilter.this);

                    if(mRtcStatsUpdataHandle != null){

                        mMRtcStats.cpuAppUsage = mRtcStats.cpuAppUsage;
                        mMRtcStats.cpuTotalUsage = mRtcStats.cpuTotalUsage;
                        // Byte counts are passed on as deltas since the previous report, for
                        // example totals 5000 then 8000 give 5000 then 3000. mPreRtcStats only
                        // advances while a handler is set, so the first delta after registering
                        // covers everything since the start.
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



                        // The previous totals must be updated after the deltas above are computed;
                        // swapping the order would make every delta zero.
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

                    mRtcRemoteStats = stats;

                    if(mRtcLRemoteStatsUpdataHandle != null){
                        mMRemoteRtcStats.delay = mRtcRemoteStats.delay;
                        mMRemoteRtcStats.height = mRtcRemoteStats.height;
                        mMRemoteRtcStats.delay = mRtcRemoteStats.delay;

                        mMRemoteRtcStats.receivedBitrate = mRtcRemoteStats.receivedBitrate;
                        // receivedFrameRate is filled from the renderer output frame rate, not the
                        // received rate.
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
                        // Concealment and freeze counts accumulate across reports; the other
                        // fields are overwritten with the latest value.
                        av.expandCount += stats.plcCnt;
                        av.expandCartonCount += stats.freezeCnt2;
                    }
                }

                @Override
                public void onLocalVideoStats(LocalVideoStats stats) {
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

                    int bitrate = stats.targetBitrate * 1000 ;
                    int framerate = stats.targetFrameRate;
                    if(bitrate == 0 || framerate == 0 || (mOldBitrateParms == bitrate && mOldFrameRateParms == framerate)){
                        DebugLog.d("DYNAMIC_SCALING","xxxxxxxxx from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+ ",[[sentBitrate " + stats.sentBitrate+", " + stats.sentFrameRate+ "]");
                    }else{
                        DebugLog.d("DYNAMIC_SCALING","from [ " + mOldBitrateParms + ", " + mrCoreParameters.mCodecRate + " ] To [ " + bitrate + ", " + stats.targetFrameRate+ "]");
                        if(mOldBitrateParms  > bitrate || mOldFrameRateParms > framerate){
                            logPushLevelChange(1,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 1, 0, this);
                        }else {
                            logPushLevelChange(0,mOldBitrateParms,bitrate,framerate);
                            mPostEvent.postEventFromNative(8197, 0, 0, this);
                        }
                        mOldBitrateParms = bitrate;
                        mOldFrameRateParms = framerate;
                    }
                }

                @Override
                public void onLeaveChannel(RtcStats stats) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " onLeaveChannelstats:" + stats);
                    if(stats != null){
                        mediaLogsValOfPush.sendsize = stats.txBytes;
                        DebugLog.d("AgoraJzheng", ""+ stats.txBytes +"/" + stats.totalDuration);
                    }
                }

                @Override
                public void onLastmileQuality(int quality) {
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onLastmileQuality " + quality);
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
                    // Only state 713 is handled. It clears mIsStartMusic, reports music status 2
                    // and notifies mRtcHandler; other states leave mIsStartMusic set.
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
                    // Reconnect delay: with mConnectTryTime at 1 or less, disconnectRunable is
                    // posted at once. Otherwise it waits (mConnectTryTime - 1) * 10 s, for example
                    // 3 gives 20000 ms. A later connected state cancels it.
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
                    // Only state 1 notifies remote decoding; all other states are ignored.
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

                    // Push or pull start logging runs only after room entry has succeeded. It
                    // follows mediaLogsValOfPush.clientRole, not newRole.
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
                    // uid & 0xFFFFFFFFL logs the uid as unsigned, so -1 shows as 4294967295.
                    PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", this.getClass().getSimpleName() + " " +"onJoinChannelSuccess " +  channel + " " + uid + " " + (uid & 0xFFFFFFFFL)  + " " + elapsed);

                    AgoraPushFilter.this.mediaLogsValOfPush.onEnterRoomSucced = true;
                    setFilterState(MediaBaseCodecFilter.CodecFilterState.FILTER_PLAY);
                    // mStartPush is raised only when an engine exists.
                    if(mRtcEngine != null){
                        mStartPush = true;
                    }

                    setMasterAudioLevel(1.0f);
                    AgoraPushFilter.this.state = MomoCodec.MomoCodecState.START;
                    logPushStart();
                    logHasHeadSet();
                    mPostEvent.postEventFromNative(4096,0,0,AgoraPushFilter.this);
                    mPostEvent.postEventFromNative(12306,0,0,AgoraPushFilter.this);
                    // Audio-only rooms with a nonzero room mode report as published as soon as
                    // they join, because no video frame will arrive to trigger it.
                    if((isAudioOnly || mIsAgnoreSET == true) && mRoomMode != 0){
                        notifyPublished();
                    }

                    // In PK mode, media is relayed into mChannleId with mMid as the destination
                    // uid. The flag is cleared so the relay starts only once per time PK mode is
                    // set.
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

                    // A positive merge canvas width selects the merged canvas size; otherwise the
                    // plain video size is used. The mix always runs at 15 fps with
                    // mVideoMixerBitratekbps.
                    if(mParameters.mergeCanvaWidth > 0) {
                        configPublisher(mParameters.isHost, mParameters.mergeCanvaWidth, mParameters.mergeCanvaHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
                    }else{
                        configPublisher(mParameters.isHost, mParameters.videoWidth, mParameters.videoHeight, mVideoMixerBitratekbps, 15, mParameters.mRtmpPath);
                    }

                    // This depends on configPublisher above having filled publishConfig. A push
                    // URL is added only for the host, with at least one user in the transcoding
                    // layout and a non-empty mRtmpPath.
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

                    // Only error 0 sets mHavaPublish; a failed publish leaves the flag unchanged.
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
                    // An unpublish with a pending newUrl moves that URL into mParameters.mRtmpPath
                    // under the publish lock.
                    synchronized (mSynPublishObj) {
                        mHavaPublish = false;
                        if(!TextUtils.isEmpty(mediaLogsValOfPush.newUrl)) {
                            mParameters.mRtmpPath = mediaLogsValOfPush.newUrl;
                        }
                    }

                    // Republishing happens under mJoinChannalObj and is skipped once isRelease is
                    // set. The new URL then becomes pushUrl, and event 12308 is posted.
                    synchronized (mJoinChannalObj){
                        if(mediaLogsValOfPush.newUrl != null && isRelease == false) {

                            mediaLogsReporters.pushRestart(mediaLogsValOfPush.newUrl,mediaLogsValOfPush.pushUrl);

                            mRtcEngine.addPublishStreamUrl(mediaLogsValOfPush.newUrl, true);
                            mediaLogsValOfPush.pushUrl = mediaLogsValOfPush.newUrl;
                            mPostEvent.postEventFromNative(12308, 0, 0, this);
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
                    // Warning 701 reports music status -1 before the warning is forwarded.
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
                    // Reasons 6, 8 and 9 are recorded as 800 + reason, for example 8 gives errcode
                    // 808. Other reasons leave errcode as it was.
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
                        // State 3 cancels any disconnectRunable still pending from
                        // onConnectionLost.
                        case 3:
                            if(mUIHandler != null){
                                mUIHandler.removeCallbacks(disconnectRunable);
                            }
                            break;
                        case 4:
                            if(reason == 2) {
                                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onConnectionInterrupted");
                                if (mRtcStatsUpdataHandle != null) {
                                    mRtcStatsUpdataHandle.onConnectionInterrupted();
                                }
                            }
                            break;
                        case 5:
                            if(reason == 3){
                                PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onConnectionBanned");
                                if(mMRtcConnectHandler != null){
                                    mMRtcConnectHandler.onReconnectTimeout();
                                }
                            }

                            break;
                        default:
                            break;
                    }
                }

                // Received SEI is delivered with the own mUid, not the sender's uid.
                public void onReceiveSEI(String msg) {
                    if(mReceiveSeiHandler != null && mParameters != null){
                        mReceiveSeiHandler.OnReceiveH264Sei(msg.getBytes(),mParameters.mUid,"");
                    }
                }

                // Sends SEI at most once per 1000 ms. The first call only starts the timer and
                // returns null. After that, the timer resets on every send, even when both mSei
                // and mMergeSei are null and the result is null. mSei, with a timestamp added,
                // takes priority over mMergeSei.
                public byte[] onSendSEI() {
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
                // Without an app id, the vendor key is used to create the engine.
                if (this.mAppId == null || TextUtils.isEmpty(mAppId)) {
                    this.mRtcEngine = RtcEngineEx.create(this.getContext(), vendorKey, mEventHandler);
                } else {
                    this.mRtcEngine = RtcEngineEx.create(this.getContext(), mAppId, mEventHandler);
                }
                MDLog.i("Pipeline_Normal_pip->PIPLINE->AGORA","agora_sdk_ver: " + RtcEngine.getSdkVersion());

                mRtcEngine.setParameters("{\"rtc.log_filter\":34781}");
                mRtcEngine.setLogFile(mAgoralogPath);
                // The flags OR together to 0x000F.
                mRtcEngine.setLogFilter(0x0008 | 0x0004 | 0x0002 | 0x0001);
            }catch (Exception e){
                throw new InvalidParameterException("RtcEngineEx.create error");
            }

            this.isMixed = false;

            // No raw audio frame observer is registered here, even though this class implements
            // IAudioFrameObserver.
            this.mRtcEngine.registerAudioFrameObserver(null);
            int channels = 1;
            // 耳机或立体声时使用双声道
            if(MediaConfigsForIJK.getInstance().getEnableAudioMediaHeadset() || enableSterero){
                channels = 2;
            }
            // 1024 samples per callback, about 23 ms at 44100 Hz. Recording uses the chosen
            // channel count, while playback is always mono.
            this.mRtcEngine.setRecordingAudioFrameParameters(mSampleRate, channels, 2, 1024);
            this.mRtcEngine.setPlaybackAudioFrameParameters(mSampleRate, 1, 0, 1024);
            this.mRtcEngine.setChannelProfile(1);
            // The dual stream setting follows mEnableExternStreamMode, which is read only when the
            // engine is first created.
            this.mRtcEngine.enableDualStreamMode(mEnableExternStreamMode);
            //开启视频模式
            enableVideo(this.mEnableVideo);
        }

        // Recomputed on every call. Simulators always get false so that texture encoding is not
        // chosen there.
        mRecommendedHardwareEncoderType = mRtcEngine.isTextureEncodeSupported();
        if(mrCoreParameters != null && mrCoreParameters.isRunSimulators ){
            mRecommendedHardwareEncoderType = false;
        }
        return this.mRtcEngine;
    }

}
