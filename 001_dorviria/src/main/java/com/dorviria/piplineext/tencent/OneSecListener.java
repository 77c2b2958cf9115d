package com.dorviria.piplineext.tencent;

import com.tencent.iliveroom.TXILiveRoomDefine;

import java.util.ArrayList;

/**
 * Receives room events from the TXILiveRoom side. roomName says which room an event belongs to.
 * The callbacks without a roomName (errors, events, warnings, CDN, mix and cross-room results)
 * carry only a result code and message, or a userId.
 */
public interface OneSecListener {
      void onRoomEntered(String roomName, int code, String msg);

      void onRoomQuited(String roomName, int code, String msg);

      void onMemberIn(String roomName, long userId);

      void onMemberOut(String roomName, long userId);

      void onHasVideo(String roomName, long userId, int streamType);

      void onNoVideo(String roomName, long userId, int streamType);

      void onStartPlay(String roomName, long userId, int streamType);

      /**
       * Each entry is a TXILiveRoomDefine.TXILiveRoomStatus for the named room. The list type is
       * ArrayList, so implementations receive a mutable concrete list.
       */
      void onStatus(String roomName, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> statusList);

      void onKickOut(String roomName, long userId);

      void onRoomClosed(String roomName);

      void onDebugLog(String log);

      void onError(int code, String msg);

      void onEvent(long userId, int event, String msg);

      void onWarning(long userId, int code, String msg);

      void onStreamMessageError(String roomName, long userId, int streamId, int errCode, int missed);

      /**
       * streamId tells apart several message streams from the same user. onStreamMessageError
       * reports errCode and a missed count for the same streamId.
       */
      void onRecvStreamMessage(String roomName, long userId, int streamId, byte[] message);

      void onRecvMessage(String roomName, long userId, byte[] message);

      void onRoomVideoMuted(String roomName, long userId, boolean muted);

      void onRoomAudioMuted(String roomName, long userId, boolean muted);

      void onStartPublishCDNStream(int code, String msg);

      void onStopPublishCDNStream(int code, String msg);

      void onSetMixTranscodingConfig(int code, String msg);

      void onClearMixTranscodingConfig(int code, String msg);

      void onConnectOtherRoom(long userId, int code, String msg);

      void onDisconnectOtherRoom(int code, String msg);

      void onRoomVideoQosChanged(String roomName, int level, int reason);
}
