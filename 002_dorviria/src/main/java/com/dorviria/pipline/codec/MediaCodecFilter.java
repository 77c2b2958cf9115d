package com.dorviria.pipline.codec;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.opengl.EGLContext;

import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.meidautil.MediaEncoderWrapper;
import com.dorviria.pipline.meidautil.MuxerWrapper;

import java.nio.ByteBuffer;

/**
 * A codec filter that encodes the frames it takes with Android's MediaCodec and writes the
 * encoded samples to its muxer wrapper.
 */
public abstract class MediaCodecFilter extends MediaBaseCodecFilter {
    protected boolean isAudioOnly;
    protected volatile boolean isStop = true;
    protected volatile boolean mIsRunning;
    protected int mRoomType = -1;
    protected String seiPlayLoad;
    protected boolean mSoftCodec;

    public MediaCodecFilter() {
    }

    public MediaCodecFilter(Context context) {
        super(context);
    }

    public MediaEncoderWrapper getEncoderWrapper() {
        return null;
    }

    public MuxerWrapper generateMuxerWrapper() {
        return null;
    }

    @Override
    public void startRecord(MRRecordParameters parameters, EGLContext eglContext) {
        super.startRecord(parameters, eglContext);
        isStop = false;
    }

    @Override
    public void stopRecord() {
        isStop = true;
        super.stopRecord();
    }

    public void rendFrameBufferToCodec() {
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
    }

    @Override
    public void setSei(String sei) {
        super.setSei(sei);
        seiPlayLoad = getSei();
    }

    public void writeSoftEncodeData(ByteBuffer buffer) {
    }

    public int processMediaTrack(MediaFormat mediaFormat, int trackIndex) {
        return trackIndex;
    }

    public void logPushStart() {
        pushStart_v3();
    }

    public void logPushStop() {
        pushStop_v3();
    }

    public boolean isHeadsetOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.isWiredHeadsetOn();
    }

    public boolean isKeyFrame(ByteBuffer buffer, int size) {
        return false;
    }

    public boolean isSPsFrame(ByteBuffer buffer, int size) {
        return false;
    }

    public ByteBuffer decorateVideoBuffer(ByteBuffer buffer, int size, boolean isKeyFrame) {
        return buffer;
    }

    public ByteBuffer decorateSoftVideoBuffer(ByteBuffer buffer, int size, boolean isKeyFrame, int index) {
        return buffer;
    }
}
