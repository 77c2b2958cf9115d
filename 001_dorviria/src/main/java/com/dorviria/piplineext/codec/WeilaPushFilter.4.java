package com.dorviria.piplineext.codec;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.immomo.baseutil.DebugLog;
import com.immomo.mediacore.coninf.MRtcAudioHandlerEx;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.medialog.MediaConfigsForIJK;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.MRtcAudioStats;
import com.dorviria.piplineext.MRtcAudioStatsUpdataHander;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import tv.danmaku.ijk.media.player.IjkConfMediaPlayer;

public class WeilaPushFilter extends MediaCodecFilter
        implements AudioFileMixCallback, MuxerWrapper, EnterConfApiCallback,
        ExternalAudioProcessCallback, ExternalVideoModuleCallback,
        IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

    private MomoEventHandler.IMomoPostEvent mPostEvent;

    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();
    private boolean mEnableVideo = true;
    private boolean mEnableAudio = true;
    private boolean mMuteLocalAudio = false;
    private int mAudioProfile = 0;
    private PipelineConcurrentHashMap mPlayerMap = new PipelineConcurrentHashMap();
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private int mDecoderTextureNub;

    private int mPostTextureNub;

    private int mSendTotalByte;

    private int[] encoderSize = new int[2];
    /**
     * 最大帧率
     */
    private int maxFps = 15;
    /**
     * 最大码率
     */
    private int maxBitrate = 500000;

    /**
     * 设置一些传入的参数
     */
    private LinkMicParameters mParameters;

    private boolean mIsAgnoreSET = false;
    private boolean mAgnoreMonitor = false;

    private MRtcAudioHandlerEx mRtcAudioHandlerEx;
    private MRtcEventHandler mRtcHandler;

    private int mAudioVolumeIndicationInterval = 0;
    /**
     * Lock for scheduling on mAudioIndicatorHT.
     */
    private Object object = new Object();

    MomoPipelineExt mPusher;

    private Handler mAudioIndicatorHT = null;

    private boolean mEnablePcmCallback = true;

    private MRtcStats mMRtcStats = new MRtcStats();
    private MRtcStats mPreRtcStats = new MRtcStats();
    private MRtcAudioStats mMRtcAudioStats = new MRtcAudioStats();
    private MRtcExitRoomHandler mRtcExitRoomHandler;
    private boolean mIsAttachedMode = false;

    public void addMRtcAudioHandlerEx(MRtcAudioHandlerEx listener) {
        mRtcAudioHandlerEx = listener;
    }

    private MRtcLocalRemoteUpdataHandle mRtcLRemoteStatsUpdataHandle;

    public void addMRtcLRemoteStatsUpdataHandle(MRtcLocalRemoteUpdataHandle listener) {
        mRtcLRemoteStatsUpdataHandle = listener;
    }


    private MRtcStatsUpdataHandle mRtcStatsUpdataHandle;

    public void addMRtcStatsUpdataHandle(MRtcStatsUpdataHandle listener) {
        mRtcStatsUpdataHandle = listener;
    }

    private MRtcAudioStatsUpdataHander mRtcAudioStatsUpdataHandle;

    public void addMRtcAudioStatsUpdataHandler(MRtcAudioStatsUpdataHander listener) {
        mRtcAudioStatsUpdataHandle = listener;
    }

    public void addEventHandler(MRtcEventHandler listener) {
        mRtcHandler = listener;
    }


    /**
     * Sample rate passed to both the play and record mixers.
     */
    public int mSampleRate = 44100;

    private boolean mHighAudioQuality = false;

    /**
     * Role 1 applies for speak permission on entering the room. Role 2 also drives the volume
     * indicator rescheduling.
     */
    private int mClientRole = 1;

    public void setAudioHighQualityParameters(boolean HighQuality) {
        mHighAudioQuality = HighQuality;
        // High quality selects profile 4 and normal quality profile 3. The bitrate for that
        // profile is recorded as the user's setting before the SDK is told.
        mAudioProfile = HighQuality ? 4 : 3;
        PipelineLog.getInstance().e("newAudio", "setAudioHighQualityParameters:mAudioProfile=" + mAudioProfile + ",HighQuality=" + HighQuality);
        mediaLogsValOfPush.audioBitrateSetByUser = getAudioBitrate(mAudioProfile);
        EnterConfApi.getInstance().setAudioQualityProfile(mAudioProfile);
    }

    @Override
    public void enableAudioVolumeIndication(int interval, int smooth) {
        mAudioVolumeIndicationInterval = interval;
        if (interval > 0) {
            EnterConfApi.getInstance().setAudioLevelReportInterval(interval);
            // Message 100 is rescheduled here only while local audio is muted or the role is 2.
            // Removing it first leaves at most one pending.
            if (mAudioVolumeIndicationInterval > 0 && (getMuteStatus() || mClientRole == 2)) {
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

    @Override
    public void ignoreWriterSEI(boolean ignore) {
        mIsAgnoreSET = ignore;
    }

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

    /**
     * Besides posting 12545, this moves the state to WAIT and records errorCode as the push error
     * code.
     */
    private void postNerworkErrorMessage(int errorCode) {
        mPostEvent.postEventFromNative(12545, errorCode, 0, this);
        state = MomoCodec.MomoCodecState.WAIT;
        mediaLogsValOfPush.errcode = errorCode;
        onPusherError(12545, errorCode);
    }

    private int mOldBitrateParms = 0;

    public void changeEncParam(int iBitrate, int iFrameRate) {
        // Both early exits leave mOldBitrateParms untouched, so a call made while the codec is
        // fake or VBR is off leaves no trace.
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

        // From here mOldBitrateParms holds the bitrate in effect before this call. It is the
        // "from" value in the log and the baseline for the up or down decision, and the next
        // call's duplicate check compares against it.
        mOldBitrateParms = mrCoreParameters.videoBitrate;

        // The pusher handler hears of the new level before mrCoreParameters changes, so it still
        // sees the old values.
        if (mRtcPusherHandler != null) {
            mRtcPusherHandler.onPushLevelChange(iBitrate, iFrameRate);
        }

        DebugLog.d("DYNAMIC_SCALING", "from " + mOldBitrateParms + " to " + iBitrate + " / " + iFrameRate);

        // A drop posts 8197 with 1 and logs level 1. A rise, or an equal value, posts 8197 with 0
        // and logs level 0.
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

    private int mRoomMode = 0;

    private MRtcPusherHandler mRtcPusherHandler;

    private boolean mMixingKTV = false;

    private String mOrigSei = null;
    private String getSomethingByType(int type, int ex){
        String appendStr = null;
        DebugLog.d("DYNAMIC_SCALING", "getSomethingByType " + type + "/" + appendStr);
        return appendStr;
    }

    private int isVideoMute() {
        // Returns 1 when the filter is audio-only or video is disabled, otherwise 0.
        boolean isMute = !(!isAudioOnly && mEnableVideo);
        return isMute?1:0;
    }

    public void onEnterRoom(int errNo, int useRole) {
        mediaLogsReporters.mediaLogs2(new Object[]{"onEnterRoom", errNo, useRole});
        PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "onEnterRoom :errNo:" + errNo);
        MyAudioApi.getInstance(getContext()).enableEarsBack(false);//禁止耳返
        // Role 1 asks for speak permission only when audio is enabled. Any other role gives it up
        // and mutes local video, whatever errNo is.
        if (mClientRole == 1) {
            if (mEnableAudio) {
                EnterConfApi.getInstance().applySpeakPermission(true);
            }
        } else {
            EnterConfApi.getInstance().applySpeakPermission(false);
            EnterConfApi.getInstance().muteLocalVideo(true);
        }
        if (errNo == 0) {
            mediaLogsValOfPush.errcode = 0;
            // A SEI kept from an earlier setSei is applied again once the room is joined.
            if (mOrigSei != null) {
                setSei(mOrigSei);
            }
            // Audio-only mode never uploads video and leaves local audio mute untouched. Otherwise
            // video is uploaded and both mute flags follow the current settings.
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
            // When running on a simulator in attached mode, video is turned off after the mute
            // flags were applied above.
            if (mParameters.isRunSimulators && mIsAttachedMode) {
                enableVideo(false);
            }
            state = MomoCodec.MomoCodecState.START;
            // Join time runs from innerStartTime to this successful callback.
            mediaLogsValOfPush.joinDuration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
            logHasHeadSet();
            mPostEvent.postEventFromNativeMomoCodec(8192, 0, 0, this);
            mPostEvent.postEventFromNative(12306, 0, 0, this);
            // In audio-only mode, notifyPublished runs only for a non-zero room mode.
            if (isAudioOnly) {
                if (mRoomMode != 0) {
                    notifyPublished();
                }
            }
            startMix();

            // Handler callbacks are posted to the main looper, so mRtcHandler always runs on the
            // UI thread.
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mRtcHandler != null) {
                        mRtcHandler.onJoinChannelSuccess(Long.toString(getSessionID()), getUserID(), 0);
                    }
                }
            });

        } else {
            // The failure code is offset by 900, so errNo 5 is recorded as 905.
            mediaLogsValOfPush.errcode = 900 + errNo;
            // After a stop, the failure is only logged. No error event or onError callback
            // follows.
            if (isStop) {
                PipelineLog.getInstance().e("WeilaPushFilter", this.getClass().getSimpleName() + "not onEnterRoom but stopRecorder:errNo:" + errNo);
                return;
            }
            // Codes 1, 2 and 102 go out as 8449, logged as network errors. Every other code goes
            // out as 8448.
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

    private boolean isMixed = false;

    private void stopMix() {
        if (isMixed) {
            MyAudioApi.getInstance(getContext()).stopPlayMix();
            // In KTV mixing the record mix keeps running and only playback mixing stops.
            if (!mMixingKTV) {
                MyAudioApi.getInstance(getContext()).stopRecordMix();
            }
            isMixed = false;
        }
    }

    private void startMix() {
        // isMixed keeps the mixers from starting twice. With PCM callback disabled, mixing never
        // starts.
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

    public int getEncodeFrameCount() {
        return mPostTextureNub;
    }

    /**
     * Capture and encode counts share one counter, and so do decode and render.
     */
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
        // STOP is set before any callback is posted. Event 8193 follows 500 ms later, and the
        // players are released last.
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
     * Every stored player is released before both maps are cleared. The method is synchronized, so
     * two clears cannot interleave.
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
     * Half of maxBitrate, so 500000 gives 250000.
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

    public void onReportRemoteAudioStats(ArrayList<EnterConfApiCallback.GSAudioStats> audioStats) {

        if (audioStats != null && audioStats.size() > 0) {
            if (mRtcAudioStatsUpdataHandle != null) {
                PipelineLog.getInstance().e("WeilaPushFilter", "onReportRemoteAudioStats: var1.size()=" + audioStats.size());
                int m = 0;
                while (m < audioStats.size()) {
                    // A single MRtcAudioStats instance is overwritten for every entry, so a
                    // handler that keeps one must copy its fields.
                    mMRtcAudioStats.lossRate = audioStats.get(m).lossRate;
                    mMRtcAudioStats.userId = audioStats.get(m).userId;
                    mRtcAudioStatsUpdataHandle.onRtcStats(mMRtcAudioStats);
                    m++;
                }
            }
        }

        if (mRtcStatsUpdataHandle != null) {
            // Byte counts are deltas since the previous report. For example, receive totals of
            // 10000 and then 15000 give rxBytes 5000.
            mMRtcStats.rxBytes = getAReceiveSize() + getVReceiveSize() - mPreRtcStats.rxBytes;
            mPreRtcStats.rxBytes = getAReceiveSize() + getVReceiveSize();
            // Each send size is cast to int before summing, and the running total is kept the same
            // way.
            mMRtcStats.txBytes = (int) getAcodecSendSize() + (int) getVcodecSendSize() - mPreRtcStats.txBytes;
            mPreRtcStats.txBytes = (int) getAcodecSendSize() + (int) getVcodecSendSize();
            mRtcStatsUpdataHandle.onRtcStats(mMRtcStats);
        }
    }

    @Override
    public void resetCodec(MomoSurfaceRender render, MRRecordParameters recordParam) {
        super.resetCodec(render, recordParam);
        // From now on maxBitrate follows the last reset's video bitrate, and dualMaxBitrate
        // follows it too.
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
        String defaultid = userid;
        try {
            // 禁止DOCTYPE，防止外部实体注入
            SAXReader reader = new SAXReader();
            // With this feature set, any input holding a DOCTYPE declaration fails to parse, and
            // the catch below then keeps userid as the result.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = reader.read(new StringReader(devid));
            Element root = document.getRootElement();
            // dom4j returns null for a missing attribute, so a well-formed root without defaultid
            // yields null, not userid.
            defaultid = root.attributeValue("defaultid");
        } catch (DocumentException | SAXException e) {
            e.printStackTrace();
        }
        return defaultid;
    }
}
