package com.dorviria.piplineext.codec;

import android.os.Handler;
import android.os.Looper;

import com.cosmos.mdlog.MDLog;
import com.immomo.baseutil.MediaLogsTools;
import com.immomo.baseutil.MediaStatisticModel;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.logger.IMediaLogger;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.meidautil.AudioQueueThread;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.AgoraVideoFrame;
import java.nio.ByteBuffer;

public class AgoraPushFilter extends MediaBaseCodecFilter implements IAudioFrameObserver, IAudioCodecInput, IMediaLogger, MomoProcessingPipeline.OnFPSRateListener {

    private boolean mRecommendedHardwareEncoderType = true;
    private RtcEngine mRtcEngine;
    private volatile boolean mStartPush = false;      //是否开始发流

    private AudioQueueThread mAudioQueue;
    private long mVideoEncodeSize = 0;
    private long mAudioEncodeSize = 0;

    private IRtcEngineEventHandler.RtcStats mRtcStats;
    private IAudioCodecInput.AudioFrameAvailabelCallback mAudioCallback;
    private boolean mAudioRecordStart = false;

    private MomoEventHandler.IMomoPostEvent mPostEvent;

    /**
     * 主播系数
     */
    private float mMasterAudioLevel = 1.0f;

    /**
     * 连麦系数
     */
    private float mSlaveAudioLevel = 1.0f;
    public int mSampleRate = 44100;
    private int mPcmNumsk = 0;
    private int fps = 0;
    private int renderUse = 0;
    private int codecUse = 0;

    private LinkMicParameters mParameters;

    protected int mRoomType = -1;
    private int mClientRole = 1;
    private Object mJoinChannalObj = new Object();
    private int mPostTextureNub = 0;
    private boolean mIsAgnoreSET = false;

    private boolean isAudioOnly = false;

    private volatile boolean mIsStartMusic = false;   //是否启动混音模式

    private pcmDataAvailableCallback mRecordPcmDataCallback;

    private int mRoomMode = 0;
    private int mVideoMixerBitratekbps = 750;

    private boolean mMuteSingerAudio = false;
    private boolean mMuteLocalVideo = false;

    private volatile boolean isRelease = false;

    private boolean mAgnoreMonitor = false;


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

    IRtcEngineEventHandler mEventHandler;

