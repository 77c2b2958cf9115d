package com.immomo.mediacore.coninf;

/**
 * Stand-in for one of the maker's link-mic callback interfaces (com.immomo.mediacore.coninf,
 * not served); the app implements it and the push filters call it.
 */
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
    void onJoinChannelfail(String channel, long uid, int elapsed);
    void onKickOut(String roomName, long userId);
    void onRoomVideoQosChanged(String roomName, int mediaQoS, int traffic_limit);
}
