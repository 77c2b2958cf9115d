package com.dorviria.piplineext.codec;
import android.media.MediaCodec;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.RequiresApi;
import com.immomo.baseutil.DebugLog;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.immomo.medialog.MediaConfigsForIJK;
import com.immomo.medialog.MemAndCpuStatistics;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.audiocore.AudioFileMixCallback;
import com.wushuangtech.audiocore.ExternalAudioProcessCallback;
import com.wushuangtech.audiocore.MyAudioApi;

import java.nio.ByteBuffer;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class WeilaPushFilter extends MediaCodecFilter
        implements AudioFileMixCallback, MuxerWrapper,
        EnterConfApiCallback,
        ExternalAudioProcessCallback, ExternalVideoModuleCallback, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

    private int mPostTextureNub;
    private String mChannelKey = "";
    private int mSendTotalByte;
    private AudioQueueThread mAudioQueue;
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    private int maxFps = 15;
    private int maxBitrate = 500000;

    private MRtcAudioHandler mRtcAudioHandler;

    private MRtcConnectHandler mMRtcConnectHandler;
    private MRtcChannelHandler mRtcChannelHandler;
    private MRtcTokenWillExpireHander mRtcTokenWillExpireHander;
    private MRtcVideoLossUpdataHandle mRtcLVideoLossUpdataHandle;
    private MRtcSurroundMusicHander mRtcSurroundMusicHander = null;
    private LinkMicParameters mParameters;
    private int[] encoderSize = new int[2];
    private MomoEventHandler.IMomoPostEvent mPostEvent;
    private int mAudioProfile = 0;
    private long preIDRTimeStampsMs = 0L;
    private long durationOfGopMs = 0L;
    private boolean mEnableExternStreamMode = false;
    @RequiresApi(api = 18)
    @Override
    public void startRecord(MRRecordParameters CoreParameters, EGLContext eglContext) {
        // Returns early when already running; mIsRunning is set by startMuxing, not here.
        if (mIsRunning) {
            return;
        }
        // Only LinkMicParameters are accepted; any other subclass throws InvalidParameterException
        // before any state is touched.
        if (!(CoreParameters instanceof LinkMicParameters)) {
            throw new InvalidParameterException("Parameters error");
        }

        MemAndCpuStatistics.getInstance().start();

        this.mediaLogsValOfPush.clientRole = mClientRole;
        if (this.mediaLogsValOfPush.clientRole == 1L) {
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

        // Role passed to enterRoom: client role 1 with isHost gives 1, client role 1 without
        // isHost gives 2, any other client role gives 3. It must be set before the enter-room
        // thread starts.
        if (mClientRole == 1) {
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
        // Dual-stream mode is applied before the room is entered, so it matches whether
        // writeSoftVideoSample_i forwards index 1 frames.
        EnterConfApi.getInstance().enableDualVideoStream(mEnableExternStreamMode);
        if (true == MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
            MyAudioApi.getInstance(getContext()).useHighQualityAudio(true);
        } else {
            MyAudioApi.getInstance(getContext()).useHighQualityAudio(false);
        }
        // Mixer setup and room entry run on their own thread so startRecord does not block on the
        // SDK.
        Thread audioInit_thread =  new Thread(new Runnable() {
            @Override
            public void run() {
                if (mParameters.isHost) {
                    // Hosts with mAudioProfile 4 or higher get 192 instead of 128 as the first
                    // mixer parameter; both use 44100 and 2.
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
                if (1 == MediaConfigsForIJK.getInstance().getEnableAudioHighQuality()
                        || MediaConfigsForIJK.getInstance().getEnableWeilaAudioMediaHeadSet()) {
                    setAudioHighQualityParameters(true);

                }
                mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
                // A failed enterRoom posts event 8448 and calls onPusherError only when mPostEvent
                // is set; otherwise the failure is silent.
                if (!EnterConfApi.getInstance().enterRoom(mChannelKey, mParameters.mMid, mParameters.mWeilaSessionId,
                        mUserRole, mParameters.mRtmpPath)) {
                    if (mPostEvent != null) {
                        mPostEvent.postEventFromNativeMomoCodec(8448, -1, 0, WeilaPushFilter.this);
                        onPusherError(8448, -1);
                    }
                }
            }
        }, getClass().getName() + "live-media-EnterRoomThread");
        audioInit_thread.start();
        // This reduces to !isRunSimulators || !isAudioOnly, so the encoder is skipped only for
        // audio-only runs on simulators.
        if (!mParameters.isRunSimulators || (mParameters.isRunSimulators && !isAudioOnly)) {
            super.startRecord(mrCoreParameters, eglContext);
        }

        // These limits are taken from the parameters after super.startRecord, overriding the
        // defaults of 15 and 500000.
        maxFps = mrCoreParameters.mCodecRate;
        maxBitrate = mrCoreParameters.videoBitrate;

        mediaLogsReporters.mediaLogs2(new Object[]{"startRecord"});
    }

    public void setAudioMixingPitch(int nPitchVal) {

    }

    /**
     * The audio queue is created once and kept across later start and stop calls.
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

    private int frame2 = 0;

    public boolean writeSampleData(int trackIndex, ByteBuffer buf, MediaCodec.BufferInfo info) {
        ByteBuffer sendbuf = buf;
        // When the payload size differs from the buffer limit, the data is copied into a new heap
        // buffer of exactly info.size bytes so sendbuf's limit equals the size passed on.
        if(info.size!=buf.limit())
        {
            buf.position(0);
            ByteBuffer buff = ByteBuffer.allocate(info.size);
            if (buff != null) {
                buff.clear();
                buff.position(0);
                buf.get(buff.array(), info.offset, info.size);
            }
            sendbuf = buff;
        }
        // Track 1 is audio and track 2 is video; other indices are dropped, and the method returns
        // true either way.
        switch (trackIndex) {
            case 1: {
                writeAudioPacket(sendbuf, info.size, info.flags);
                break;
            }
            case 2: {
                // Microseconds to milliseconds, e.g. 33366 µs becomes 33 ms; writeVideoPacket uses
                // this value for the GOP duration.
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
     * External frames go through index 1, which is sent only when mEnableExternStreamMode is true.
     */
    public void writeExternSoftVideoSample(ByteBuffer buffer) {
        DebugLog.e("WeilaPushFilter", "writeExternSoftVideoSample:");
        writeSoftVideoSample_i(buffer,1);
    }

    public void writeExternVideoExtradata(ByteBuffer adata, long size) {

    }

    private boolean writeSoftVideoSample_i(ByteBuffer buffer,int index) {
        boolean isKeyFrame = isKeyFrame(buffer, buffer.limit());
        ByteBuffer byteBuffer = decorateSoftVideoBuffer(buffer, buffer.limit(), isKeyFrame,index);

        frame2++;
        // frame2 is shared with writeVideoPacket, so this fires only when the combined count is
        // exactly 30.
        if (frame2 == 30) {
            notifyPublished();
        }

        // The SPS check runs after decorateSoftVideoBuffer, so decoration sees only the key-frame
        // test, while an SPS frame is still sent as FRAMETYPE_I.
        isKeyFrame |= isSPsFrame(buffer, buffer.limit());
        // Audio-only sessions return after the frame count, so the publish notification still
        // fires.
        if (isAudioOnly) return true;
        mSendTotalByte += byteBuffer.limit();
        mPostTextureNub++;

        // skip the 4-byte prefix before the NAL data
        ArrayList<byte[]> h264_nals = new ArrayList<>();
        // The buffer must hold at least 4 bytes; a shorter one gives a negative capacity and
        // allocate throws. The array passed on is exactly limit minus 4 bytes.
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
        // Index 0 is the main stream. Index 1 goes out as the dual stream only in extern stream
        // mode; otherwise it is counted but not sent.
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
            // GOP length uses wall-clock ms because soft buffers carry no timestamp. Key frames at
            // 10000 and 12000 ms give 2000. The first key frame only records its time.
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
    public boolean writeSoftVideoSample(ByteBuffer buffer) {
        return writeSoftVideoSample_i(buffer,0);
    }

    public void writeAudioPacket(ByteBuffer adata, int size, int frametype) {
        DebugLog.e("WeilaPushFilter", "wlwriteAudioPacket:" + size);

    }

    private boolean bReportPublishing = false;
    private boolean bReportRTMPPublished = false;
    private long mStartTick = 0;
    private void writeVideoPacket(ByteBuffer vdata,int size, int frametype, long pts) {
        frame2 += 1;
        mediaLogsValOfPush.vEncodeCount++;

        // Reported once, the first time the shared frame count reaches 30; mStartTick starts the 5
        // s wait below.
        if (!bReportPublishing && frame2 >= 30) {
            notifyPublished();
            bReportPublishing = true;
            mStartTick = System.currentTimeMillis();
            PipelineLog.getInstance().e("WeilaPushFilter", "微辣 报告 WEILA_PUBLISHING， 业务层应该将微辣推流器生效: ");
        }
        // Event 4104 is posted once, at least 5000 ms after the publishing report.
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
        // Logs only every 200th frame to keep per-frame logging down.
        if (frame2%200==0)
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
            // pts is the presentation time in ms, so GOP length here follows the encoder clock,
            // not the wall clock.
            if (preIDRTimeStampsMs !=0 && pts > preIDRTimeStampsMs) durationOfGopMs = pts - preIDRTimeStampsMs;
            preIDRTimeStampsMs = pts;
        }
    }



    public String getCurStringInfo() {
        return null;
    }


    private boolean mIsAgnoreSET = false;
    private int mUserRole = 1;
    private int mClientRole = 1;
    private String mMergeSei = null;
    private String mOrigSei = null;
    private MRtcPusherHandler mRtcPusherHandler;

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

    MRtcReceiveSeiHandler mReceiveSeiHandler = null;
    MRtcRealLayoutNotifyHander mRealLayoutNotifyHander = null;
    public void addMRtcRealLayloutHandler(MRtcRealLayoutNotifyHander handler) {
        mRealLayoutNotifyHander = handler;
    }

    /**
     * The handler runs on the main looper. The user id is read on the calling thread when the
     * layout change is posted, not when the handler runs.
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
    @Override
    public void setSei(String sei) {
        // The raw string is kept before getSei rewrites its timestamp.
        mOrigSei = sei;
        sei = getSei(sei);
        super.setSei(sei);
        // With no merge SEI, the same string goes out as both layout and SEI. Otherwise the merge
        // string is the layout and first argument, and the plain SEI is the second.
        if (mMergeSei == null) {
            // seiPlayLoad is read after super.setSei has run, and getSei sets a fresh timestamp
            // again.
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
    @Override
    public void setSei(String Mergesei, String sei) {
        sei = getSei(sei);
        super.setSei(sei);
        // Storing the merge SEI makes later single-argument setSei calls take the merged branch.
        mMergeSei = Mergesei;
        String seiStr = getSei(seiPlayLoad);
        String MergeStr = getSei(mMergeSei);
        EnterConfApi.getInstance().setSei(MergeStr, seiStr);
        ExternalVideoModule.getInstance().insertH264SeiContent(seiStr.getBytes());
        notifyRealLayloutChange(MergeStr.getBytes(), seiStr.getBytes());
    }

    /**
     * Null or empty input gives "". Input that is not JSON is returned unchanged. A JSON object
     * gets its "ts" replaced by getNetAnchorTime() and loses "conf" when mIsAgnoreSET is true, so
     * {"a":1,"ts":5} keeps "a" and gets the current anchor time as "ts".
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
    @Override
    public void setMergeSei(String sei) {
        // This only stores the value; nothing is sent until the next setSei call.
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


}
