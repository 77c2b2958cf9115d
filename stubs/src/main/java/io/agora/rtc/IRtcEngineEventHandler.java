package io.agora.rtc;

/**
 * Stand-in for the engine event handler of the RTC SDK of this package. Every callback is a no-op
 * here; {@link io.agora.rtc.internal.RtcEngineImpl} raises them on the main looper where their
 * event happens. The custom build the code was written for also calls
 * {@link #onLocalVideoStates}, {@link #onRemoteAudioStateChanged(int, int)},
 * {@link #onSendSEI()} and {@link #onReceiveSEI(String)}, which the code implements without
 * {@code @Override}; they are declared here so that they are called.
 */
public abstract class IRtcEngineEventHandler {
    public void onAudioMixingStateChanged(int state, int errorCode) {}
    public void onAudioQuality(int uid, int quality, short delay, short lost) {}
    public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {}
    public void onChannelMediaRelayEvent(int code) {}
    public void onChannelMediaRelayStateChanged(int state, int code) {}
    public void onClientRoleChanged(int oldRole, int newRole) {}
    public void onConnectionLost() {}
    public void onConnectionStateChanged(int state, int reason) {}
    public void onError(int err) {}
    public void onFirstLocalVideoFrame(int width, int height, int elapsed) {}
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onLastmileQuality(int quality) {}
    public void onLeaveChannel(RtcStats stats) {}
    public void onLocalVideoStats(LocalVideoStats stats) {}
    /** Raised with the periodic local video stats when the encoder target (bitrate or frame rate) has changed. */
    public void onLocalVideoStates(LocalVideoStats stats) {}
    public void onMediaEngineLoadSuccess() {}
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {}
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {}
    public void onRemoteAudioStats(RemoteAudioStats stats) {}
    /** state: 0 stopped (muted, gone), 1 starting (first audio from this user), 2 decoding. */
    public void onRemoteAudioStateChanged(int uid, int state) {}
    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {}
    public void onRemoteVideoStats(RemoteVideoStats stats) {}
    public void onRemoteVideoTransportStats(int uid, int delay, int lost, int rxKBitRate) {}
    public void onRequestToken() {}
    /** Text SEI that arrived with a remote video frame; what the sender's {@link #onSendSEI()} gave. */
    public void onReceiveSEI(String msg) {}
    public void onRtcStats(RtcStats stats) {}
    /** Asked for every video frame that is sent: SEI bytes to attach to it, or null. */
    public byte[] onSendSEI() {
        return null;
    }
    public void onStreamMessage(int uid, int streamId, byte[] data) {}
    public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {}
    public void onStreamPublished(String url, int error) {}
    public void onStreamUnpublished(String url) {}
    public void onTokenPrivilegeWillExpire(String token) {}
    public void onUserJoined(int uid, int elapsed) {}
    public void onUserMuteAudio(int uid, boolean muted) {}
    public void onUserMuteVideo(int uid, boolean muted) {}
    public void onUserOffline(int uid, int reason) {}
    public void onWarning(int warn) {}

    public static class RtcStats {
        public int totalDuration;
        public int txBytes;
        public int rxBytes;
        public int rxAudioBytes;
        public int rxVideoBytes;
        public int txKBitRate;
        public int rxKBitRate;
        public int txAudioKBitRate;
        public int rxAudioKBitRate;
        public int txVideoKBitRate;
        public int rxVideoKBitRate;
        public int users;
        public double cpuTotalUsage;
        public double cpuAppUsage;
    }

    public static class LocalVideoStats {
        public int sentBitrate;
        public int sentFrameRate;
        public int targetBitrate;
        public int targetFrameRate;
        public int codecType;
        public int encodedFrameCount;
    }

    public static class RemoteVideoStats {
        public int uid;
        public int delay;
        public int width;
        public int height;
        public int receivedBitrate;
        public int rendererOutputFrameRate;
        public int packetLossRate;
        public int rxStreamType;
        public int rxVideoBytes;
    }

    public static class RemoteAudioStats {
        public int uid;
        public int receivedBitrate;
        public int totalReceivedBytes;
        public int freezeCnt;
        public int freezeCnt2;
        public int plcCnt;
    }

    public static class AudioVolumeInfo {
        public int uid;
        public int volume;
    }
}
