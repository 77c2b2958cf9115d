package com.tencent.adapter;

public class OneSecAdapter {
    public int enableEncSmallVideoStream(boolean enable, com.tencent.iliveroom.TXILiveRoomDefine.TXILiveSize size, int fps, int bitrate) {
        return 0;
    }
    public void joinRoom(OneSecAdapterParams params, com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomConfig config) {
    }
    public void setCustomVideoParam(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveSize size, int bitrate) {
    }
    public void setLocalMixConfig(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomLocalMixConfig config) {
    }
    public void setMixTranscodingConfig(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomTranscodingConfig config) {
    }
    public static OneSecAdapter create(android.content.Context context, com.tencent.iliveroom.TXILiveRoomDefine.TXILiveConfig config, TXILiveRoomDelegateAdapter delegate) {
        return null;
    }
    public void clearLocalMixConfig() {
    }
    public void clearMixTranscodingConfig() {
    }
    public void connectOtherRoom(String roomId, long userId) {
    }
    public void destroy() {
    }
    public void disconnectOtherRoom() {
    }
    public void enableAudioMessage(boolean enable) {
    }
    public com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAVStatistic getAVStatistic() {
        return null;
    }
    public long getMusicCurrentPosition() {
        return 0;
    }
    public long getMusicDuration() {
        return 0;
    }
    public void muteAllRemoteAudio(boolean mute) {
    }
    public void muteAllRemoteVideo(boolean mute) {
    }
    public void muteLocalAudio(boolean mute) {
    }
    public void muteLocalVideo(boolean mute) {
    }
    public void muteRemoteAudio(long userId, boolean mute) {
    }
    public void muteRemoteVideo(long userId, boolean mute) {
    }
    public void pause() {
    }
    public void resume() {
    }
    public void pauseMusic() {
    }
    public void resumeMusic() {
    }
    public void stopMusic() {
    }
    public int playEffectWithId(int id, String path, boolean loop, boolean publish) {
        return 0;
    }
    public int playMusicWithUrl(String url, boolean repeat, int publish) {
        return 0;
    }
    public void quitRoom() {
    }
    public int sendCustomVideoTexture(int textureId, int format, int width, int height, int rotation, boolean mirror, Object eglContext) {
        return 0;
    }
    public boolean sendMessageEx(byte[] data) {
        return false;
    }
    public boolean sendStreamMessage(int streamId, byte[] data, boolean reliable, boolean ordered) {
        return false;
    }
    public void setAudioDelegate(TXILiveRoomAudioDelegateAdapter delegate) {
    }
    public void setAudioExpandBlockThreshold(int th) {
    }
    public void setAudioExpandCountPerBlock(int count) {
    }
    public void setAudioMode(int mode) {
    }
    public void setAudioVolumeIndication(int interval) {
    }
    public int setEffectsVolume(double volume) {
        return 0;
    }
    public void setLogPath(String path) {
    }
    public void setMicVolume(float v) {
    }
    public void setMusicPitch(int pitch) {
    }
    public void setMusicVolume(float v) {
    }
    public void setPlaybackVolume(float v) {
    }
    public int setPriorRemoteVideoStreamType(int type) {
        return 0;
    }
    public int setRemoteVideoStreamType(String userId, int type) {
        return 0;
    }
    public void setSurfaceSize(long userId, int width, int height) {
    }
    public void setVideoRenderDelegate(long userId, com.tencent.iliveroom.TXILiveRoomVideoRenderDelegate delegate) {
    }
    public int setVolumeOfEffect(int id, double volume) {
        return 0;
    }
    public void setVolumeType(int type) {
    }
    public void startPublishCDNStream(String url) {
    }
    public void stopPublishCDNStream() {
    }
    public void startRemoteRender(long userId, android.view.SurfaceView view) {
    }
    public void stopRemoteRender(long userId) {
    }
    public void stopAllEffect() {
    }
    public void stopEffectWithId(int id) {
    }
    public void switchRole(int role) {
    }
}
