package com.tencent.adapter;

/**
 * Stand-in for the live-room SDK's room delegate. Every method is an empty default that
 * OneSecAdapter calls where its event happens, posted to the main looper (only
 * onTextureCustomProcess runs on the thread that sends the texture, as its result is the texture
 * that is sent):
 * <ul>
 * <li>onJoinRoomSuccess / onJoinRoomFailed: joinRoom accepted or refused (code and reason);</li>
 * <li>onQuitRoomSuccess / onQuitRoomFailed: quitRoom in a room / not in a room;</li>
 * <li>onRoomBroadcasterIn / onRoomBroadcasterOut: an anchor this client can see (same room, or the
 * anchor linked by connectOtherRoom) appears or goes; reason 0 left, 1 became audience, 2 kicked
 * out by a newer client with the same user id, 3 cross-room link ended;</li>
 * <li>onRoomAudioMuted / onRoomVideoMuted: such an anchor mutes or unmutes its local audio / video
 * (also told on appearing when it is muted);</li>
 * <li>onRoomHasVideo: the first video frame of an anchor reaches this client (again after that
 * anchor unmutes its video); onVideoPlay: the first of its frames that has a render target
 * (startRemoteRender or a render delegate);</li>
 * <li>onRecvStreamMessage / onRecvMessage: sendStreamMessage / sendMessageEx of a member;
 * onStreamMessageError: a member's stream message was dropped by the rate limit;</li>
 * <li>onStatus: every 2 s in a room, one entry for this client (sent) and one per visible anchor
 * (received); onRoomVideoQosChanged: at such a report when the sent fps or video kbps changed;</li>
 * <li>onRoomRoleChanged: switchRole's result; onKickOut: a newer client joined the room with this
 * user id;</li>
 * <li>onStartPublishCDNStream / onStopPublishCDNStream, onSetMixTranscodingConfig /
 * onClearMixTranscodingConfig, onConnectOtherRoom / onDisconnectOtherRoom: results of those
 * calls;</li>
 * <li>onError: a cross-room link refused; onWarning: 12001 while the network is down (at each
 * status report), 1401 microphone could not be opened; onEvent: 13011 first audio frame of a
 * remote user played, 13001 network back;</li>
 * <li>onTextureCustomProcess: every texture given to sendCustomVideoTexture and sent;
 * onTextureDestoryed: the client leaves the room or is destroyed after textures were sent;</li>
 * <li>onDetectFacePoints: never - the stand-in has no pixels to find faces in.</li>
 * </ul>
 */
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
