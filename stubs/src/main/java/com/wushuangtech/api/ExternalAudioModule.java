package com.wushuangtech.api;

public class ExternalAudioModule {
    public android.util.LongSparseArray<AudioStatistics> getAudioStatistics() {
        return null;
    }
    public long getEncodeDataSize() {
        return 0;
    }
    public int getTotalRecvBytes() {
        return 0;
    }
    public long getTotalSendBytes() {
        return 0;
    }
    public void setExternalAudioModuleCallback(com.wushuangtech.audiocore.MyAudioApi cb) {
    }
    public static ExternalAudioModule getInstance() {
        return null;
    }

    public static class AudioStatistics {
        public int bufferDuration;
        public int cartonCount;
        public int expandCount;
        public int expandCartonCount;
        public int fractionLost;
        public long recvLength;
    }
}
