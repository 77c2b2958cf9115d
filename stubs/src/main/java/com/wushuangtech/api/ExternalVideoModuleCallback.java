package com.wushuangtech.api;

/**
 * Stand-in for the room SDK's capture / decode callback, set on {@link ExternalVideoModule}. The SDK
 * calls: addVideoSender / removeVideoSender when set or replaced; startCapture / stopCapture (and
 * the dual forms) when the room starts or stops taking the local video; requestIFrame /
 * requestDualIFrame when a member starts receiving it; changeEncParam / changeDualEncParam (from
 * maxBitrate / dualMaxBitrate / maxFps) under an uplink limit; receiveVideoData and receiveH264Sei
 * for received video. The frame counters, getEncodeSize and isCapturing are not read: the SDK
 * counts what is really pushed itself; changeBitrate / changeFps are not called (changeEncParam
 * carries both).
 */
public interface ExternalVideoModuleCallback {
    boolean startCapture();
    boolean stopCapture();
    boolean startDualCapture();
    boolean stopDualCapture();
    void receiveVideoData(byte[] data, String devId, long timeStamp, int width, int height, VideoFrameType type);
    void receiveH264Sei(byte[] sei, long uid, String devId);
    void addVideoSender(VideoSender sender);
    void removeVideoSender(VideoSender sender);
    int getEncodeDataSize();
    int getEncodeFrameCount();
    int getCaptureFrameCount();
    int getDecodeFrameCount();
    int getRenderFrameCount();
    int[] getEncodeSize();
    boolean isCapturing();
    void requestIFrame();
    void requestDualIFrame();
    int maxFps();
    void changeFps(int fps);
    int maxBitrate();
    int dualMaxBitrate();
    void changeBitrate(int bitrate);
    void changeEncParam(int bitrate, int fps);
    void changeDualEncParam(int bitrate, int fps);

    public static enum VideoFrameType {
        FRAMETYPE_INVALIDE, FRAMETYPE_SPS_PPS, FRAMETYPE_I, FRAMETYPE_P;
    }
}
