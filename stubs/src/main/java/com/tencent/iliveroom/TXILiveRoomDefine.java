package com.tencent.iliveroom;

/**
 * Stand-in for the live-room SDK's definitions: the config, size, frame, mix and status types
 * that OneSecAdapter takes and reports. Fields are public as in the SDK's structs.
 */
public class TXILiveRoomDefine {

    /**
     * The identity a client is created with (OneSecAdapter.create).
     */
    public static class TXILiveConfig {
        public long sdkAppId;
        public long userId;

        public TXILiveConfig(long sdkAppId, long userId) {
            this.sdkAppId = sdkAppId;
            this.userId = userId;
        }
    }

    /**
     * Snapshot from OneSecAdapter.getAVStatistic: totals since the client last joined a room, the
     * rates of the last 2 s status period, the size of the last frame sent and the video bitrate
     * asked for (joinRoom config or setCustomVideoParam, kbit/s).
     */
    public static class TXILiveRoomAVStatistic {
        public long audioSendBytes;
        public long videoSendBytes;
        public long videoSendFrames;
        public long audioRecvBytes;
        public long videoRecvBytes;
        public long videoRecvFrames;
        public int audioSendKbps;
        public int videoSendKbps;
        public int videoSendFps;
        public int audioRecvKbps;
        public int videoRecvKbps;
        public int videoSendWidth;
        public int videoSendHeight;
        public int videoTargetKbps;
    }

    /**
     * 16-bit PCM, little-endian, interleaved.
     */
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

    /**
     * The remote users whose received audio is mixed into what the client sends.
     */
    public static class TXILiveRoomLocalMixConfig {
        public java.util.ArrayList<TXILiveRoomLocalMixUser> mixUsers = new java.util.ArrayList<TXILiveRoomLocalMixUser>();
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

    /**
     * One entry of onStatus. For the local user: what was sent (totals since joining; bitrates and
     * fps over the last period). For a remote user: what was received from that user, its audio
     * queue (audioCacheDuration, ms), the mean delay of its video frames (videoCacheDuration, ms),
     * the audio ticks it left empty (audioBlockCount), the blocks with too many of those
     * (audioExpandBlockCnt) and the share of its audio frames dropped because the queue was full
     * (upLossRate, %).
     */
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

    /**
     * The cloud mix layout for the client's CDN stream (bitrates in kbit/s).
     */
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
        public int width;
        public int height;

        public TXILiveSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
