/*
 * Checks the room life cycle of the fixture's Weila pusher. A member is entered first in most
 * tests, then the pusher enters through start() or through startRecordWithNotJoinRoom followed by
 * JoinRoom. It leaves through LeaveRoom, unregisterPusher, unregisterPusherEx or stopRegister, and
 * the error paths at enter are covered too. Handlers are recorded before the pusher starts so no
 * callback is missed, and each step runs the loopers before its assertions. The fixture's tearDown
 * exits every member and resets the static link flag and the config keys that tests share.
 */
package com.dorviria.weila;

import com.core.glcore.video.VideoChannelListener;
import com.dorviria.Loopers;
import com.dorviria.pipline.input.audio.AudioInput;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.wushuangtech.api.RoomClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J36 enter a room and hear members, J39 start without joining then JoinRoom / LeaveRoom, J43
 * audio-only, J57 exit-room callback, and the enter errors.
 */
@RunWith(RobolectricTestRunner.class)
public class WeilaRoomTest extends WeilaRoomFixture {

    @Test
    public void entersTheRoomHearsMembersAndLeaves() {
        RoomClient other = member(OTHER, ROOM, 2);
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        pusher.setVideoChannelListener(recorder(VideoChannelListener.class, "vc"));
        pusher.addMRtcExitRoomHandler(recorder(MRtcExitRoomHandler.class, "exit"));
        pusher.setRole(1);
        start();

        has("info 8192 0");
        has("info 12306 0");
        has("ev.onJoinChannelSuccess[42, 1001, 0]");
        has("ev.onJoinChannelSuccess[42, 2002, 0]");
        // Exactly one entry shows that the member hears 1001 enter only once.
        counts(1, "c2002.onMemberEnter[42, 1001,");
        sendKeyFrame(other);
        Loopers.run(2000);
        // the empty input's frames are encoded and sent: the other member sees them, 8196 once
        counts(1, "c2002.onFirstRemoteVideoDecoded[1001,");
        counts(1, "info 8196");
        has("info 8198 2002");
        counts(1, "vc.onVideoChannelAdded[2002,");

        other.exitRoom();
        Loopers.run(200);
        has("info 8199 2002");
        has("ev.onUserOffline[2002, 0]");
        has("vc.onVideoChannelRemove[2002, 0]");

        // The third member enters while 1001 is still in the room, so it can hear 1001 leave on
        // unregister.
        RoomClient late = member(3003, ROOM, 2);
        register.unregisterPusher(pusher);
        Loopers.run(1000);
        has("c3003.onMemberExit[42, 1001, 0]");
        has("exit.onExitRoom[]");
        has("ev.onUserOffline[1001, 0]");
        counts(1, "info 8193 0");
        // A second enterRoom by 3003, which is already in the room, returns false.
        assertTrue(late.enterRoom(ROOM, 2) == false);
    }

    @Test
    public void anEnterTheRoomRefusesTakesTheErrorPath() {
        member(ME, ROOM, 2);            // this uid is in the room already
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        pusher.setOnSurroundMusicStatusListener(recorder(AudioInput.OnSurroundMusicStatusListener.class, "music"));
        // Clearing Robolectric's captured log lets the loop below see only lines written during
        // start.
        ShadowLog.clear();
        start();
        has("error 8448 -1");
        hasNot("info 8192 0");
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The or-assignment keeps the flag once any line matches; the prefix match ignores the
            // rest of the message.
            reported |= item.msg.startsWith("media error type 32 error -1");
        }
        assertTrue("the pusher's error listener reports the media error", reported);
    }

    @Test
    public void aLinkDownAtEnterIsANetworkError() {
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        // The link flag is static, and tearDown sets it back to true.
        RoomClient.setLocalLinkUp(false);
        start();
        // The link-down reaches onConnectError, logged as network, and the event handler gets
        // onError with the same value 1.
        has("network 8449 1");
        has("ev.onError[1]");
        hasNot("info 8192 0");
    }

    @Test
    public void startsWithoutJoiningThenJoinsAndLeavesOnDemand() {
        member(OTHER, ROOM, 2);
        pusher.addMRtcExitRoomHandler(recorder(MRtcExitRoomHandler.class, "exit"));
        // The pusher starts without entering, so the member hears no enter.
        pusher.startRecordWithNotJoinRoom();
        Loopers.run(500);
        hasNot("info 8192 0");
        counts(0, "c2002.onMemberEnter");

        // A room id that is not a number leads to no enter.
        pusher.JoinRoom("not a number", 0);
        Loopers.run(200);
        counts(0, "c2002.onMemberEnter");
        pusher.JoinRoom("42", ME);
        Loopers.run(500);
        has("info 8192 0");
        counts(1, "c2002.onMemberEnter[42, 1001,");

        pusher.LeaveRoom();
        Loopers.run(200);
        has("c2002.onMemberExit[42, 1001, 0]");
        has("exit.onExitRoom[]");

        // Joining again after LeaveRoom works, and the member counts a second enter.
        pusher.JoinRoom("42", ME);
        Loopers.run(500);
        counts(2, "c2002.onMemberEnter[42, 1001,");
        // stopping without leaving: the push stops (8193), the member stays until the register stops
        register.unregisterPusherEx(pusher);
        Loopers.run(1000);
        has("info 8193 0");
        counts(1, "c2002.onMemberExit[42, 1001");
        // Only stopRegister brings the second exit.
        register.stopRegister();
        Loopers.run(1000);
        counts(2, "c2002.onMemberExit[42, 1001");
    }

    @Test
    public void aJoinRoomTheServerRefusesIsASystemError() {
        // The pusher's uid already sits in room 77, so JoinRoom there ends on the same error event
        // as a refused enter at start.
        member(ME, 77, 2);
        pusher.startRecordWithNotJoinRoom();
        Loopers.run(200);
        pusher.JoinRoom("77", ME);
        Loopers.run(200);
        has("error 8448 -1");
    }

    @Test
    public void anAudioOnlyLinkMicPublishesAtOnceAndTakesMembersAsAudio() {
        member(OTHER, ROOM, 2);
        pusher.setVideoChannelListener(recorder(VideoChannelListener.class, "vc"));
        pusher.setAudioOnly(true);
        pusher.setRoomMode(1);
        start();
        has("info 8192 0");
        has("info 8196 0");
        has("info 8198 2002");
        // The member still yields one view, a plain SurfaceView, and its last two arguments are
        // 176 and 176.
        assertEquals(only("vc.").toString(), 1, count("vc.onVideoChannelAdded[2002, android.view.SurfaceView"));
        assertTrue(only("vc.").get(0), only("vc.").get(0).endsWith(", 176, 176]"));
        // No video reaches the member in audio-only mode.
        assertEquals("no video is sent", 0, count("c2002.onFirstRemoteVideoDecoded"));
    }
}
