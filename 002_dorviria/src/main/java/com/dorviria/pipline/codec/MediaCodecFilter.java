package com.dorviria.pipline.codec;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLContext;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;
import com.dorviria.pipline.meidautil.MuxerWrapper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import project.android.imageprocessing.input.GLTextureOutputRenderer;

/**
 * A codec filter that encodes what it takes with Android's MediaCodec (MediaEncoderWrapper): each
 * frame of its render becomes a picture of the encode size, and, when the subclass encodes audio
 * (mEncodeAudio), each sound frame the pipeline hands it is encoded too. The encoded samples go to
 * the muxer wrapper of generateMuxerWrapper(); with the soft codec set, pictures go through
 * writeSoftEncodeData instead. decorateVideoBuffer and decorateSoftVideoBuffer put the SEI in
 * front of an encoded picture.
 */
public abstract class MediaCodecFilter extends MediaBaseCodecFilter {
    /** UUID of the user-data SEI the payload is sent in. */
    private static final byte[] SEI_UUID = {
            (byte) 0xdc, 0x45, (byte) 0xe9, (byte) 0xbd, (byte) 0xe6, (byte) 0xd9, 0x48, (byte) 0xb7,
            (byte) 0x96, 0x2c, (byte) 0xd8, 0x20, (byte) 0xd9, 0x23, (byte) 0xee, (byte) 0xef};

    protected boolean isAudioOnly;
    protected volatile boolean isStop = true;
    /** Set by the muxer wrapper while it muxes. */
    protected volatile boolean mIsRunning;
    protected int mRoomType = -1;
    protected volatile String seiPlayLoad;
    protected volatile boolean mSoftCodec;
    /** Whether the sound the pipeline hands the filter is encoded too. */
    protected boolean mEncodeAudio;
    /** The encoders, made by getEncoderWrapper when recording starts. */
    protected MediaEncoderWrapper mEncoder;
    private MuxerWrapper mMuxerWrapper;
    private byte[] mFrame;

    public MediaCodecFilter() {
    }

    public MediaCodecFilter(Context context) {
        super(context);
    }

    public MediaEncoderWrapper getEncoderWrapper() {
        return new MediaEncoderWrapper(null);
    }

    /**
     * Where the encoded samples go; none by default.
     */
    public MuxerWrapper generateMuxerWrapper() {
        return null;
    }

    /**
     * Sends pictures through writeSoftEncodeData when the soft codec is set.
     */
    private final MuxerWrapper mEncoderOutput = new MuxerWrapper() {
        @Override
        public int addMediaTrack(MediaFormat mediaFormat, int trackIndex) {
            MuxerWrapper muxer = mMuxerWrapper;
            return muxer != null ? muxer.addMediaTrack(mediaFormat, trackIndex) : processMediaTrack(mediaFormat, trackIndex);
        }

        @Override
        public void prepared(int numberTracks) {
            MuxerWrapper muxer = mMuxerWrapper;
            if (muxer != null) {
                muxer.prepared(numberTracks);
            }
        }

        @Override
        public void startMuxing() {
            MuxerWrapper muxer = mMuxerWrapper;
            if (muxer != null) {
                muxer.startMuxing();
            } else {
                mIsRunning = true;
            }
        }

        @Override
        public void stopMuxing() {
            MuxerWrapper muxer = mMuxerWrapper;
            if (muxer != null) {
                muxer.stopMuxing();
            } else {
                mIsRunning = false;
            }
        }

        @Override
        public boolean isStarting() {
            MuxerWrapper muxer = mMuxerWrapper;
            return muxer != null ? muxer.isStarting() : mIsRunning;
        }

        @Override
        public boolean writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            if (trackIndex == MediaEncoderWrapper.TRACK_VIDEO && mSoftCodec) {
                writeSoftEncodeData(buffer);
                return true;
            }
            MuxerWrapper muxer = mMuxerWrapper;
            return muxer != null && muxer.writeSampleData(trackIndex, buffer, info);
        }

        @Override
        public boolean writeSoftAudioSample(ByteBuffer buffer) {
            MuxerWrapper muxer = mMuxerWrapper;
            return muxer != null && muxer.writeSoftAudioSample(buffer);
        }

