package com.dorviria.piplineext.tencent;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;

/**
 * Receives room events from the TXILiveRoom side. roomName says which room an event belongs to.
 * The callbacks without a roomName (errors, events, warnings, CDN, mix and cross-room results)
 * carry only a result code and message, or a userId.
 * Callbacks are grouped by topic. Every method is abstract, so an implementer must supply all of
 * them, even as empty bodies.
 */
public interface OneSecListener {
      //进房
      void onRoomEntered(String roomName, int code, String msg);

      void onRoomQuited(String roomName, int code, String msg);

      //参会人员进出
      void onMemberIn(String roomName, long userId);

      void onMemberOut(String roomName, long userId);

      //播放状态
      void onHasVideo(String roomName, long userId, int streamType);

      void onNoVideo(String roomName, long userId, int streamType);

      void onStartPlay(String roomName, long userId, int streamType);

      /**
       * Each entry is a TXILiveRoomDefine.TXILiveRoomStatus for the named room. The list type is
       * ArrayList, so implementations receive a mutable concrete list.
       */
      void onStatus(String roomName, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> statusList);

      //房间内部基本操作
      void onKickOut();//记录被踢出房间event

      void onKickOut(String roomName, long userId);

      void onRoomClosed(String roomName);

      void onDebugLog(String log);

      void onError(int code, String msg);

      void onEvent(long userId, int event, String msg);

      void onWarning(long userId, int code, String msg);

      //消息相关
      void onStreamMessageError(String roomName, long userId, int streamId, int errCode, int missed);

      /**
       * streamId tells apart several message streams from the same user. onStreamMessageError
       * reports errCode and a missed count for the same streamId.
       */
      void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] message);

      void onRecvMessage(String roomName, long userId, byte[] message);

      //静音相关
      void onRoomVideoMuted(String roomName, long userId, boolean muted);

      void onRoomAudioMuted(String roomName, long userId, boolean muted);

      //cdn相关
      void onStartPublishCDNStream(int code, String msg);

      void onStopPublishCDNStream(int code, String msg);

      void onSetMixTranscodingConfig(int code, String msg);

      void onClearMixTranscodingConfig(int code, String msg);

      //跨房连麦相关
      void onConnectOtherRoom(long userId, int code, String msg);

      void onDisconnectOtherRoom(int code, String msg);

      void onRoomVideoQosChanged(String roomName, int sendFps, int sendKbps);
}
