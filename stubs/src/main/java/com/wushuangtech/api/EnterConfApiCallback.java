/*
 * Declares the room event methods that an implementation receives, together with two plain
 * per-user stats holders that those events carry in lists: one for audio loss and one for video
 * bitrate and frame rate.
 */
package com.wushuangtech.api;

/**
 * Stand-in for the room SDK's event interface: every event the SDK reports to its client, raised
 * by {@link EnterConfApi} / {@link Rooms} on the main looper (see {@link EnterConfApi} and
 * {@link RoomClient} for what raises each).
 */
public interface EnterConfApiCallback {
    void OnVideoMixerCreate(String deviceId);
    void firstAudioFrameDecoded(long uid);
    void onAnchorEnter(long sessionId, long userId, String devId, int error);
    void onAnchorExit(long sessionId, long userId);
    void onAnchorLinkResponse(long sessionId, long userId);
    void onAnchorUnlinkResponse(long sessionId, long userId);
    void onAnchorUnlinkResponse(long sessionId, long userId, int error);
    void onApplySpeakPermission(long userId);
    void onAudioLevelReport(long userId, int audioLevel, int audioLevelFullRange);
    void onAudioMuted(boolean muted, long userId);
    void onConfChairmanChanged(long sessionId, long userId);
    void onDisconnected(String errNo, int uid);
    void onEnterRoom(int errNo, int userRole);
    void onExitRoom();
    void onFirstRemoteVideoDecoded(String devId, int width, int height);
    void onGrantPermissionCallback(long userId, int type, int status);
    void onKickedOut(long sessionId, long operUserId, long userId, int reason);
    void onMediaSending();
    void onMemberEnter(long sessionId, long userId, String deviceInfo, int userRole, int speakStatus);
    void onMemberExit(long sessionId, long userId, int reason);
    void onMixAudioLevelReport(long mediaPlayerId, int userId, int audioLevel);
    void onReceiveLyric(long userId, String lyric);
    void onReconnectTimeout();
    void onRecvCustomizedAudioMsg(String msg);
    void onRecvCustomizedMsg(long userId, String msg);
    void onRecvCustomizedVideoMsg(String msg);
    void onRenewChannelKeyResult(int result);
    void onReportAudioLevelAll(android.util.LongSparseArray<EnterConfApi.AudioLevel> levels);
    void onReportLocalVideoLossRate(float lossRate);
    void onReportLocalVideoStats(GSVideoStats stats);
    void onReportRemoteAudioStats(java.util.ArrayList<GSAudioStats> stats);
    void onReportRemoteVideoStats(java.util.ArrayList<GSVideoStats> stats);
    void onRequestChannelKey();
    void onSetAudioCodecParams(int sampleRate, int bitrate);
    void onSetSei(long userId, String sei);
    void onSetSubVideoPosRation(long operUserId, long userId, String devId, double x, double y, double width, double height);
    void onTokenPrivilegeWillExpire(String token);
    void onUpdateRtmpStatus(long sessionId, String rtmpUrl, boolean status);
    void onUserRoleChanged(long userId, int newRole);
    void onVideoMuted(boolean muted, long userId);
    void onVideoaDualStreamEnabled(boolean enabled, long userId);
    void reportMediaServerIp(String audioIp, String videoIp);
    void reportUseRtpRtcp(boolean audio, boolean video);

    public static class GSAudioStats {
        public long userId;
        public int lossRate;
    }

    public static class GSVideoStats {
        public long userId;
        public int bitrate;
        public int fps;
    }
}
