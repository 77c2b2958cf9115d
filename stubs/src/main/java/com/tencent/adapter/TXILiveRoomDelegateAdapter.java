package com.tencent.adapter;

public abstract class TXILiveRoomDelegateAdapter {
    public void onJoinRoomSuccess(String roomId) {}
    public void onJoinRoomFailed(String roomId, int errCode, String errMsg) {}
    public void onQuitRoomSuccess(String roomId) {}
    public void onQuitRoomFailed(String roomId, int errCode, String errMsg) {}
    public void onError(long userId, int errCode, String errMsg) {}
    public void onWarning(long userId, int warningCode, String warningMsg) {}
    public void onEvent(long userId, int evtId, String evtMsg) {}
    public void onRoomBroadcasterIn(String roomId, long userId) {}
    public void onRoomBroadcasterOut(String roomId, long userId, int reason) {}
    public void onRoomHasVideo(String roomId, long userId) {}
    public void onRoomVideoMuted(String roomId, long userId, boolean isMuted) {}
    public void onRoomAudioMuted(String roomId, long userId, boolean isMuted) {}
    public void onVideoPlay(String roomId, long userId) {}
    public void onStatus(String roomId, java.util.ArrayList<com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomStatus> status) {}
    public void onStreamMessageError(String roomName, long userId, int streamId, int errCode, int missed) {}
    public void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] data) {}
    public void onRecvMessage(String roomName, long userId, byte[] data) {}
    public void onKickOut(String roomName, long userId) {}
    public void onRoomVideoQosChanged(String roomId, int sendFps, int sendKbps) {}
    public void onRoomRoleChanged(String roomId, int role, int errorCode) {}
    public void onStartPublishCDNStream(int errcode, String errMsg) {}
    public void onStopPublishCDNStream(int errcode, String errMsg) {}
    public void onSetMixTranscodingConfig(int errcode, String errMsg) {}
    public void onClearMixTranscodingConfig(int errcode, String errMsg) {}
    public int onTextureCustomProcess(int textureId, int width, int height) { return textureId; }
    public void onDetectFacePoints(float[] points) {}
    public void onTextureDestoryed() {}
    public void onConnectOtherRoom(long userId, int errCode, String errMsg) {}
    public void onDisconnectOtherRoom(int errCode, String errMsg) {}
}