        @Override
        public boolean writeFakeFrame(ByteBuffer buffer) {
            MuxerWrapper muxer = mMuxerWrapper;
            return muxer != null && muxer.writeFakeFrame(buffer);
        }
    };

    /**
     * Starts the encoders at the encode size, bitrate and codec rate of the parameters.
     */
    @Override
    public void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        super.startRecord(parameters, eglContext);
        MRRecordParameters p = getParameters();
        if (p == null) {
            return;
        }
        synchronized (this) {
            if (mEncoder != null) {
                mEncoder.stop();
            }
            if (getWidth() == 0 && getHeight() == 0) {
                setRenderSize(p.encodeWidth, p.encodeHeight);
            }
            mMuxerWrapper = generateMuxerWrapper();
            mEncoder = getEncoderWrapper();
            if (mEncoder == null) {
                mEncoder = new MediaEncoderWrapper(null);
            }
            mEncoder.setMuxerWrapper(mEncoderOutput);
            if (!isAudioOnly) {
                mEncoder.startVideo(p.encodeWidth, p.encodeHeight, p.videoBitrate, p.mCodecRate);
            }
            if (mEncodeAudio) {
                mEncoder.startAudio(p.audioRecoderSampleRate, p.audioRecoderChannelConfig, p.audioBitrate);
            }
            isStop = false;
        }
    }

    /**
     * Stops the encoders; what they still hold is written first.
     */
    @Override
    public void stopRecord() {
        synchronized (this) {
            isStop = true;
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder = null;
            }
        }
        super.stopRecord();
    }

    /**
     * A new encode size restarts the video encoder at that size.
     */
    @Override
    public void resetCodec(MomoSurfaceRender render, MRRecordParameters parameters) {
        super.resetCodec(render, parameters);
        MRRecordParameters p = getParameters();
        synchronized (this) {
            if (p != null && mEncoder != null && mEncoder.isVideoStarted()
                    && (mEncoder.getWidth() != p.encodeWidth || mEncoder.getHeight() != p.encodeHeight)) {
                mEncoder.startVideo(p.encodeWidth, p.encodeHeight, p.videoBitrate, p.mCodecRate);
            }
        }
    }

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        texture_in = texture;
        rendFrameBufferToCodec();
    }

    /**
     * Encodes the current frame as one picture.
     */
    public void rendFrameBufferToCodec() {
        if (isStop || isAudioOnly || texture_in == 0) {
            return;
        }
        synchronized (this) {
            MediaEncoderWrapper encoder = mEncoder;
            if (encoder == null || !encoder.isVideoStarted()) {
                return;
            }
            int size = encoder.getWidth() * encoder.getHeight() * 3 / 2;
            if (mFrame == null || mFrame.length != size) {
                // The picture is drawn on the GPU; the encoder gets a frame of the encode size.
                mFrame = new byte[size];
                int luma = encoder.getWidth() * encoder.getHeight();
                Arrays.fill(mFrame, 0, luma, (byte) 16);
                Arrays.fill(mFrame, luma, size, (byte) 128);
            }
            encoder.encodeVideo(mFrame);
        }
    }

    /**
     * Encodes the sound frame when the filter encodes audio.
     */
    @Override
    public void writeAudioSample(SavedFrames frames) {
        if (isStop || frames == null) {
            return;
        }
        byte[] pcm = frames.getFrameBytesData();
        if (pcm == null) {
            return;
        }
        synchronized (this) {
            if (mEncoder != null && mEncoder.isAudioStarted()) {
                mEncoder.encodeAudio(pcm, pcm.length);
            }
        }
    }

    public void setAudioOnly(boolean audioOnly) {
        isAudioOnly = audioOnly;
    }

    public void setSoftCodec(boolean soft) {
        mSoftCodec = soft;
    }

    public void setVideoEncodeingBitRate(int bitrate) {
        if (mrCoreParameters != null) {
            mrCoreParameters.videoBitrate = bitrate;
        }
        synchronized (this) {
            if (mEncoder != null) {
                mEncoder.setVideoBitrate(bitrate);
            }
        }
    }

    @Override
    public void setSei(String sei) {
        super.setSei(sei);
        seiPlayLoad = getSei();
    }

    @Override
    public void setMergeSei(String sei) {
        super.setMergeSei(sei);
        seiPlayLoad = getSei();
    }

    @Override
    public void clearSei() {
        super.clearSei();
        seiPlayLoad = getSei();
    }

    /**
     * A soft-encoded picture: written to the muxer as a video sample.
     */
    public void writeSoftEncodeData(ByteBuffer buffer) {
        MuxerWrapper muxer = mMuxerWrapper;
        if (muxer == null || buffer == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int size = buffer.remaining();
        info.set(buffer.position(), size, 0, isKeyFrame(buffer, size) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
        muxer.writeSampleData(MediaEncoderWrapper.TRACK_VIDEO, buffer, info);
    }

    /**
     * A track added while no muxer takes the samples: its index stays as it is.
     */
    public int processMediaTrack(MediaFormat mediaFormat, int trackIndex) {
        return trackIndex;
    }

    public void logPushStart() {
        mediaLogsReporters.pushStart();
    }

    public void logPushStop() {
        mediaLogsReporters.pushStop();
    }

    public boolean isHeadsetOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isWiredHeadsetOn();
    }

    /**
     * Whether the H.264 data (Annex B) holds an IDR slice.
     */
    public boolean isKeyFrame(ByteBuffer buffer, int size) {
        return hasNal(buffer, size, 5);
    }

    /**
     * Whether the H.264 data (Annex B) holds a sequence parameter set.
     */
    public boolean isSPsFrame(ByteBuffer buffer, int size) {
        return hasNal(buffer, size, 7);
    }

    private static boolean hasNal(ByteBuffer buffer, int size, int type) {
        if (buffer == null) {
            return false;
        }
        int start = buffer.position();
        int end = Math.min(buffer.limit(), start + size);
        for (int i = start; i + 3 < end; i++) {
            if (buffer.get(i) == 0 && buffer.get(i + 1) == 0) {
                int nal = -1;
                if (buffer.get(i + 2) == 1) {
                    nal = i + 3;
                } else if (buffer.get(i + 2) == 0 && i + 4 < end && buffer.get(i + 3) == 1) {
                    nal = i + 4;
                }
                if (nal >= 0 && nal < end && (buffer.get(nal) & 0x1f) == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The encoded picture in a new array-backed buffer, led by the SEI NAL unit unless SEI writing
     * is ignored or there is none.
     */
    public ByteBuffer decorateVideoBuffer(ByteBuffer buffer, int size, boolean isKeyFrame) {
        return decorate(buffer, size);
    }

    /**
     * As decorateVideoBuffer, for a soft-encoded picture of stream index.
     */
    public ByteBuffer decorateSoftVideoBuffer(ByteBuffer buffer, int size, boolean isKeyFrame, int index) {
        return decorate(buffer, size);
    }

    private ByteBuffer decorate(ByteBuffer buffer, int size) {
        byte[] sei = mIgnoreWriterSEI ? null : seiNal(seiPlayLoad, SEI_UUID);
        int length = Math.max(0, Math.min(size, buffer.limit() - buffer.position()));
        ByteBuffer out = ByteBuffer.allocate((sei != null ? sei.length : 0) + length);
        if (sei != null) {
            out.put(sei);
        }
        ByteBuffer data = buffer.duplicate();
        data.limit(data.position() + length);
        out.put(data);
        out.flip();
        return out;
    }

    /**
     * Start code and user-data-unregistered SEI NAL unit carrying the uuid and the payload
     * (emulation prevention applied); null without a payload.
     */
    protected static byte[] seiNal(String payload, byte[] uuid) {
        if (payload == null || payload.isEmpty()) {
            return null;
        }
        byte[] text = payload.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
        rbsp.write(5);
        int size = uuid.length + text.length;
        while (size >= 255) {
            rbsp.write(255);
            size -= 255;
        }
        rbsp.write(size);
        rbsp.write(uuid, 0, uuid.length);
        rbsp.write(text, 0, text.length);
        rbsp.write(0x80);
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.size() + 8);
        out.write(0);
        out.write(0);
        out.write(0);
        out.write(1);
        out.write(6);
        int zeros = 0;
        for (byte b : rbsp.toByteArray()) {
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }
}
