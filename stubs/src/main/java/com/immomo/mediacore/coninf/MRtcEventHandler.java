package com.immomo.mediacore.coninf;

public interface MRtcEventHandler {
    void onFirstRemoteVideoDecoded(long uid, int width, int height, int elapsed);
    void onJoinChannelSuccess(String channel, long uid, int elapsed);
    void onUserOffline(long uid, int reason);
    void onConnectionLost();
    void onAudioMixingFinished();
    void onWarning(int warn);
    void onError(int err);
    void onUserMuteVideo(int uid, boolean muted);
    void onUserMuteAudio(int uid, boolean muted);
}
