package com.wushuangtech.api;

public class ExternalVideoModule {
    public void pushEncodedVideoData(java.util.ArrayList<byte[]> nals, ExternalVideoModuleCallback.VideoFrameType type, int width, int height) {
    }
    public void pushDualEncodedVideoData(java.util.ArrayList<byte[]> nals, ExternalVideoModuleCallback.VideoFrameType type, int width, int height) {
    }
    public android.util.LongSparseArray<VideoStatistics> getVideoStatistics() {
        return null;
    }
    public int getTotalRecvBytes() {
        return 0;
    }
    public long getTotalSendBytes() {
        return 0;
    }
    public void insertH264SeiContent(byte[] sei) {
    }
    public void setExternalVideoDecoderPlugin(com.wushuangtech.videocore.MyVideoApi plugin) {
    }
    public void setExternalVideoModuleCallback(ExternalVideoModuleCallback cb) {
    }
    public static ExternalVideoModule getInstance() {
        return null;
    }

    public static class VideoStatistics {
        public int bufferDuration;
        public int delayMS;
        public int fractionLost;
        public int recvFramerate;
        public long recvSize;
    }
}
