package com.dorviria.piplinemomoext.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.dorviria.pipline.meidautil.MuxerWrapper;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The plain push to a local file: the encoded samples go into an MP4 file through
 * android.media.MediaMuxer. Muxing starts (startMuxing) once the tracks announced by prepared are
 * all added; samples written before that are dropped.
 */
class FileMuxerWrapper implements MuxerWrapper {
    private final MediaMuxer mMuxer;
    private int mExpectedTracks = 2;
    private int mAudioTrack = -1;
    private int mVideoTrack = -1;
    private boolean mStarted;
    private boolean mStopped;

    FileMuxerWrapper(String path) throws IOException {
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * An MP4 file has one track of each kind: a later format of a kind already added (a new size
     * after a resize) is not added again, its samples go on in the same track.
     */
    @Override
    public synchronized int addMediaTrack(MediaFormat mediaFormat, int trackIndex) {
        if (mStarted || mStopped) {
            return trackIndex == 1 ? mAudioTrack : mVideoTrack;
        }
        if (trackIndex == 1 && mAudioTrack < 0) {
            mAudioTrack = mMuxer.addTrack(mediaFormat);
        } else if (trackIndex == 2 && mVideoTrack < 0) {
            mVideoTrack = mMuxer.addTrack(mediaFormat);
        }
        return trackIndex == 1 ? mAudioTrack : mVideoTrack;
    }

    @Override
    public synchronized void prepared(int numberTracks) {
        mExpectedTracks = numberTracks;
    }

    @Override
    public synchronized void startMuxing() {
        int added = (mAudioTrack >= 0 ? 1 : 0) + (mVideoTrack >= 0 ? 1 : 0);
        if (mStarted || mStopped || added < mExpectedTracks) {
            return;
        }
        mMuxer.start();
        mStarted = true;
    }

    @Override
    public synchronized void stopMuxing() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        try {
            if (mStarted) {
                mMuxer.stop();
            }
        } finally {
            mMuxer.release();
        }
    }

    @Override
    public synchronized boolean isStarting() {
        return mStarted && !mStopped;
    }

    /**
     * Codec-config buffers are not samples (the format carries them) and are left out.
     */
    @Override
    public synchronized boolean writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if (mStopped) {
            return false;
        }
        int track = trackIndex == 1 ? mAudioTrack : mVideoTrack;
        if (!mStarted || track < 0 || info.size <= 0
                || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return true;
        }
        ByteBuffer data = buffer.duplicate();
        data.position(info.offset);
        data.limit(info.offset + info.size);
        mMuxer.writeSampleData(track, data, info);
        return true;
    }

    /**
     * The file takes encoded samples only.
     */
    @Override
    public boolean writeSoftAudioSample(ByteBuffer buffer) {
        return false;
    }

    @Override
    public boolean writeFakeFrame(ByteBuffer buffer) {
        return false;
    }
}
