package com.dorviria.pipline.meidautil;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.SystemClock;

import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.logger.PipelineLog;

import java.nio.ByteBuffer;

/**
 * The encoders of a codec filter, on Android's MediaCodec: H.264 for the pictures (YUV420
 * semi-planar frames of the encode size), AAC for the 16-bit PCM sound. The encoded samples go to
 * the muxer wrapper, audio as track 1 and video as track 2: once the started encoders have
 * announced their output formats the tracks are added, the muxer is told it is prepared and muxing
 * starts; samples before that are dropped. A track whose format comes later (an encoder restarted)
 * is added while muxing. Pictures are stamped with the time since the video encoder first started
 * (a pause in the pictures shows in their timestamps), sound by its samples at the configured
 * rate; both go on across a restart of an encoder.
 */
public class MediaEncoderWrapper {
    public static final int TRACK_AUDIO = 1;
    public static final int TRACK_VIDEO = 2;
    private static final String TAG = "MediaEncoderWrapper";
    private static final String VIDEO_MIME = "video/avc";
    private static final String AUDIO_MIME = "audio/mp4a-latm";

    protected MomoEventHandler.IMomoPostEvent mPostEvent;
    private MuxerWrapper mMuxer;
    private MediaCodec mVideoCodec;
    private MediaCodec mAudioCodec;
    private MediaFormat mVideoFormat;
    private MediaFormat mAudioFormat;
    private boolean mMuxing;
    private int mWidth;
    private int mHeight;
    private int mFps;
    private int mSampleRate;
    private int mChannels;
    /** Uptime (ms) the pictures are stamped from. */
    private long mVideoStart;
    private long mAudioSamples;
    private final MediaCodec.BufferInfo mVideoInfo = new MediaCodec.BufferInfo();
    private final MediaCodec.BufferInfo mAudioInfo = new MediaCodec.BufferInfo();

    public MediaEncoderWrapper(MomoEventHandler.IMomoPostEvent postEvent) {
        mPostEvent = postEvent;
    }

    public synchronized void setMuxerWrapper(MuxerWrapper muxer) {
        mMuxer = muxer;
    }

