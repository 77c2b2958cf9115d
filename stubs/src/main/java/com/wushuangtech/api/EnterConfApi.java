package com.wushuangtech.api;

public class EnterConfApi {
    public boolean enterRoom(String channelKey, long userId, long sessionId, int userRole, String rtmpUrl) {
        return false;
    }
    public void setup(String appId, android.content.Context context, boolean b, int level, String logPath) {
    }
    public void setup(String appId, android.content.Context context, int mode) {
    }
    public void adjustRemoteUserVolumeScale(long uid, float scale) {
    }
    public void adjustSpeakerVolumeScale(float scale) {
    }
    public void applySpeakPermission(boolean apply) {
    }
    public void changeUserRole(int role) {
    }
    public void closeDeviceVideo(long uid, String devId) {
    }
    public void closeDualVideo(long uid) {
    }
    public void enableAudio(boolean enable) {
    }
    public void enableCrossRoom(boolean enable) {
    }
    public void enableDualVideoStream(boolean enable) {
    }
    public void exitRoom() {
    }
    public void exitRoom(boolean b, int reason) {
    }
    public String getVersion() {
        return null;
    }
    public void grantSpeakPermission(long uid) {
    }
    public void linkOtherAnchor(long roomId, long uid) {
    }
    public void mixAndSetSubVideoPos(long uid, String devId, boolean mix, VideoPosRation pos) {
    }
    public void muteAllRemoteAudio(boolean mute) {
    }
    public void muteAllRemoteVideo(boolean mute) {
    }
    public void muteLocalAudio(boolean mute) {
    }
    public void muteLocalVideo(boolean mute) {
    }
    public void muteRemoteAudio(long uid, boolean mute) {
    }
    public void openDeviceVideo(long uid, String devId) {
    }
    public void openDualVideo(long uid) {
    }
    public void renewChannelKey(String key) {
    }
    public void sendCustomizedAudioMsg(String msg) {
    }
    public void setAudioLevelReportInterval(int interval) {
    }
    public void setAudioMixerParams(int bitrateKbps, int sampleRate, int channels) {
    }
    public void setAudioQualityProfile(int profile) {
    }
    public void setEnterConfApiCallback(EnterConfApiCallback cb) {
    }
    public void setForceChangeAudioRouter(boolean a, boolean b) {
    }
    public void setReconnectTimeoutSeconds(int seconds) {
    }
    public void setRoomMode(RoomMode mode) {
    }
    public void setRoomMode(RoomMode mode, boolean serverMix) {
    }
    public void setSei(String mergeSei, String sei) {
    }
    public void setSpeakerphoneOn(boolean on) {
    }
    public void setVideoMixerBackgroundImgUrl(String url) {
    }
    public void setVideoMixerParams(int bitrateKbps, int fps, int width, int height) {
    }
    public void subscribeOhterRoom(long roomId) {
    }
    public void teardown() {
    }
    public void unSubscribeOtherRoom(long roomId) {
    }
    public void unlinkOtherAnchor(long roomId, long uid, String devId) {
    }
    public void updateRtmpUrl(String url) {
    }
    public void uploadLocalVideo(boolean upload) {
    }
    public static EnterConfApi getInstance() {
        return null;
    }

    public static class AudioLevel {
        public int audioLevel;
    }

    public static class VideoPosRation {
        public VideoPosRation() {
        }
        public float x;
        public float y;
        public float w;
        public float h;
    }

    public static enum RoomMode {
        ROOM_MODE_0, ROOM_MODE_1, ROOM_MODE_2, ROOM_MODE_3;
    }
}
