package com.dorviria.piplineext.tencent;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;

/**
 * Callbacks are grouped by topic. Every method is abstract, so an implementer must supply all of
 * them, even as empty bodies. Room-level callbacks carry a reqID, while warnings, events and
 * errors do not.
 */
public interface OneSecListener {
    //进房
    void onRoomEntered(String reqID, int errCode, String errMsg);

    void onRoomQuited(String reqID, int errCode, String errMsg);

    //参会人员进出
    void onMemberIn(String reqID, long timestamp);

    void onMemberOut(String reqID, long timestamp);

    //播放状态
    void onHasVideo(String reqID, long timestamp, int streamType);//记录hasVideo

    void onNoVideo(String reqID, long timestamp, int streamType);//记录NoVideo

    void onStartPlay(String reqID, long timestamp, int streamType);

    void onStatus(String userID, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> status);

    //房间内部基本操作
    void onKickOut();//记录被踢出房间event

    void onRoomClosed(String reqID);

    void onDebugLog(String log);

    void onError(int errCode, String errMsg);

    void onEvent(long timestamp, int evt, String param);

    void onWarning(long timestamp, int code, String msg);


    //消息相关
    void onStreamMessageError(String userID, long timestamp, int errCode, int seqID, int length);

    void onRecvStreamMessage(String userID, long timestamp, int seqID, byte[] data);

    void onRecvMessage(String userID, long timestamp, byte[] data);

    //静音相关
    void onRoomVideoMuted(String userID, long timestamp, boolean mute);//记录视频关闭event

    void onRoomAudioMuted(String userID, long timestamp, boolean mute);//记录音频关闭event

    //cdn相关
    void onStartPublishCDNStream(int errCode, String errMsg);

    void onStopPublishCDNStream(int errCode, String errMsg);

    void onSetMixTranscodingConfig(int errCode, String errMsg);

    void onClearMixTranscodingConfig(int errCode, String errMsg);

    //跨房连麦相关
    void onConnectOtherRoom(long timestamp, int errCode, String errMsg);

    void onDisconnectOtherRoom(int errCode, String errMsg);

}
