package com.tencent.iliveroom;

public class TXILiveRoomDefine {

    public static class TXILiveConfig {
        public TXILiveConfig(long sdkAppId, long userId) {
        }
    }

    public static class TXILiveRoomAVStatistic {
    }

    public static class TXILiveRoomAudioFrame {
        public byte[] audioData;
        public int audioSampleRate;
        public int audioChannels;
    }

    public static class TXILiveRoomConfig {
        public int customModeType;
        public boolean autoSampleBufferSize;
        public int videoBitrate;
        public int videoResolution;
        public int audioEncQuality;
        public TXILiveRoomConfig() {
        }
    }

    public static class TXILiveRoomLocalMixConfig {
        public java.util.ArrayList<TXILiveRoomLocalMixUser> mixUsers;
        public boolean onlyMixAudio;
    }

    public static class TXILiveRoomLocalMixUser {
        public long userId;
        public TXILiveRoomLocalMixUser() {
        }
    }

    public static class TXILiveRoomMixUser {
        public int x;
        public int y;
        public int width;
        public int height;
        public int zOrder;
        public long userId;
        public String roomId;
        public TXILiveRoomMixUser() {
        }
    }

    public static class TXILiveRoomStatus {
        public long userId;
        public int appCpu;
        public int sysCpu;
        public int audioBitrate;
        public int videoBitrate;
        public int videoFps;
        public int videoGop;
        public int videoWidth;
        public int videoHeight;
        public int audioCacheDuration;
        public int videoCacheDuration;
        public int audioBlockCount;
        public int audioExpandBlockCnt;
        public int upLossRate;
        public long audioCaptureBytes;
        public long audioEncodeBytes;
        public long videoEncodeBytes;
        public long audioTotalBytes;
        public long videoTotalBytes;
    }

    public static class TXILiveRoomTranscodingConfig {
        public int videoWidth;
        public int videoHeight;
        public int videoBitrate;
        public int videoFramerate;
        public int videoGOP;
        public int audioSampleRate;
        public int audioBitrate;
        public int audioChannels;
        public String backgroundPicUrl;
        public String mixExtraInfo;
        public java.util.ArrayList<TXILiveRoomMixUser> mixUsers;
        public TXILiveRoomTranscodingConfig() {
        }
    }

    public static class TXILiveSize {
        public TXILiveSize(int width, int height) {
        }
    }
}