    /**
     * Fires event 4103 at most once. Storing a non-zero timestamp in onIsPublishing makes later
     * calls no-ops.
     */
    private void notifyPublished() {
        if (mediaLogsValOfPush.onIsPublishing == 0) {
            PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "AGORA_PUBLISHING");
            mPostEvent.postEventFromNative(4103, 0, 0, this);
            mediaLogsValOfPush.onIsPublishing = System.currentTimeMillis();
        }
    }

    /**
     * Goes through the same software path and always returns true, whether or not a frame was
     * pushed.
     */
    public boolean writeFakeFrame(ByteBuffer byteBuffer) {
        writeSoftEncodeData(byteBuffer);
        return true;
    }

    public void writeExternEncodeData(ByteBuffer buffer) {
    }

    public void writeSoftEncodeData(ByteBuffer byteBuffer) {
        long timeStamp = System.currentTimeMillis();
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "writevideo:" + byteBuffer.limit() + ";timeStamp:" + timeStamp);
        // This software-encoded path is used only when the hardware encoder type is off, pushing
        // has started, and local video is not muted.
        if (!mRecommendedHardwareEncoderType && mStartPush && !mMuteLocalVideo) {
            AgoraVideoFrame vf = new AgoraVideoFrame();
            vf.format = 1;
            vf.timeStamp = System.currentTimeMillis();
            vf.stride = mParameters.encodeWidth;
            vf.height = mParameters.encodeHeight;
            vf.rotation = 0;
            // Hands over the whole backing array regardless of position or limit. A buffer without
            // an accessible array throws here.
            vf.buf = byteBuffer.array();
            // The engine and isRelease are checked under mJoinChannalObj, so a push cannot
            // interleave with code holding the same lock.
            synchronized (mJoinChannalObj) {
                if (mRtcEngine != null && !isRelease) {
                    mRtcEngine.pushExternalVideoFrame(vf);
                }
            }
            mPostTextureNub++;
            // Publishing is reported after 30 pushed frames, or on the first frame when SEI
            // writing is ignored.
            if (mPostTextureNub >= 30 || mIsAgnoreSET) {
                notifyPublished();
            }
        }
    }

    public void writeAudioSample(SavedFrames buffer) {

    }

    private void writerTexturePrepare() {
        if (mRtcEngine != null) {
            // Texture input follows the hardware encoder flag; push mode is always on.
            mRtcEngine.setExternalVideoSource(true, mRecommendedHardwareEncoderType, true);
        }
    }

    @Override
    public void startAudioRecord() {
        mAudioRecordStart = true;
    }

    @Override
    public void stopAudioRecord() {
        mAudioRecordStart = false;
    }

    @Override
    public void setOnFrameAvailabelCallback(IAudioCodecInput.AudioFrameAvailabelCallback l) {
        mAudioCallback = l;
    }

    @Override
    public boolean getIsStart() {
        return mAudioRecordStart;
    }


    private int mAudioFrameIndex = 0;

    /**
     * Runs for each captured PCM frame. Local audio is copied into data, mixed with the wrapper
     * and the queued remote audio, and sent to the codec callback. The mixed result overwrites
     * samples in place. Always returns true.
     */
    public boolean onRecordFrame(byte[] samples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec) {

        // Logs only every 200th frame to limit log volume.
        if (mPcmNumsk % 200 == 0) {
            MDLog.v("Pipeline_Normal_pip->PIPLINE->AGORA", "onRecordFrame samples.len" + samples.length + " numOfSamples:" + numOfSamples);
        }
        mPcmNumsk++;
        SavedFrames mixdate = null;
        byte[] data = new byte[samples.length];
        // When the singer is muted, data stays an all-zero buffer of the same length, so every
        // later step sees silence rather than skipping the frame.
        if (!mMuteSingerAudio) {
            System.arraycopy(samples, 0, data, 0, samples.length);
        }

        if (mRecordPcmDataCallback != null) {
            // The rate is always passed as 44100, whatever samplesPerSec is; any channel count
            // other than 1 is flagged as stereo.
            mRecordPcmDataCallback.onPcmDateCallback(mParameters.mUid, data, 44100, channels != 1);
        }

        if (mMixAudioWrap != null) {
            ((ExtAudioWrapper) mMixAudioWrap).setSlaveAudioLevel(mSlaveAudioLevel);
            ((ExtAudioWrapper) mMixAudioWrap).setAudioRecorderBuffSize(2048, mParameters.audioRecoderSampleRate, channels, "Agora");
            mixdate = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(new SavedFrames(data, mSampleRate, channels));
            if (mixdate != null && mixdate.frameByteBuffer != null) {
                // Copies exactly samples.length bytes back into the engine's buffer, so the mixed
                // frame replaces the captured one.
                mixdate.frameByteBuffer.get(samples, 0, samples.length);
            }
        }
        SavedFrames mixOutdate = null;

        if (mAudioCallback != null && mAudioRecordStart) {
            if (mMixAudioWrap != null) {

                if (mAudioQueue != null) {
                    // The queue's master level is forced to 1 here; the master gain is applied
                    // elsewhere, not in this mix.
                    mAudioQueue.setMasterAudioLevel(1);
                    mixOutdate = mAudioQueue.getSurroundData();
                }

                //混合混音
                if (mixOutdate != null) {
                    ByteBuffer outBuffer = null;
                    if (mixdate != null) {
                        // Prefers the wrapper's mixed frame; without one, the raw or silenced data
                        // is mixed with the remote audio instead.
                        outBuffer = mAudioQueue.normalize_mix(mixdate.getFrameBytesData(), mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());

                    } else {
                        outBuffer = mAudioQueue.normalize_mix(data, mixOutdate.getFrameBytesData(), mixOutdate.getframeSize());
                    }

                    if (outBuffer != null) {
                        mixOutdate = new SavedFrames(outBuffer.array(), mixOutdate.getTimeStamp(), channels);
                    }
                }
            }

            if (mixOutdate != null) {

                byte[] loopData;
                if (channels == 1) {
                    // Whatever the capture layout, the callback always gets stereo frames,
                    // labelled with 2 channels below.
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
     * Role 2 forwards the remote audio straight to the callback. Other roles queue it so
     * onRecordFrame can mix it with local audio. Nothing happens unless both the queue and the
     * callback are set, even for role 2.
     */
    public boolean onPlaybackFrame(byte[] downSamples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec) {
        if (mAudioQueue != null && mAudioCallback != null) {

            if (this.mClientRole == 2) {
                byte[] loopData;
                // Upmixes only when the configured channel setting is not mono and the frame is
                // mono.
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
        // The codec fps is stored; the fps argument is not used.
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

    public void startSurroundMusic(String sound) {
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "startSurroundMusic");
        // Repeat starts are ignored. The flag is set only when an engine exists, yet the status
        // update below runs either way.
        if (mIsStartMusic)
            return;

        if (mRtcEngine != null) {
            mRtcEngine.startAudioMixing(sound, false, false, 1);
            mIsStartMusic = true;
        }
        setSurroundMusicStatus(null, 1, 0);
    }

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
     * Negative levels clamp to 0; there is no upper bound. The stored level is scaled by 1.3, but
     * the engine gets the unscaled value as a percentage: 0.8 stores 1.04 and sends 80.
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
     * Negative levels clamp to 0. The stored level is scaled by 0.8, while the engine gets the
     * unscaled percentage: 1.0 stores 0.8 and sends 100.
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

    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    Runnable mPauseMonitorR = null;

    public void pauseRecording() {
        mediaLogsReporters.mediaLogs("pauseRecording", "[" + MediaLogsTools.makeLogItem(new Object[]{this.hashCode()}) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "pauseRecording");
        if (mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(true);
        }

        // A pause that lasts 30 s is treated as the end of the stream. A host posts event 4353
        // with code 201 and reports a pusher error; a guest reports its own uid as offline with
        // reason 201. resumeRecording cancels this.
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

    public void resumeRecording() {
        mediaLogsReporters.mediaLogs("resumeRecording", "[" + MediaLogsTools.makeLogItem(new Object[]{this.hashCode()}) + "]");
        PipelineLog.getInstance().e("Pipeline_Normal_pip->PIPLINE->AGORA", "resumeRecording");
        if (mRtcEngine != null) {
            mRtcEngine.muteLocalAudioStream(false);
            // Push is marked started only when an engine exists.
            mStartPush = true;
        }

        if (mUIHandler != null) {
            mUIHandler.removeCallbacks(mPauseMonitorR);
        }

    }

    public long getAudioFrameCapture() {
        // Assumes 1024 samples per captured frame: 200 frames give 204800.
        return mPcmNumsk * 1024L;
    }

    public int getRenderToDisplayCost() {
        return renderUse;
    }

    public int getRenderToCodecSurfaceCost() {
        return codecUse;
    }

    public int getVideoFrameRate() {
        // While pushing, reports the local sent rate; otherwise reports the remote renderer's
        // output rate.
        if (mStartPush) {
            IRtcEngineEventHandler.LocalVideoStats mLocaLstats = getRtcLocalStats();
            if (mLocaLstats != null) {
                return mLocaLstats.sentFrameRate;
            }
        } else {
            IRtcEngineEventHandler.RemoteVideoStats mRemoteStats = getRtcRemoteStats();
            if (mRemoteStats != null) {
                return mRemoteStats.rendererOutputFrameRate;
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

    public int getVideoWidth() {
        // Reports 0 for audio-only sessions or when SEI writing is ignored.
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

    public int getMergeCanvasWidth() {
        // The width alone decides which pair is used: a positive merge width selects the merge
        // height too, even if that height is 0.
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

    public void setVideoMixerBitrate(int bitrate, int fps, int width, int height) {
        // Only the bitrate is kept, converted from bps to kbps with truncation: 750500 becomes
        // 750. The fps and size arguments are ignored.
        mVideoMixerBitratekbps = bitrate / 1000;
    }

    public void setRoomType(int RoomType) {
        mRoomType = RoomType;
    }


    public void setRoomMode(int mode, boolean useServerAudioMixer) {
        mRoomMode = mode;
    }

    public void setRoomMode(int mode) {
        mRoomMode = mode;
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

    private int mRemoteVideoEncodeSize = 0;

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
}
