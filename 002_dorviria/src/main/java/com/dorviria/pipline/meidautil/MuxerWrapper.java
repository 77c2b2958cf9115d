package com.dorviria.pipline.meidautil;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Where an encoder writes its output: the tracks are added, then muxing starts and the samples
 * follow. Track 1 is audio, track 2 video.
 */
public interface MuxerWrapper {

    int addMediaTrack(MediaFormat mediaFormat, int trackIndex);

    /**
     * All numberTracks tracks are added.
     */
    void prepared(int numberTracks);

    void startMuxing();

    void stopMuxing();

    boolean isStarting();

    boolean writeSampleData(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo info);

    boolean writeSoftAudioSample(ByteBuffer buffer);

    boolean writeFakeFrame(ByteBuffer buffer);
}
