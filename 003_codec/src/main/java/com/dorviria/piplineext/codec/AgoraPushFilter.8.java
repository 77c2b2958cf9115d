package com.dorviria.piplineext.codec;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.view.Surface;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.immomo.baseutil.DebugLog;
import com.immomo.baseutil.MediaLogsTools;
import com.immomo.baseutil.MemberInfomations;
import com.immomo.baseutil.MemberStatistics;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.sink.CongressUtil;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.H264FakePacket;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.PipelineConcurrentHashMap;
import com.dorviria.piplineext.VideoChannelListenerEx;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.input.TextureInput;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.internal.RtcEngineImpl;
import io.agora.rtc.video.VideoCanvas;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public class AgoraPushFilter extends MediaBaseCodecFilter implements
        IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

    private RtcEngine mRtcEngine;

    private PipelineConcurrentHashMap<Long, MemberStatistics> memberStatisticsMap =
            new PipelineConcurrentHashMap<>();
    private PipelineConcurrentHashMap<Long, MemberInfomations> memberInfoMap =
            new PipelineConcurrentHashMap<>();


    private VideoChannelListener mVideoChannelListener = null;
    private VideoChannelListenerEx mVideoChannelListenerEx = null;
    private VideoTextureListener mVideoTextureListener = null;


    private boolean isMixed = false;

    private MomoEventHandler.IMomoPostEvent mPostEvent;

    private LinkMicParameters mParameters;
    private boolean mIsAgnoreSET = false;
    private boolean isAudioOnly = false;
    private PipelineConcurrentHashMap mViewMap = new PipelineConcurrentHashMap();

    private CongressUtil mCongressUtil = null;
    private MRtcEventHandler mRtcHandler;
    private boolean mIsAttachedMode = false;

    MRtcReceiveSeiHandler mReceiveSeiHandler = null;

    private boolean mMuteLocalAudio = false;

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
            // receiveSize is recomputed as audio plus video bytes before each entry is printed.
            as.receiveSize = as.aReceiveSize + as.vReceiveSize;
            sb.append(as.getInfo());
            ++idx;
        }
        // An empty map prints as "[(0)]" rather than "[]".
        if (idx == 0) {
            sb.append("(0)");
        }
        sb.append("]");
        return sb.toString();
    }

    @Override
    public String getIsHost() {
        // Reports "M" when the caller is the host or when no parameters are set yet, and "S"
        // otherwise.
        if (mParameters != null) {
            return mParameters.isHost ? "M" : "S";
        }
        return "M";
    }

    public void setBusinessType(int type) {
        mediaLogsValOfPush.businessType = type;
    }

    public long getIntValByOption(int nOption, int nType, Object object) {
        return 0;
    }

    @Override
    public String getStrValByOption(int nOption, int nType, Object object) {
        return "";
    }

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
     * Counts consecutive watches with a zero sendsize, but only when agora_pushwatch_sendsize0 > 0
     * and businessType is 119. With a threshold of 3, the third zero report sets errcode 14. The
     * fourth watch still reports, carrying that code, and pushes the count to 4. From the fifth
     * watch on, the method returns before reporting, so the count is not reset.
     */
    public void pushOrpullWatch() {
        boolean enableErrCode14cnt = (agora_pushwatch_sendsize0 > 0) && (mediaLogsValOfPush.businessType == 119);
        // This check runs before the counter is updated, so the report in which the count first
        // passes the threshold is still sent.
        if (enableErrCode14cnt && (errCode14cnt > agora_pushwatch_sendsize0)) return;
        //恢复
        mediaLogsValOfPush.businessType = mLocalBusinessType;
        if (mediaLogsValOfPush.clientRole == 1) pushWatch_v3();
        else pullWatch_v3();
        // This reads the sendsize that the watch call just filled in. Only pushWatch_v3 refreshes
        // it here.
        if (0 == mediaLogsValOfPush.sendsize) {
            ++errCode14cnt;
        } else {
            errCode14cnt = 0;
        }
        if (enableErrCode14cnt) {
            if (errCode14cnt == agora_pushwatch_sendsize0) mediaLogsValOfPush.errcode = 14;
        }
    }

    volatile private boolean startAlreadySend = false;
    volatile private long mLocalBusinessType = 0;

    /**
     * startAlreadySend allows only one start report until a stop clears it, so repeated starts are
     * ignored.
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
        // Subtracting from now turns joinDuration into an elapsed time, so it must hold a start
        // timestamp in ms beforehand. For example, 1000 set earlier and now 1800 gives 800. A
        // second pass would corrupt it, which the guard above prevents.
        mediaLogsValOfPush.joinDuration = System.currentTimeMillis() - mediaLogsValOfPush.joinDuration;
        super.pushStart_v3();
    }

    @Override
    protected void pushStop_v3() {
        startAlreadySend = false;
        mediaLogsReporters.mediaLogs("pushStop_v3", "[" + MediaLogsTools.makeLogItem(new Object[]{hashCode()}) + "]");
        // Duration is only measured after a successful room entry, counting from innerStartTime
        // set at start.
        if (mediaLogsValOfPush.onEnterRoomSucced) {
            mediaLogsValOfPush.duration = System.currentTimeMillis() - mediaLogsValOfPush.innerStartTime;
        }
        super.pushStop_v3();
    }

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
        // getParameters() must be non-null by the time a watch report runs.
        mediaLogsValOfPush.capWidth = getParameters().targetWidth;
        mediaLogsValOfPush.capHeight = getParameters().targetHeight;
        mediaLogsValOfPush.videoMute = isVideoMute();
        mediaLogsValOfPush.audioMute = mMuteLocalAudio ? 1 : 0;
        mediaLogsValOfPush.gopDuration = 1000;// ms
        mediaLogsValOfPush.videoBitrateSetByuser = mrCoreParameters.videoBitrate;
        mediaLogsReporters.pushWatch_v3();
    }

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
        // audioRenderTime follows the same rule: it must hold a start timestamp before this point.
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


    private void logPushLevelChange(int nResult, int minkbs, int newBitrate, int newFramerate) {
        String str = null;
        // Only 1 counts as "down". Any other result is logged as "up".
        if (nResult == 1) {
            str = "down";
        } else {
            str = "up";
        }

        int nWidth = getParameters().encodeWidth;
        int nHeight = getParameters().encodeHeight;
        // Scaled by 1000, so 800 becomes 800000, while newBitrate and minkbs are passed as given.
        int videoBitrate = getVideoBitRate() * 1000;

        DebugLog.pf("agora_minkbs", "logPushLevelChange " + minkbs + " -> " + newBitrate);

        mediaLogsReporters.pushLevelChange(0, 0, 0, 0, str,
                nWidth, nHeight, newBitrate, videoBitrate, minkbs, newFramerate);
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
        private boolean shouldQuit = false;

        public SoftFakeFrameThread(String name) {
            super(name);
        }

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
                if (H264FakePacket.fakeYUVFrame == null) {
                    // The frame is sized as YUV 4:2:0, width * height * 3 / 2. For example,
                    // 640x360 gives 345600 bytes. It is allocated once into a shared static and is
                    // not resized if the encode size changes later.
                    H264FakePacket.fakeYUVFrame = new byte[mParameters.encodeWidth * mParameters.encodeHeight * 3 / 2];
                }
                writeFakeFrame(ByteBuffer.wrap(H264FakePacket.fakeYUVFrame));
            }
        }
    }


    //通知环绕声音乐状态监听
    private void setSurroundMusicStatus(Object o, int what, int extra) {
        if (mMixAudioWrap == null) {
            return;
        }
        // mMixAudioWrap must be an ExtAudioWrapper, or this cast throws.
        AudioInput.OnSurroundMusicStatusListener onSurroundMusicStatusListener = ((ExtAudioWrapper) mMixAudioWrap).getOnSurroundMusicStatusListener();
        if (onSurroundMusicStatusListener != null) {
            onSurroundMusicStatusListener.OnSurroundMusicStatus(o, what, extra);
        }

    }

    private boolean mMixingKTV = false;

    public void startMix_KTV() {
        mMixingKTV = true;
        // While mixed, the observer registration is left untouched. Otherwise null is registered
        // first, then this filter, so the KTV mix data arrives in this class's callbacks.
        if (!isMixed) {
            mRtcEngine.registerAudioFrameObserver(null);
            mRtcEngine.registerAudioFrameObserver(AgoraPushFilter.this);// KTV模式，混音数据在回调中
        }
    }

    public void stopMix_KTV() {
        // This only unregisters when not mixed, matching the start call. The flag is cleared
        // afterwards either way.
        if (!isMixed) {
            mRtcEngine.registerAudioFrameObserver(null);
        }
        mMixingKTV = false;
    }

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

    public double getEffectsVolume() {
        if (mRtcEngine != null) {
            // This reverses the ×100 scaling of the setters, so an engine value of 50 becomes 0.5.
            // The method returns 0.0 when there is no engine.
            return ((RtcEngineImpl) mRtcEngine).getEffectsVolume() / 100.;
        }
        return 0.0D;
    }

    public void addMRtcReceiveSeiHandler(MRtcReceiveSeiHandler seiHandler) {
        mReceiveSeiHandler = seiHandler;
    }

    public void addMRtcPusherHandler(MRtcPusherHandler mRtcPusherHandler) {
        this.mRtcPusherHandler = mRtcPusherHandler;
    }

    private boolean enableSterero = false;

    public void enableAudioStereo(boolean enableStero) {
        this.enableSterero = enableStero;
    }

    private MRtcPusherHandler mRtcPusherHandler;

    private Handler mUIHandler = new Handler(Looper.getMainLooper());

    public void notifyRemoteVideoDecoding(final int uid, final int elapsed) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "onFirstRemoteVideoDecoded:" + "uid" + uid + "width" + width + "height" + height + "elapsed" + elapsed);
        // Without a context, neither the first-frame bookkeeping nor the handler callback runs.
        if (getContext() == null) return;
        MemberInfomations mm = memberInfoMap.get((long) uid);
        // The first-frame flag makes the confRenderStart report and event 8198 happen once per
        // member. Uids not in memberInfoMap skip both.
        if (mm != null && !mm.isAlreadyGetFirstVideoData()) {
            DebugLog.d("testuser", "agora get first idr");

            mm.setFirstVideoData(true);
            // The render-start report is sent only when clientRole is 1.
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
                // This path builds a new SurfaceView on every call with no per-uid check. Only the
                // texture paths below are deduplicated through mViewMap.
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
                        mVideoTextureListener.onVideoChannelAdded(uid, new VideoTextureListener.SurfaceTextureReadyListener() {
                            @Override
                            public void onTextureReady(SurfaceTexture surfaceTexture) {
                                // mCongressUtil must be set by the time the texture becomes ready.
                                surfaceTexture.setDefaultBufferSize(width, height);
                                mCongressUtil.setVideoSurface(uid, new Surface(surfaceTexture));
                            }
                        }, width, height);
                    } else {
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
