package com.dorviria.piplinemomoext.codec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGLContext;
import android.os.SystemClock;
import android.text.TextUtils;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.logger.PiplineDifinition;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import rtmp.ingest.RtmpIngest;

/**
 * The plain push. Started by the pipeline, it encodes (with the MediaCodec encoders of
 * MediaCodecFilter) the frames of the render it is attached to, at the encode size of its
 * parameters, and the captured sound, mixed first by its audio wrapper with the surround music;
 * the encoded samples go to its output: a local file through MediaMuxer, or a network URL
 * (rtmp://) as an RTMP publisher. The output is the path given with setStreamerInOutAndType, else
 * the parameters' mRtmpPath. Every video sample carries the current SEI (unless ignoreWriterSEI),
 * JSON SEI with "ts" set to the net anchor time.
 * <p>
 * Events: an output that cannot be opened, or one lost while pushing, posts ERROR_NETWORK (12545,
 * onConnectError) for a URL and ERROR_FATAL (4353, onError) for a file, with extra
 * EXTRA_OPEN_FAILED or EXTRA_CONNECTION_LOST; encoders that cannot start post ERROR_FATAL with
 * EXTRA_ENCODER_FAILED. With dynamic scaling on, each step of the push size posts
 * EVENT_PUSH_LEVEL_CHANGE (8197) with extra 1 (down) or 0 (up). The record-state events come from
 * the pipeline as it starts and stops the codec.
 */
public class MomoPushFilter extends MediaCodecFilter {
    private static final String TAG = PiplineDifinition.PIPELINE_TAG + "->MOMO";

    public static final int EVENT_PUSH_LEVEL_CHANGE = 8197;
    public static final int ERROR_FATAL = 4353;
    public static final int ERROR_NETWORK = 12545;
    public static final int EXTRA_OPEN_FAILED = -1;
    public static final int EXTRA_ENCODER_FAILED = -2;
    public static final int EXTRA_CONNECTION_LOST = 10;

    /** Each step down of dynamic scaling takes the size to 3/4, at most MAX_SCALE_LEVEL steps. */
    private static final int MAX_SCALE_LEVEL = 3;
    /** Seconds without a send backlog before dynamic scaling steps up again. */
    private static final int SCALE_UP_SECONDS = 5;
    private static final byte[] SEI_UUID = "dorviria.sei.v01".getBytes(StandardCharsets.US_ASCII);

    protected MomoEventHandler.IMomoPostEvent mPostEvent;

    private int mStreamerType = 10;
    private String mOutPath;
    private final Map<Integer, String> mMomoParms = new LinkedHashMap<>();
    private boolean mReplaceStream;
    private boolean mDynamicScaling;
    private volatile boolean mPaused;

    private MuxerWrapper mOutput;
    private RtmpMuxerWrapper mRtmp;
    private volatile boolean mOutputClosed;

    private int mBaseWidth;
    private int mBaseHeight;
    private int mBaseBitrate;
    private int mBitrate;
    private int mScaleLevel;
    private int mCalmSeconds;
    private long mLastScaleCheck;
    private long mSendSizeAtCheck;

    private volatile long mSendSize;
    private volatile long mLastPtsUs = -1;
    private int mRecordDuration;
    private int mRecordWidth;
    private int mRecordHeight;

    private long mSecondStart;
    private int mFramesInSecond;
    private long mVideoBytesInSecond;
    private long mAudioBytesInSecond;

