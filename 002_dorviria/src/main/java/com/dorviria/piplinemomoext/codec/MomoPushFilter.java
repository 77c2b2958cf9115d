package com.dorviria.piplinemomoext.codec;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.H264FakePacket;
import com.dorviria.pipline.codec.MediaCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.PipelineLog;
import com.dorviria.pipline.logger.PiplineDifinition;
import com.dorviria.pipline.meidautil.MuxerWrapper;
import com.dorviria.piplinemomoext.input.audio.ExtAudioWrapper;
import com.dorviria.piplinemomoext.input.audio.MixAudioWrap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import project.android.imageprocessing.input.GLTextureOutputRenderer;
import rtmp.ingest.RtmpIngest;

/**
 * The plain push. Started by the pipeline, it encodes the frames of the render it is attached to
 * (video/avc, at the encode size of its parameters) and the captured sound (audio/mp4a-latm, mixed
 * with the surround music of its audio wrapper) with android.media.MediaCodec, and writes them to
 * its output: a local file through MediaMuxer, or a network URL (rtmp://) as an RTMP publisher.
 * The output is the path given with setStreamerInOutAndType, else the parameters' mRtmpPath.
 * <p>
 * A frame is read from its texture (glReadPixels, or the fake frame on simulators), scaled to the
 * encode size and encoded on the render thread; sound is encoded on the thread that captured it.
 * Every video frame carries the current SEI (unless ignoreWriterSEI), JSON SEI with "ts" set to
 * the net anchor time.
 * <p>
 * Events: an output that cannot be opened, or a connection lost while pushing, posts
 * ERROR_NETWORK (12545, onConnectError) for a URL and ERROR_FATAL (4353, onError) for a file, with
 * extra EXTRA_OPEN_FAILED or EXTRA_CONNECTION_LOST; an encoder that cannot start posts
 * ERROR_FATAL with EXTRA_ENCODER_FAILED. With dynamic scaling on, each step of the push size posts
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
    private static final int I_FRAME_INTERVAL = 2;
    private static final long DRAIN_TIMEOUT_US = 10000;
    private static final int DRAIN_TRIES = 50;
    private static final byte[] SEI_UUID = "dorviria.sei.v01".getBytes(StandardCharsets.US_ASCII);

    protected MomoEventHandler.IMomoPostEvent mPostEvent;

    private final Object mLock = new Object();
    private int mStreamerType = 10;
    private String mInPath;
    private String mOutPath;
    private final Map<Integer, String> mMomoParms = new LinkedHashMap<>();
    private boolean mReplaceStream;
    private boolean mDynamicScaling;
    private volatile boolean mPaused;

    private MuxerWrapper mMuxer;
    private RtmpMuxerWrapper mRtmp;
    private boolean mOutputClosed;
    private MediaCodec mVideoEncoder;
    private MediaCodec mAudioEncoder;
    private int mAudioSampleRate;
    private int mAudioChannels;

    private int mBaseWidth;
    private int mBaseHeight;
    private int mBaseBitrate;
    private int mWidth;
    private int mHeight;
    private int mBitrate;
    private int mScaleLevel;
    private int mCalmSeconds;
    private long mLastScaleCheck;

    private long mStartTime;
    private long mLastVideoPtsUs = -1;
    private long mAudioFrames;
    private long mLastAudioPtsUs = -1;
    private long mSendSize;
    private int mRecordDuration;
    private int mRecordWidth;
    private int mRecordHeight;

    private long mSecondStart;
    private int mFramesInSecond;
    private long mVideoBytesInSecond;
    private long mAudioBytesInSecond;

    private GLTextureOutputRenderer mSource;
    private int mFrameBuffer;
    private ByteBuffer mRgba;
    private byte[] mFrame;

    public MomoPushFilter(Context context, MomoEventHandler.IMomoPostEvent postEvent) {
        super(context);
        mPostEvent = postEvent;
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
        mInPath = inPath;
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
     * Kept and sent in the stream's metadata (under the key's number); a running RTMP push sends
     * its metadata again.
     */
    public int setMomoParms(int key, String value) {
        synchronized (mLock) {
            mMomoParms.put(key, value);
            if (mRtmp != null && !mOutputClosed) {
                mRtmp.writeMetaData(metaData());
            }
        }
        return 0;
    }

    /**
     * With dynamic scaling on, a network push steps its size (and bitrate) down while its link
     * cannot carry what it sends, and up again after SCALE_UP_SECONDS without a backlog. Off keeps
     * the size it has.
     */
    public void setDynamicScaling(boolean enable) {
        synchronized (mLock) {
            mDynamicScaling = enable;
            mCalmSeconds = 0;
        }
    }

    /**
     * Back to the size and bitrate of the parameters.
     */
    public void resetDynamicScaling() {
        synchronized (mLock) {
            mCalmSeconds = 0;
            if (mScaleLevel != 0) {
                mScaleLevel = 0;
                if (state == MomoCodec.MomoCodecState.START) {
                    applyScale();
                }
            }
        }
    }

    /**
     * Whether a later publisher of the same URL may take the stream over; this push then stops
     * sending without an error.
     */
    public void setReplaceStream(boolean replace) {
        synchronized (mLock) {
            mReplaceStream = replace;
            if (mRtmp != null) {
                mRtmp.setReplaceable(replace);
            }
        }
    }

    /**
     * No video frame is pushed until resumePusher; sound goes on.
     */
    public void pausePusher() {
        mPaused = true;
    }

    /**
     * The next frame is pushed as a key frame.
     */
    public void resumePusher() {
        synchronized (mLock) {
            mPaused = false;
            requestKeyFrame();
        }
    }

    /**
     * Milliseconds of stream pushed: while pushing so far, after stopRecord the whole push.
     */
    public int getRecordDuration() {
        synchronized (mLock) {
            return state == MomoCodec.MomoCodecState.START ? currentDuration() : mRecordDuration;
        }
    }

    /**
     * The size the video is pushed at (the encode size, or its scaled size).
     */
    public int getRecordWidth() {
        synchronized (mLock) {
            return state == MomoCodec.MomoCodecState.START ? mWidth : mRecordWidth;
        }
    }

    public int getRecordHeight() {
        synchronized (mLock) {
            return state == MomoCodec.MomoCodecState.START ? mHeight : mRecordHeight;
        }
    }

    /**
     * Bytes of encoded stream handed to the output so far.
     */
    public long getRtmpSendSize() {
        synchronized (mLock) {
            return mSendSize;
        }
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

    @Override
    public void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        synchronized (mLock) {
            if (state == MomoCodec.MomoCodecState.START) {
                return;
            }
            super.startRecord(parameters, eglContext);
            MRRecordParameters p = mrCoreParameters;
            mBaseWidth = even(p.encodeWidth);
            mBaseHeight = even(p.encodeHeight);
            mBaseBitrate = p.videoBitrate;
            mScaleLevel = 0;
            mCalmSeconds = 0;
            mWidth = mBaseWidth;
            mHeight = mBaseHeight;
            mBitrate = mBaseBitrate;
            mAudioSampleRate = p.audioRecoderSampleRate;
            mAudioChannels = p.audioRecoderChannelConfig == 2 ? 2 : 1;
            setRenderSize(mWidth, mHeight);
            mStartTime = SystemClock.uptimeMillis();
            mLastVideoPtsUs = -1;
            mLastAudioPtsUs = -1;
            mAudioFrames = 0;
            mSendSize = 0;
            mSecondStart = 0;
            mLastScaleCheck = mStartTime;
            mOutputClosed = false;

            String out = !TextUtils.isEmpty(mOutPath) ? mOutPath : p.mRtmpPath;
            boolean network = out != null && out.contains("://") && !out.startsWith("file://");
            mediaLogsValOfPush.UUID = UUID.randomUUID().toString();
            mediaLogsValOfPush.pushUrl = out;
            mediaLogsValOfPush.serverIp = network ? Uri.parse(out).getHost() : null;
            mediaLogsValOfPush.isSimulators = isRunSimulators ? 1 : 0;
            mediaLogsValOfPush.videoBitrateSetByuser = p.videoBitrate;
            mediaLogsValOfPush.audioBitrateSetByUser = p.audioBitrate;
            mediaLogsValOfPush.cdnVideoWidth = mWidth;
            mediaLogsValOfPush.cdnVideoHeight = mHeight;
            mediaLogsValOfPush.videoWidth = isAudioOnly ? 0 : mWidth;
            mediaLogsValOfPush.videoHeight = isAudioOnly ? 0 : mHeight;
            mediaLogsValOfPush.innerStartTime = System.currentTimeMillis();
            mediaLogsValOfPush.sendsize = 0;
            mediaLogsValOfPush.errcode = 0;
            PipelineLog.getInstance().d(TAG, "startRecord " + out + " " + mWidth + "x" + mHeight
                    + " audioOnly:" + isAudioOnly + " type:" + mStreamerType);

            try {
                mMuxer = openOutput(out, network);
            } catch (IOException e) {
                PipelineLog.getInstance().e(TAG, "output not opened: " + e.getMessage());
                fail(network ? ERROR_NETWORK : ERROR_FATAL, EXTRA_OPEN_FAILED);
                return;
            }
            try {
                mAudioEncoder = createAudioEncoder();
                if (!isAudioOnly) {
                    mVideoEncoder = createVideoEncoder(mWidth, mHeight, mBitrate);
                }
            } catch (IOException | RuntimeException e) {
                PipelineLog.getInstance().e(TAG, "encoder not started: " + e);
                releaseEncoders();
                closeOutput();
                fail(ERROR_FATAL, EXTRA_ENCODER_FAILED);
                return;
            }
            mMuxer.prepared(isAudioOnly ? 1 : 2);
            mMuxer.addMediaTrack(audioFormat(), 1);
            mMuxer.startMuxing();
            if (mRtmp != null) {
                mRtmp.setReplaceable(mReplaceStream);
                mRtmp.writeMetaData(metaData());
            }
            state = MomoCodec.MomoCodecState.START;
            setFilterState(CodecFilterState.FILTER_PLAY);
            mIsRunning = true;
            logPushStart();
        }
    }

    @Override
    public void stopRecord() {
        synchronized (mLock) {
            if (state == MomoCodec.MomoCodecState.START || mMuxer != null) {
                mRecordDuration = currentDuration();
                mRecordWidth = isAudioOnly ? 0 : mWidth;
                mRecordHeight = isAudioOnly ? 0 : mHeight;
                if (mVideoEncoder != null && !mOutputClosed) {
                    endStream(mVideoEncoder, 2);
                }
                if (mAudioEncoder != null && !mOutputClosed) {
                    endStream(mAudioEncoder, 1);
                }
                releaseEncoders();
                closeOutput();
                mediaLogsValOfPush.duration = mRecordDuration;
                mediaLogsValOfPush.sendsize = mSendSize;
                logPushStop();
                stopMediaLogsUpload();
                PipelineLog.getInstance().d(TAG, "stopRecord " + mRecordDuration + "ms " + mSendSize + " bytes");
            }
            mIsRunning = false;
            mSource = null;
            super.stopRecord();
        }
    }

    /**
     * A new size or bitrate from the parameters: the video encoder starts again with them.
     */
    @Override
    public void resetCodec(MomoSurfaceRender render, MRRecordParameters parameters) {
        super.resetCodec(render, parameters);
        synchronized (mLock) {
            if (state != MomoCodec.MomoCodecState.START) {
                return;
            }
            mBaseWidth = even(mrCoreParameters.encodeWidth);
            mBaseHeight = even(mrCoreParameters.encodeHeight);
            mBaseBitrate = mrCoreParameters.videoBitrate;
            mScaleLevel = 0;
            mCalmSeconds = 0;
            applyScale();
        }
    }

    @Override
    public void setVideoEncodeingBitRate(int bitrate) {
        super.setVideoEncodeingBitRate(bitrate);
        synchronized (mLock) {
            mBaseBitrate = bitrate;
            mBitrate = scaled(bitrate, mScaleLevel, 2);
            if (mVideoEncoder != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, mBitrate);
                mVideoEncoder.setParameters(bundle);
            }
        }
    }

    /**
     * A frame of the render: encoded on this (the render) thread.
     */
    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        texture_in = texture;
        synchronized (mLock) {
            mSource = source;
            encodeVideoFrame();
        }
    }

    /**
     * Captured sound: mixed by the audio wrapper, then encoded on the calling thread.
     */
    @Override
    public void writeAudioSample(SavedFrames frames) {
        if (frames == null || state != MomoCodec.MomoCodecState.START) {
            return;
        }
        SavedFrames mixed = frames;
        if (mMixAudioWrap instanceof ExtAudioWrapper) {
            mixed = ((ExtAudioWrapper) mMixAudioWrap).onAudioFrameAvailable(frames);
        }
        if (mixed == null || mixed.getFrameBytesData() == null) {
            return;
        }
        byte[] pcm = mixed.getFrameBytesData();
        int channels = mixed.getChannels() > 0 ? mixed.getChannels() : mAudioChannels;
        synchronized (mLock) {
            if (state != MomoCodec.MomoCodecState.START || mAudioEncoder == null || mOutputClosed) {
                return;
            }
            if (channels == 1 && mAudioChannels == 2) {
                pcm = MixAudioWrap.monoToStereo(pcm, pcm.length);
            } else if (channels == 2 && mAudioChannels == 1) {
                pcm = stereoToMono(pcm);
            }
            mediaLogsValOfPush.aCaptureSize += pcm.length;
            int frameBytes = 2 * mAudioChannels;
            int at = 0;
            int busy = 0;
            while (at + frameBytes <= pcm.length && !mOutputClosed && mAudioEncoder != null) {
                int in = mAudioEncoder.dequeueInputBuffer(DRAIN_TIMEOUT_US);
                if (in < 0) {
                    drain(mAudioEncoder, 1, false);
                    if (++busy >= DRAIN_TRIES) {
                        // The encoder takes no more input: the rest of the frame is dropped.
                        break;
                    }
                    continue;
                }
                busy = 0;
                ByteBuffer input = mAudioEncoder.getInputBuffer(in);
                input.clear();
                int n = Math.min(pcm.length - at, input.remaining());
                n -= n % frameBytes;
                input.put(pcm, at, n);
                long pts = mAudioFrames * 1000000L / mAudioSampleRate;
                mAudioEncoder.queueInputBuffer(in, 0, n, pts, 0);
                mAudioFrames += n / frameBytes;
                at += n;
                drain(mAudioEncoder, 1, false);
            }
        }
    }

    private void encodeVideoFrame() {
        if (state != MomoCodec.MomoCodecState.START || isAudioOnly || mVideoEncoder == null
                || mOutputClosed) {
            return;
        }
        checkScale();
        if (mPaused || mVideoEncoder == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        long pts = (now - mStartTime) * 1000L;
        if (pts <= mLastVideoPtsUs) {
            pts = mLastVideoPtsUs + 1;
        }
        int in = mVideoEncoder.dequeueInputBuffer(0);
        if (in < 0) {
            drain(mVideoEncoder, 2, false);
            return;
        }
        int size = mWidth * mHeight * 3 / 2;
        if (mFrame == null || mFrame.length != size) {
            mFrame = new byte[size];
        }
        readFrame(mFrame, mWidth, mHeight);
        ByteBuffer input = mVideoEncoder.getInputBuffer(in);
        input.clear();
        // The encoder's input buffer holds a whole frame of the size it was configured with.
        int n = Math.min(size, input.remaining());
        input.put(mFrame, 0, n);
        mVideoEncoder.queueInputBuffer(in, 0, n, pts, 0);
        mLastVideoPtsUs = pts;
        mediaLogsValOfPush.vCaptureCount++;
        drain(mVideoEncoder, 2, false);
        countSecond(now);
    }

    /**
     * The frame in NV12 at width x height: the fake frame on simulators, else the texture read
     * back and scaled.
     */
    private void readFrame(byte[] nv12, int width, int height) {
        if (isRunSimulators) {
            byte[] fake = H264FakePacket.fakeYUVFrame;
            if (fake == null) {
                fake = new byte[nv12.length];
                H264FakePacket.fakeYUVFrame = fake;
            }
            System.arraycopy(fake, 0, nv12, 0, Math.min(fake.length, nv12.length));
            return;
        }
        GLTextureOutputRenderer source = mSource;
        int sw = source != null ? source.getWidth() : 0;
        int sh = source != null ? source.getHeight() : 0;
        mediaLogsValOfPush.capWidth = sw;
        mediaLogsValOfPush.capHeight = sh;
        if (sw <= 0 || sh <= 0 || texture_in == 0) {
            return;
        }
        if (mRgba == null || mRgba.capacity() < sw * sh * 4) {
            mRgba = ByteBuffer.allocateDirect(sw * sh * 4).order(ByteOrder.nativeOrder());
        }
        if (mFrameBuffer == 0) {
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            mFrameBuffer = ids[0];
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture_in, 0);
        mRgba.clear();
        GLES20.glReadPixels(0, 0, sw, sh, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mRgba);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        rgbaToNv12(mRgba, sw, sh, nv12, width, height);
    }

    /**
     * Scales (nearest pixel) and converts an RGBA picture read from GL (bottom row first) to NV12.
     */
    private static void rgbaToNv12(ByteBuffer rgba, int sw, int sh, byte[] nv12, int width, int height) {
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            int sy = sh - 1 - (int) ((long) y * sh / height);
            for (int x = 0; x < width; x++) {
                int sx = (int) ((long) x * sw / width);
                int at = (sy * sw + sx) * 4;
                int r = rgba.get(at) & 0xff;
                int g = rgba.get(at + 1) & 0xff;
                int b = rgba.get(at + 2) & 0xff;
                nv12[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = uv + (y / 2) * width + x;
                    nv12[i] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    nv12[i + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * Takes what the encoder has ready and writes it to the output; with endOfStream waits for the
     * end of the stream.
     */
    private void drain(MediaCodec encoder, int track, boolean endOfStream) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int tries = 0;
        while (true) {
            int out = encoder.dequeueOutputBuffer(info, endOfStream ? DRAIN_TIMEOUT_US : 0);
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++tries >= DRAIN_TRIES) {
                    return;
                }
            } else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (track == 2 && mMuxer != null) {
                    mMuxer.addMediaTrack(encoder.getOutputFormat(), 2);
                    mMuxer.startMuxing();
                }
            } else if (out >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(out);
                if (data != null && info.size > 0 && !mOutputClosed) {
                    write(track, data, info);
                }
                encoder.releaseOutputBuffer(out, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        ByteBuffer sample = data;
        MediaCodec.BufferInfo sampleInfo = info;
        boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
        if (track == 2) {
            mediaLogsValOfPush.vEncodeCount++;
            mediaLogsValOfPush.vEncodeSize += info.size;
            String sei = config || mIgnoreWriterSEI ? null : seiText();
            if (!TextUtils.isEmpty(sei)) {
                byte[] decorated = withSei(data, info, sei);
                sample = ByteBuffer.wrap(decorated);
                sampleInfo = new MediaCodec.BufferInfo();
                sampleInfo.set(0, decorated.length, info.presentationTimeUs, info.flags);
            }
        } else {
            mediaLogsValOfPush.aEncodeSize += info.size;
        }
        if (!mMuxer.writeSampleData(track, sample, sampleInfo)) {
            outputFailed();
            return;
        }
        mSendSize += sampleInfo.size;
        mediaLogsValOfPush.sendsize = mSendSize;
        mediaLogsValOfPush.muxSize = mSendSize;
        if (track == 2) {
            mediaLogsValOfPush.vSendSize += sampleInfo.size;
            mVideoBytesInSecond += sampleInfo.size;
        } else {
            mediaLogsValOfPush.aSendSize += sampleInfo.size;
            mAudioBytesInSecond += sampleInfo.size;
            mLastAudioPtsUs = Math.max(mLastAudioPtsUs, info.presentationTimeUs);
        }
    }

    /**
     * The SEI the stream carries; JSON SEI gets "ts", the net anchor time.
     */
    private String seiText() {
        String sei = getSei();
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
     * The sample with an SEI NAL unit (user data unregistered) in front of it, in Annex B.
     */
    private static byte[] withSei(ByteBuffer data, MediaCodec.BufferInfo info, String sei) {
        byte[] payload = sei.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        rbsp.write(5);
        int size = SEI_UUID.length + payload.length;
        while (size >= 255) {
            rbsp.write(255);
            size -= 255;
        }
        rbsp.write(size);
        rbsp.write(SEI_UUID, 0, SEI_UUID.length);
        rbsp.write(payload, 0, payload.length);
        rbsp.write(0x80);
        byte[] raw = rbsp.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + info.size + 16);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(6);
        int zeros = 0;
        for (byte b : raw) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        byte[] frame = new byte[info.size];
        ByteBuffer from = data.duplicate();
        from.position(info.offset);
        from.get(frame);
        boolean startCode = frame.length >= 3 && frame[0] == 0 && frame[1] == 0
                && (frame[2] == 1 || (frame.length >= 4 && frame[2] == 0 && frame[3] == 1));
        if (!startCode) {
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
        }
        out.write(frame, 0, frame.length);
        return out.toByteArray();
    }

    private void outputFailed() {
        if (mOutputClosed) {
            return;
        }
        mOutputClosed = true;
        if (mRtmp != null && mRtmp.wasReplaced()) {
            PipelineLog.getInstance().d(TAG, "stream taken over by another publisher, push ends");
            state = MomoCodec.MomoCodecState.STOP;
            return;
        }
        PipelineLog.getInstance().e(TAG, "output lost");
        fail(mRtmp != null ? ERROR_NETWORK : ERROR_FATAL, EXTRA_CONNECTION_LOST);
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

    @Override
    public MuxerWrapper generateMuxerWrapper() {
        return mMuxer;
    }

    private void closeOutput() {
        if (mMuxer != null) {
            try {
                mMuxer.stopMuxing();
            } catch (RuntimeException e) {
                PipelineLog.getInstance().e(TAG, "output not closed cleanly: " + e);
            }
        }
        mMuxer = null;
        mRtmp = null;
    }

    private MediaCodec createVideoEncoder(int width, int height, int bitrate) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.max(1, mrCoreParameters.mCodecRate));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }
        return encoder;
    }

    private MediaCodec createAudioEncoder() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                mAudioSampleRate, mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mrCoreParameters.audioBitrate);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
        } catch (RuntimeException e) {
            encoder.release();
            throw e;
        }
        return encoder;
    }

    /**
     * The AAC track as the output gets it: its AudioSpecificConfig (AAC LC) as csd-0.
     */
    private MediaFormat audioFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                mAudioSampleRate, mAudioChannels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mrCoreParameters.audioBitrate);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig(mAudioSampleRate, mAudioChannels)));
        return format;
    }

    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    static byte[] audioSpecificConfig(int sampleRate, int channels) {
        int index = -1;
        for (int i = 0; i < AAC_RATES.length; i++) {
            if (AAC_RATES[i] == sampleRate) {
                index = i;
            }
        }
        if (index >= 0) {
            return new byte[]{(byte) ((2 << 3) | (index >> 1)), (byte) (((index & 1) << 7) | (channels << 3))};
        }
        // Frequency index 15: the rate follows in 24 bits.
        long bits = (2L << 35) | (15L << 31) | ((long) (sampleRate & 0xffffff) << 7) | ((long) channels << 3);
        return new byte[]{(byte) (bits >> 32), (byte) (bits >> 24), (byte) (bits >> 16), (byte) (bits >> 8),
                (byte) bits};
    }

    private Map<String, Object> metaData() {
        Map<String, Object> meta = new LinkedHashMap<>();
        if (!isAudioOnly) {
            meta.put("width", mWidth);
            meta.put("height", mHeight);
            meta.put("videodatarate", mBitrate / 1000);
            meta.put("framerate", mrCoreParameters.mCodecRate);
            meta.put("videocodecid", 7);
        }
        meta.put("audiodatarate", mrCoreParameters.audioBitrate / 1000);
        meta.put("audiosamplerate", mAudioSampleRate);
        meta.put("audiosamplesize", 16);
        meta.put("stereo", mAudioChannels == 2);
        meta.put("audiocodecid", 10);
        meta.put("streamertype", mStreamerType);
        for (Map.Entry<Integer, String> parm : mMomoParms.entrySet()) {
            meta.put(String.valueOf(parm.getKey()), parm.getValue());
        }
        return meta;
    }

    private void endStream(MediaCodec encoder, int track) {
        int in = encoder.dequeueInputBuffer(DRAIN_TIMEOUT_US);
        if (in >= 0) {
            long pts = track == 2 ? mLastVideoPtsUs + 1 : mAudioFrames * 1000000L / mAudioSampleRate;
            encoder.queueInputBuffer(in, 0, 0, Math.max(0, pts), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(encoder, track, true);
        }
    }

    private void releaseEncoders() {
        if (mVideoEncoder != null) {
            stopEncoder(mVideoEncoder);
            mVideoEncoder = null;
        }
        if (mAudioEncoder != null) {
            stopEncoder(mAudioEncoder);
            mAudioEncoder = null;
        }
    }

    private static void stopEncoder(MediaCodec encoder) {
        try {
            encoder.stop();
        } catch (IllegalStateException e) {
            PipelineLog.getInstance().e(TAG, "encoder stop: " + e);
        }
        encoder.release();
    }

    private void requestKeyFrame() {
        if (mVideoEncoder != null) {
            Bundle bundle = new Bundle();
            bundle.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            mVideoEncoder.setParameters(bundle);
        }
    }

    /**
     * Once a second with dynamic scaling on a network push: a send backlog of more than a second
     * of stream steps the size down, SCALE_UP_SECONDS without one step it up.
     */
    private void checkScale() {
        long now = SystemClock.uptimeMillis();
        if (!mDynamicScaling || mRtmp == null || now - mLastScaleCheck < 1000) {
            return;
        }
        mLastScaleCheck = now;
        long pending = mRtmp.getPendingBytes();
        long perSecond = (mBitrate + mrCoreParameters.audioBitrate) / 8;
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
            mediaLogsReporters.pushLevelChange(mStartTime, now, 0, mSendSize, down ? "down" : "up", mWidth,
                    mHeight, mBitrate, mediaLogsValOfPush.videoBitrate, oldBitrate, mrCoreParameters.mCodecRate);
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
        mWidth = even(scaled(mBaseWidth, mScaleLevel, 1));
        mHeight = even(scaled(mBaseHeight, mScaleLevel, 1));
        mBitrate = scaled(mBaseBitrate, mScaleLevel, 2);
        setRenderSize(mWidth, mHeight);
        mediaLogsValOfPush.videoWidth = isAudioOnly ? 0 : mWidth;
        mediaLogsValOfPush.videoHeight = isAudioOnly ? 0 : mHeight;
        PipelineLog.getInstance().d(TAG, "push size " + mWidth + "x" + mHeight + " bitrate " + mBitrate);
        if (isAudioOnly || mOutputClosed) {
            return;
        }
        if (mVideoEncoder != null) {
            drain(mVideoEncoder, 2, false);
            stopEncoder(mVideoEncoder);
            mVideoEncoder = null;
        }
        try {
            mVideoEncoder = createVideoEncoder(mWidth, mHeight, mBitrate);
        } catch (IOException | RuntimeException e) {
            PipelineLog.getInstance().e(TAG, "encoder not restarted: " + e);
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
        double factor = Math.pow(0.75, level * power);
        return (int) Math.round(value * factor);
    }

    private static int even(int value) {
        return Math.max(2, value & ~1);
    }

    private int currentDuration() {
        long last = Math.max(mLastVideoPtsUs, mLastAudioPtsUs);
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

    private static byte[] stereoToMono(byte[] stereo) {
        int frames = stereo.length / 4;
        byte[] mono = new byte[frames * 2];
        for (int i = 0; i < frames; i++) {
            int l = (short) ((stereo[4 * i] & 0xff) | (stereo[4 * i + 1] << 8));
            int r = (short) ((stereo[4 * i + 2] & 0xff) | (stereo[4 * i + 3] << 8));
            int m = (l + r) / 2;
            mono[2 * i] = (byte) m;
            mono[2 * i + 1] = (byte) (m >> 8);
        }
        return mono;
    }
}