    /**
     * Starts the H.264 encoder; false when the device has none for these settings.
     */
    public synchronized boolean startVideo(int width, int height, int bitrate, int fps) {
        mVideoStart = mVideoCodec == null ? SystemClock.uptimeMillis() : mVideoStart;
        stopCodec(mVideoCodec);
        mVideoCodec = null;
        mVideoFormat = null;
        mWidth = width;
        mHeight = height;
        mFps = fps > 0 ? fps : 15;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height * 3 / 2);
            MediaCodec codec = MediaCodec.createEncoderByType(VIDEO_MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mVideoCodec = codec;
            return true;
        } catch (Exception e) {
            PipelineLog.getInstance().e(TAG, "video encoder not started: " + e);
            return false;
        }
    }

    /**
     * Starts the AAC encoder; false when the device has none for these settings.
     */
    public synchronized boolean startAudio(int sampleRate, int channels, int bitrate) {
        stopCodec(mAudioCodec);
        mAudioCodec = null;
        mAudioFormat = null;
        mSampleRate = sampleRate;
        mChannels = channels > 0 ? channels : 1;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, mChannels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192);
            MediaCodec codec = MediaCodec.createEncoderByType(AUDIO_MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mAudioCodec = codec;
            // An encoder that knows its output format at once announces it before any sound.
            drain(codec, mAudioInfo, TRACK_AUDIO, false);
            return true;
        } catch (Exception e) {
            PipelineLog.getInstance().e(TAG, "audio encoder not started: " + e);
            return false;
        }
    }

    public synchronized boolean isVideoStarted() {
        return mVideoCodec != null;
    }

    public synchronized boolean isAudioStarted() {
        return mAudioCodec != null;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getChannels() {
        return mChannels;
    }

    /**
     * Changes the video bitrate while encoding.
     */
    public synchronized void setVideoBitrate(int bitrate) {
        if (mVideoCodec == null) {
            return;
        }
        try {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate);
            mVideoCodec.setParameters(params);
        } catch (Exception e) {
            PipelineLog.getInstance().e(TAG, "bitrate not changed: " + e);
        }
    }

    /**
     * Encodes one YUV420 semi-planar frame of the encode size.
     */
    public synchronized boolean encodeVideo(byte[] yuv) {
        if (mVideoCodec == null || yuv == null) {
            return false;
        }
        long pts = (SystemClock.uptimeMillis() - mVideoStart) * 1000L;
        if (queue(mVideoCodec, yuv, 0, yuv.length, pts) <= 0) {
            return false;
        }
        drain(mVideoCodec, mVideoInfo, TRACK_VIDEO, false);
        return true;
    }

    /**
     * Encodes 16-bit PCM of the configured rate and channels, in as many input buffers as it
     * takes; false when none of it was taken.
     */
    public synchronized boolean encodeAudio(byte[] pcm, int size) {
        if (mAudioCodec == null || pcm == null || size <= 0) {
            return false;
        }
        int frameBytes = 2 * mChannels;
        int length = Math.min(size, pcm.length);
        int offset = 0;
        while (length - offset >= frameBytes) {
            long pts = mAudioSamples * 1000000L / Math.max(1, mSampleRate);
            int queued = queue(mAudioCodec, pcm, offset, length - offset, pts, frameBytes);
            if (queued <= 0) {
                break;
            }
            offset += queued;
            mAudioSamples += queued / frameBytes;
            drain(mAudioCodec, mAudioInfo, TRACK_AUDIO, false);
        }
        return offset > 0;
    }

    private int queue(MediaCodec codec, byte[] data, int offset, int size, long pts) {
        return queue(codec, data, offset, size, pts, 1);
    }

    /**
     * Queues what of data[offset, offset + size) fits in one input buffer, in whole units of
     * unit bytes; answers the bytes queued, 0 when nothing was.
     */
    private int queue(MediaCodec codec, byte[] data, int offset, int size, long pts, int unit) {
        try {
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                return 0;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            if (input == null) {
                return 0;
            }
            input.clear();
            int length = Math.min(size, input.remaining()) / unit * unit;
            input.put(data, offset, length);
            codec.queueInputBuffer(index, 0, length, pts, 0);
            return length;
        } catch (Exception e) {
            PipelineLog.getInstance().e(TAG, "queue failed: " + e);
            return 0;
        }
    }

    private void drain(MediaCodec codec, MediaCodec.BufferInfo info, int track, boolean endOfStream) {
        while (true) {
            int index;
            try {
                index = codec.dequeueOutputBuffer(info, endOfStream ? 10000 : 0);
            } catch (Exception e) {
                PipelineLog.getInstance().e(TAG, "drain failed: " + e);
                return;
            }
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return;
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                if (track == TRACK_VIDEO) {
                    mVideoFormat = format;
                } else {
                    mAudioFormat = format;
                }
                MuxerWrapper muxer = mMuxer;
                if (mMuxing && muxer != null) {
                    // A track restarted (e.g. a new video size) or started late.
                    muxer.addMediaTrack(format, track);
                } else {
                    startMuxingIfReady();
                }
                continue;
            }
            if (index < 0) {
                continue;
            }
            ByteBuffer output = codec.getOutputBuffer(index);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            if (output != null && info.size > 0 && !config) {
                output.position(info.offset);
                output.limit(info.offset + info.size);
                MuxerWrapper muxer = mMuxer;
                if (mMuxing && muxer != null) {
                    muxer.writeSampleData(track, output, info);
                }
            }
            codec.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return;
            }
        }
    }

    private void startMuxingIfReady() {
        MuxerWrapper muxer = mMuxer;
        if (mMuxing || muxer == null) {
            return;
        }
        if ((mVideoCodec != null && mVideoFormat == null)
                || (mAudioCodec != null && mAudioFormat == null)
                || (mVideoFormat == null && mAudioFormat == null)) {
            return;
        }
        int tracks = 0;
        if (mAudioFormat != null) {
            muxer.addMediaTrack(mAudioFormat, TRACK_AUDIO);
            tracks++;
        }
        if (mVideoFormat != null) {
            muxer.addMediaTrack(mVideoFormat, TRACK_VIDEO);
            tracks++;
        }
        muxer.prepared(tracks);
        muxer.startMuxing();
        mMuxing = true;
    }

    /**
     * Drains what the encoders still hold, stops them and stops the muxer.
     */
    public synchronized void stop() {
        endStream(mVideoCodec, mVideoInfo, TRACK_VIDEO);
        endStream(mAudioCodec, mAudioInfo, TRACK_AUDIO);
        stopCodec(mVideoCodec);
        stopCodec(mAudioCodec);
        mVideoCodec = null;
        mAudioCodec = null;
        mVideoFormat = null;
        mAudioFormat = null;
        MuxerWrapper muxer = mMuxer;
        if (mMuxing && muxer != null) {
            muxer.stopMuxing();
        }
        mMuxing = false;
    }

    private void endStream(MediaCodec codec, MediaCodec.BufferInfo info, int track) {
        if (codec == null) {
            return;
        }
        try {
            int index = codec.dequeueInputBuffer(10000);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(codec, info, track, true);
            }
        } catch (Exception e) {
            PipelineLog.getInstance().e(TAG, "end of stream failed: " + e);
        }
    }

    private static void stopCodec(MediaCodec codec) {
        if (codec == null) {
            return;
        }
        try {
            codec.stop();
        } catch (Exception ignored) {
        }
        try {
            codec.release();
        } catch (Exception ignored) {
        }
    }
}