    /**
     * What the encoders write to: the output, with the SEI put in front of each video sample and
     * the bytes, times and failures counted.
     */
    private final MuxerWrapper mMuxer = new MuxerWrapper() {
        @Override
        public int addMediaTrack(MediaFormat mediaFormat, int trackIndex) {
            MuxerWrapper output = mOutput;
            return output == null ? trackIndex : output.addMediaTrack(mediaFormat, trackIndex);
        }

        @Override
        public void prepared(int numberTracks) {
            MuxerWrapper output = mOutput;
            if (output != null) {
                output.prepared(numberTracks);
            }
        }

        @Override
        public void startMuxing() {
            MuxerWrapper output = mOutput;
            if (output != null) {
                output.startMuxing();
            }
        }

        @Override
        public void stopMuxing() {
            closeOutput();
        }

        @Override
        public boolean isStarting() {
            MuxerWrapper output = mOutput;
            return output != null && output.isStarting();
        }

        @Override
        public boolean writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            return writeSample(trackIndex, buffer, info);
        }

        @Override
        public boolean writeSoftAudioSample(ByteBuffer buffer) {
            MuxerWrapper output = mOutput;
            return output != null && output.writeSoftAudioSample(buffer);
        }

        @Override
        public boolean writeFakeFrame(ByteBuffer buffer) {
            MuxerWrapper output = mOutput;
            return output != null && output.writeFakeFrame(buffer);
        }
    };

    public MomoPushFilter(Context context, MomoEventHandler.IMomoPostEvent postEvent) {
        super(context);
        mPostEvent = postEvent;
        mEncodeAudio = true;
        mediaLogsValOfPush.codecFilterType = 1;
        mediaLogsValOfPush.clientRole = 1;
        mediaLogsValOfPush.publishType = "push";
        mediaLogsValOfPush.avFlag = 2;
    }

    /**
     * type: the streamer type (kept and reported to the audio wrapper); outPath: the output, a
     * file path or a URL; null leaves the parameters' mRtmpPath. Read when the push starts.
     */
    public void setStreamerInOutAndType(int type, String inPath, String outPath) {
        mStreamerType = type;
        mOutPath = outPath;
        mediaLogsReporters.mediaLogs("setStreamerInOutAndType", type + "," + inPath + "," + outPath);
    }

    public void setAvFlag(int flag) {
        mediaLogsValOfPush.avFlag = flag;
    }

    public void setBusinessType(int type) {
        mediaLogsValOfPush.businessType = type;
    }

    /**
     * Kept and sent in the stream's metadata (under the key's number); a running network push
     * sends its metadata again.
     */
    public synchronized int setMomoParms(int key, String value) {
        mMomoParms.put(key, value);
        if (mRtmp != null && !mOutputClosed) {
            mRtmp.writeMetaData(metaData());
        }
        return 0;
    }

    /**
     * With dynamic scaling on, a network push steps its size (to 3/4, bitrate to 9/16) down while
     * its link cannot carry what it sends, and up again after SCALE_UP_SECONDS without a backlog.
     * Off keeps the size it has.
     */
    public synchronized void setDynamicScaling(boolean enable) {
        mDynamicScaling = enable;
        mCalmSeconds = 0;
    }

    /**
     * Back to the size and bitrate of the parameters.
     */
    public synchronized void resetDynamicScaling() {
        mCalmSeconds = 0;
        if (mScaleLevel != 0) {
            mScaleLevel = 0;
            if (state == MomoCodec.MomoCodecState.START) {
                applyScale();
            }
        }
    }

    /**
     * Whether a later publisher of the same URL may take the stream over; this push then stops
     * sending, without an error.
     */
    public synchronized void setReplaceStream(boolean replace) {
        mReplaceStream = replace;
        if (mRtmp != null) {
            mRtmp.setReplaceable(replace);
        }
    }

    /**
     * No video frame is pushed until resumePusher; the sound goes on.
     */
    public void pausePusher() {
        mPaused = true;
    }

    public void resumePusher() {
        mPaused = false;
    }

    /**
     * Milliseconds of stream pushed: while pushing so far, after stopRecord the whole push.
     */
    public synchronized int getRecordDuration() {
        return state == MomoCodec.MomoCodecState.START ? currentDuration() : mRecordDuration;
    }

    /**
     * The size the video is pushed at: the encode size, or its scaled size; 0 for sound only.
     */
    public synchronized int getRecordWidth() {
        return state == MomoCodec.MomoCodecState.START ? pushWidth() : mRecordWidth;
    }

    public synchronized int getRecordHeight() {
        return state == MomoCodec.MomoCodecState.START ? pushHeight() : mRecordHeight;
    }

    /**
     * Bytes of encoded stream handed to the output so far.
     */
    public long getRtmpSendSize() {
        return mSendSize;
    }

    /**
     * The wrapper mixes the surround music into the sound this push encodes.
     */
    @Override
    public void addExtAudio(ISurroundMusic surroundMusic) {
        super.addExtAudio(surroundMusic);
        if (mMixAudioWrap instanceof ExtAudioWrapper) {
            ((ExtAudioWrapper) mMixAudioWrap).setAudioWrapperListener(new ExtAudioWrapper.PushFilterAudioWrapperListener() {
                @Override
                public void OnStartSurroundMusic(String path) {
                    mediaLogsReporters.mediaLogs("startSurroundMusic", path);
                }

                @Override
                public void OnStopSurroundMusic() {
                    mediaLogsReporters.mediaLogs("stopSurroundMusic", "");
                }

                @Override
                public int getStreamerType() {
                    return mStreamerType;
                }

                @Override
                public void setHeadSet(boolean headSet) {
                    mediaLogsReporters.mediaLogs2("hasHeadSet", headSet);
                }
            });
        }
    }

    /**
     * The encoder of the push posts its events as the push does.
     */
    @Override
    public MediaEncoderWrapper getEncoderWrapper() {
        return new MediaEncoderWrapper(mPostEvent);
    }

    @Override
    public MuxerWrapper generateMuxerWrapper() {
        return mOutput != null ? mMuxer : null;
    }

    @Override
    public synchronized void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        if (state == MomoCodec.MomoCodecState.START) {
            return;
        }
        setParameters(parameters);
        MRRecordParameters p = getParameters();
        mBaseWidth = p.encodeWidth;
        mBaseHeight = p.encodeHeight;
        mBaseBitrate = p.videoBitrate;
        mBitrate = mBaseBitrate;
        mScaleLevel = 0;
        mCalmSeconds = 0;
        mLastScaleCheck = SystemClock.uptimeMillis();
        mSendSize = 0;
        mSendSizeAtCheck = 0;
        mLastPtsUs = -1;
        mSecondStart = 0;
        mOutputClosed = false;

        String out = !TextUtils.isEmpty(mOutPath) ? mOutPath : p.mRtmpPath;
        boolean network = out != null && out.contains("://") && !out.startsWith("file://");
        mediaLogsValOfPush.UUID = UUID.randomUUID().toString();
        mediaLogsValOfPush.userid = p.mUid;
        mediaLogsValOfPush.pushUrl = out;
        mediaLogsValOfPush.serverIp = network ? Uri.parse(out).getHost() : null;
        mediaLogsValOfPush.isSimulators = p.isRunSimulators ? 1 : 0;
        mediaLogsValOfPush.videoBitrateSetByuser = p.videoBitrate;
        mediaLogsValOfPush.audioBitrateSetByUser = p.audioBitrate;
        mediaLogsValOfPush.cdnVideoWidth = p.encodeWidth;
        mediaLogsValOfPush.cdnVideoHeight = p.encodeHeight;
        mediaLogsValOfPush.videoWidth = isAudioOnly ? 0 : p.encodeWidth;
        mediaLogsValOfPush.videoHeight = isAudioOnly ? 0 : p.encodeHeight;
        mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
        mediaLogsValOfPush.sendsize = 0;
        mediaLogsValOfPush.errcode = 0;
        PipelineLog.getInstance().d(TAG, "startRecord " + out + " " + p.encodeWidth + "x" + p.encodeHeight
                + " audioOnly:" + isAudioOnly + " type:" + mStreamerType);

        try {
            mOutput = openOutput(out, network);
        } catch (IOException e) {
            PipelineLog.getInstance().e(TAG, "output not opened: " + e.getMessage());
            fail(network ? ERROR_NETWORK : ERROR_FATAL, EXTRA_OPEN_FAILED);
            return;
        }
        super.startRecord(parameters, eglContext);
        MediaEncoderWrapper encoder = mEncoder;
        if (encoder == null || (!isAudioOnly && !encoder.isVideoStarted()) || !encoder.isAudioStarted()) {
            PipelineLog.getInstance().e(TAG, "encoders not started");
            super.stopRecord();
            closeOutput();
            fail(ERROR_FATAL, EXTRA_ENCODER_FAILED);
            return;
        }
        if (mRtmp != null) {
            mRtmp.setReplaceable(mReplaceStream);
            mRtmp.writeMetaData(metaData());
        }
        state = MomoCodec.MomoCodecState.START;
        logPushStart();
    }

    @Override
    public synchronized void stopRecord() {
        boolean pushed = state == MomoCodec.MomoCodecState.START || mOutput != null;
        if (pushed) {
            mRecordWidth = pushWidth();
            mRecordHeight = pushHeight();
        }
        super.stopRecord();
        closeOutput();
        if (pushed) {
            mRecordDuration = currentDuration();
            mediaLogsValOfPush.duration = mRecordDuration;
            mediaLogsValOfPush.sendsize = mSendSize;
            logPushStop();
            stopMediaLogsUpload();
            PipelineLog.getInstance().d(TAG, "stopRecord " + mRecordDuration + "ms " + mSendSize + " bytes");
        }
    }

    /**
     * New parameters (a new push size): the dynamic scaling starts again from their size.
     */
    @Override
    public synchronized void resetCodec(MomoSurfaceRender render, MRRecordParameters parameters) {
        super.resetCodec(render, parameters);
        MRRecordParameters p = getParameters();
        if (p == null || state != MomoCodec.MomoCodecState.START) {
            return;
        }
        boolean sizeChanged = p.encodeWidth != mBaseWidth || p.encodeHeight != mBaseHeight;
        mBaseWidth = p.encodeWidth;
        mBaseHeight = p.encodeHeight;
        mBaseBitrate = p.videoBitrate;
        mCalmSeconds = 0;
        if (mScaleLevel != 0) {
            mScaleLevel = 0;
            applyScale();
        } else if (sizeChanged && mRtmp != null) {
            mBitrate = mBaseBitrate;
            mRtmp.writeMetaData(metaData());
        }
    }

    @Override
    public synchronized void setVideoEncodeingBitRate(int bitrate) {
        super.setVideoEncodeingBitRate(bitrate);
        mBaseBitrate = bitrate;
        mBitrate = scaled(bitrate, mScaleLevel, 2);
        if (mScaleLevel != 0 && mEncoder != null) {
            mEncoder.setVideoBitrate(mBitrate);
        }
    }

    /**
     * A frame of the render, on the render thread: not pushed while paused.
     */
    @Override
    public synchronized void rendFrameBufferToCodec() {
        if (state != MomoCodec.MomoCodecState.START || mOutputClosed) {
            return;
        }
        checkScale();
        if (mPaused) {
            return;
        }
        super.rendFrameBufferToCodec();
        countSecond(SystemClock.uptimeMillis());
    }

    /**
     * Captured sound: mixed by the audio wrapper, then encoded at the channels of the parameters,
     * on the calling thread.
     */
    @Override
    public void writeAudioSample(SavedFrames frames) {
        if (frames == null || state != MomoCodec.MomoCodecState.START || mOutputClosed) {
            return;
        }
        SavedFrames mixed = frames;
        if (mMixAudioWrap instanceof ExtAudioWrapper) {
            mixed = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(frames);
        }
        if (mixed == null || mixed.getFrameBytesData() == null) {
            return;
        }
        MRRecordParameters p = getParameters();
        int channels = p.audioRecoderChannelConfig == 2 ? 2 : 1;
        int frameChannels = mixed.getChannels() > 0 ? mixed.getChannels() : channels;
        byte[] pcm = mixed.getFrameBytesData();
        if (frameChannels == 1 && channels == 2) {
            pcm = MixAudioWrap.monoToStereo(pcm, pcm.length);
        } else if (frameChannels == 2 && channels == 1) {
            pcm = MixAudioWrap.stereoToMono(pcm);
        }
        synchronized (this) {
            // New channels (pushSingle): the AAC encoder and the stream's metadata follow them.
            if (mEncoder != null && mEncoder.getChannels() != channels) {
                mEncoder.startAudio(p.audioRecoderSampleRate, channels, p.audioBitrate);
                if (mRtmp != null) {
                    mRtmp.writeMetaData(metaData());
                }
            }
        }
        mediaLogsValOfPush.aCaptureSize += pcm.length;
        super.writeAudioSample(new SavedFrames(pcm, mixed.getTimeStamp(), channels));
    }

    /**
     * The encoded picture led by an SEI NAL unit (user data unregistered) with the current SEI,
     * unless SEI writing is ignored or there is none.
     */
    @Override
    public ByteBuffer decorateVideoBuffer(ByteBuffer buffer, int size, boolean isKeyFrame) {
        byte[] frame = new byte[Math.max(0, Math.min(size, buffer.remaining()))];
        buffer.duplicate().get(frame);
        byte[] sei = mIgnoreWriterSEI ? null : seiNal(seiText(), SEI_UUID);
        if (sei == null) {
            return ByteBuffer.wrap(frame);
        }
        // The frame gets a start code of its own if it has none.
        boolean startCode = frame.length >= 3 && frame[0] == 0 && frame[1] == 0
                && (frame[2] == 1 || (frame.length >= 4 && frame[2] == 0 && frame[3] == 1));
        ByteBuffer out = ByteBuffer.allocate(sei.length + (startCode ? 0 : 4) + frame.length);
        out.put(sei);
        if (!startCode) {
            out.put(new byte[]{0, 0, 0, 1});
        }
        out.put(frame);
        out.flip();
        return out;
    }

    private boolean writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        MuxerWrapper output = mOutput;
        if (output == null || mOutputClosed) {
            return false;
        }
        ByteBuffer sample = data;
        MediaCodec.BufferInfo sampleInfo = info;
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (track == MediaEncoderWrapper.TRACK_VIDEO) {
            mediaLogsValOfPush.vEncodeCount++;
            mediaLogsValOfPush.vEncodeSize += info.size;
            if (!config) {
                ByteBuffer from = data.duplicate();
                from.position(info.offset);
                from.limit(info.offset + info.size);
                sample = decorateVideoBuffer(from, info.size,
                        (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0);
                sampleInfo = new MediaCodec.BufferInfo();
                sampleInfo.set(0, sample.remaining(), info.presentationTimeUs, info.flags);
            }
        } else {
            mediaLogsValOfPush.aEncodeSize += info.size;
        }
        if (!output.writeSampleData(track, sample, sampleInfo)) {
            outputFailed();
            return false;
        }
        mSendSize += sampleInfo.size;
        mLastPtsUs = Math.max(mLastPtsUs, info.presentationTimeUs);
        mediaLogsValOfPush.sendsize = mSendSize;
        mediaLogsValOfPush.muxSize = mSendSize;
        if (track == MediaEncoderWrapper.TRACK_VIDEO) {
            mediaLogsValOfPush.vSendSize += sampleInfo.size;
            mVideoBytesInSecond += sampleInfo.size;
        } else {
            mediaLogsValOfPush.aSendSize += sampleInfo.size;
            mAudioBytesInSecond += sampleInfo.size;
        }
        return true;
    }

    /**
     * The SEI the stream carries; JSON SEI gets "ts", the net anchor time.
     */
    private String seiText() {
        String sei = seiPlayLoad;
        if (TextUtils.isEmpty(sei)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(sei);
            json.put("ts", getNetAnchorTime());
            return json.toString();
        } catch (JSONException e) {
            return sei;
        }
    }

    /**
     * The output failed a write: a stream taken over by another publisher (with replace on) ends
     * quietly, anything else is reported.
     */
    private void outputFailed() {
        if (mOutputClosed) {
            return;
        }
        mOutputClosed = true;
        RtmpMuxerWrapper rtmp = mRtmp;
        if (rtmp != null && rtmp.wasReplaced()) {
            PipelineLog.getInstance().d(TAG, "stream taken over by another publisher, push ends");
            state = MomoCodec.MomoCodecState.STOP;
            return;
        }
        PipelineLog.getInstance().e(TAG, "output lost");
        fail(rtmp != null ? ERROR_NETWORK : ERROR_FATAL, EXTRA_CONNECTION_LOST);
    }

    private void fail(int what, int extra) {
        state = MomoCodec.MomoCodecState.WAIT;
        mediaLogsValOfPush.errcode = extra;
        if (mPostEvent != null) {
            mPostEvent.postEventFromNative(what, extra, 0, this);
        }
        onPusherError(what, extra);
    }

    private MuxerWrapper openOutput(String out, boolean network) throws IOException {
        if (TextUtils.isEmpty(out)) {
            throw new IOException("no output");
        }
        if (network) {
            mRtmp = new RtmpMuxerWrapper(RtmpIngest.publish(out));
            return mRtmp;
        }
        mRtmp = null;
        String path = out.startsWith("file://") ? Uri.parse(out).getPath() : out;
        return new FileMuxerWrapper(path);
    }

    private synchronized void closeOutput() {
        MuxerWrapper output = mOutput;
        mOutput = null;
        mRtmp = null;
        if (output != null) {
            try {
                output.stopMuxing();
            } catch (RuntimeException e) {
                PipelineLog.getInstance().e(TAG, "output not closed cleanly: " + e);
            }
        }
    }

    private Map<String, Object> metaData() {
        MRRecordParameters p = getParameters();
        Map<String, Object> meta = new LinkedHashMap<>();
        if (!isAudioOnly) {
            meta.put("width", pushWidth());
            meta.put("height", pushHeight());
            meta.put("videodatarate", mBitrate / 1000);
            meta.put("framerate", p.mCodecRate);
            meta.put("videocodecid", 7);
        }
        meta.put("audiodatarate", p.audioBitrate / 1000);
        meta.put("audiosamplerate", p.audioRecoderSampleRate);
        meta.put("audiosamplesize", 16);
        meta.put("stereo", p.audioRecoderChannelConfig == 2);
        meta.put("audiocodecid", 10);
        meta.put("streamertype", mStreamerType);
        for (Map.Entry<Integer, String> parm : mMomoParms.entrySet()) {
            meta.put(String.valueOf(parm.getKey()), parm.getValue());
        }
        return meta;
    }

    private int pushWidth() {
        MediaEncoderWrapper encoder = mEncoder;
        if (isAudioOnly) {
            return 0;
        }
        return encoder != null && encoder.isVideoStarted() ? encoder.getWidth() : scaled(mBaseWidth, mScaleLevel, 1);
    }

    private int pushHeight() {
        MediaEncoderWrapper encoder = mEncoder;
        if (isAudioOnly) {
            return 0;
        }
        return encoder != null && encoder.isVideoStarted() ? encoder.getHeight() : scaled(mBaseHeight, mScaleLevel, 1);
    }

    /**
     * Once a second with dynamic scaling on a network push: a send backlog of more than what was
     * sent in the last second steps the size down, SCALE_UP_SECONDS without a backlog step it up.
     */
    private void checkScale() {
        long now = SystemClock.uptimeMillis();
        RtmpMuxerWrapper rtmp = mRtmp;
        if (!mDynamicScaling || rtmp == null || isAudioOnly || now - mLastScaleCheck < 1000) {
            return;
        }
        mLastScaleCheck = now;
        long pending = rtmp.getPendingBytes();
        long perSecond = mSendSize - mSendSizeAtCheck;
        mSendSizeAtCheck = mSendSize;
        int level = mScaleLevel;
        if (pending > perSecond) {
            mCalmSeconds = 0;
            if (mScaleLevel < MAX_SCALE_LEVEL) {
                mScaleLevel++;
            }
        } else if (pending == 0) {
            if (++mCalmSeconds >= SCALE_UP_SECONDS && mScaleLevel > 0) {
                mScaleLevel--;
                mCalmSeconds = 0;
            }
        } else {
            mCalmSeconds = 0;
        }
        if (level != mScaleLevel) {
            int oldBitrate = mBitrate;
            applyScale();
            boolean down = mScaleLevel > level;
            mediaLogsReporters.pushLevelChange(mediaLogsValOfPush.innerStartTime, System.currentTimeMillis(), 0,
                    mSendSize, down ? "down" : "up", pushWidth(), pushHeight(), mBitrate,
                    mediaLogsValOfPush.videoBitrate, oldBitrate, getParameters().mCodecRate);
            if (mPostEvent != null) {
                mPostEvent.postEventFromNative(EVENT_PUSH_LEVEL_CHANGE, down ? 1 : 0, 0, this);
            }
        }
    }

    /**
     * The video encoder starts again at the size and bitrate of the scale level; a network push
     * sends its new metadata.
     */
    private void applyScale() {
        int width = even(scaled(mBaseWidth, mScaleLevel, 1));
        int height = even(scaled(mBaseHeight, mScaleLevel, 1));
        mBitrate = scaled(mBaseBitrate, mScaleLevel, 2);
        setRenderSize(width, height);
        mediaLogsValOfPush.videoWidth = isAudioOnly ? 0 : width;
        mediaLogsValOfPush.videoHeight = isAudioOnly ? 0 : height;
        PipelineLog.getInstance().d(TAG, "push size " + width + "x" + height + " bitrate " + mBitrate);
        MediaEncoderWrapper encoder = mEncoder;
        if (isAudioOnly || mOutputClosed || encoder == null) {
            return;
        }
        if (!encoder.startVideo(width, height, mBitrate, getParameters().mCodecRate)) {
            fail(ERROR_FATAL, EXTRA_ENCODER_FAILED);
            return;
        }
        if (mRtmp != null) {
            mRtmp.writeMetaData(metaData());
        }
    }

    /**
     * value * (3/4)^(level * power).
     */
    private static int scaled(int value, int level, int power) {
        return (int) Math.round(value * Math.pow(0.75, level * power));
    }

    private static int even(int value) {
        return Math.max(2, value & ~1);
    }

    private int currentDuration() {
        long last = mLastPtsUs;
        return last < 0 ? 0 : (int) (last / 1000);
    }

    /**
     * The frame rate and bitrates of the last second, for the watch log.
     */
    private void countSecond(long now) {
        if (mSecondStart == 0) {
            mSecondStart = now;
        }
        mFramesInSecond++;
        long elapsed = now - mSecondStart;
        if (elapsed >= 1000) {
            mediaLogsValOfPush.videoFramerate = (int) (mFramesInSecond * 1000L / elapsed);
            mediaLogsValOfPush.videoBitrate = (int) (mVideoBytesInSecond * 8000L / elapsed);
            mediaLogsValOfPush.audioBitrate = (int) (mAudioBytesInSecond * 8000L / elapsed);
            mSecondStart = now;
            mFramesInSecond = 0;
            mVideoBytesInSecond = 0;
            mAudioBytesInSecond = 0;
        }
    }
}
