package com.dorviria.pipline.config;

import com.dorviria.pipline.MomoInterface.MomoPipeline;

/**
 * What a push is set up with: sizes, rates, audio capture, the output and the user. Shared by
 * the pipeline, the inputs and the codecs.
 */
public class MRRecordParameters {
    /** Size of the captured picture. */
    public int videoWidth = 720;
    public int videoHeight = 1280;
    /** Size the picture is shown and merged at. */
    public int visualWidth = 720;
    public int visualHeight = 1280;
    /** Size the codecs encode at. */
    public int encodeWidth = 352;
    public int encodeHeight = 640;
    /** Size the camera picture is cut to. */
    public int targetWidth = 352;
    public int targetHeight = 640;
    /** Canvas of the server mix. */
    public int mergeCanvaWidth = 352;
    public int mergeCanvaHeight = 640;
    /** Size and bitrate of an externally encoded stream. */
    public int ExternEncodeWidth = 352;
    public int ExternEncodeHeight = 640;
    public int externvideoBitrate = 600000;
    /** Frame rates: of the renders, of the codecs, and the one the stream is announced with. */
    public int mRenderRate = 20;
    public int mCodecRate = 15;
    public int videoFPS = 15;
    /** Bitrates in bit/s. */
    public int videoBitrate = 800000;
    public int audioBitrate = 64000;
    public int audioRecoderSampleRate = 44100;
    /** Number of captured channels, 1 or 2. */
    public int audioRecoderChannelConfig = 1;
    public boolean manualInputHeadset = false;
    public MomoPipeline.DecodeType mType = MomoPipeline.DecodeType.HARD_DECODE;
    public String mRtmpPath;
    public String mPlayUrlExt;
    public String mChannel;
    public String mUserSig;
    public int mUid;
    public boolean isRunSimulators = false;
    public boolean mEnableExternStreamMode = false;
    public boolean mLinkMicEnableLog = false;
    public String mLinkMicLogPath;
    public boolean useFakeCodec = false;

    /**
     * 1 when the stream goes over a UDP (RTC) link, 0 for a plain TCP push.
     */
    public int isUdpLink() {
        return 0;
    }
}
