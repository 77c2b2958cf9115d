/*
 * Two members join one MOMORTCLINK room, and the test checks what each reports with has, then
 * records what the second member receives. Messages go out through both sendConferenceDate and
 * sendCommenMessage and are checked in arrival order. A mute on the receiving side
 * (muteRemoteMsgStream) or on the sending side (muteLocalMsgStream) drops the message sent while
 * it holds. Stopping the second member's record ends with both sides reporting that it left.
 */
package com.dorviria.agora;

import com.dorviria.Loopers;
import com.immomo.mediacore.coninf.MRtcChannelHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorviria.pub.MomoPipelineModuleRegister.LinkType.MOMORTCLINK;
import static org.junit.Assert.assertEquals;

/**
 * J38: a MoMoRtc room between two members, its messages and their mutes.
 */
@RunWith(RobolectricTestRunner.class)
public class MoMoRtcTest extends AgoraRoomFixture {

    /** The messages a member gets, as "uid text". */
    private static List<String> messages(Member m) {
        // The handler's callback fills this list after messages returns, so the caller keeps it
        // and reads it once the loopers have run.
        final List<String> heard = new ArrayList<>();
        m.pusher.addMRtcChannelHandler(new MRtcChannelHandler() {
            @Override
            public void onRequestChannelKey() {
            }

            @Override
            public void onStreamMessage(int uid, int streamId, byte[] data) {
                // Each entry is the sender uid and the payload decoded with the platform's default
                // charset, so "a" from member 1001 becomes "1001 a".
                heard.add(uid + " " + new String(data));
            }

            @Override
            public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) {
            }
        });
        return heard;
    }

    /** Members hear each other join and leave; messages pass both ways of sending, not while muted on either side. */
    @Test
    public void membersJoinTalkMuteMessagesAndLeave() {
        Member me = joined(1001, MOMORTCLINK);
        Member other = joined(2002, MOMORTCLINK);
        me.has("info 4096 0");
        me.has("h.onJoinChannelSuccess[" + CHANNEL + ", 1001, 0]");
        other.has("h.onJoinChannelSuccess[, 1001, 0]");
        // The handler is added only after both joins, so only messages sent from here on are
        // recorded.
        List<String> heard = messages(other);
        me.pusher.sendConferenceDate("a");
        me.pusher.sendCommenMessage("b");
        Loopers.run(200);
        // Both sending methods reach the other member, in the order they were sent.
        assertEquals(Arrays.asList("1001 a", "1001 b"), heard);

        other.pusher.muteRemoteMsgStream(1001, true);
        me.pusher.sendConferenceDate("c");
        Loopers.run(200);
        other.pusher.muteRemoteMsgStream(1001, false);
        me.pusher.muteLocalMsgStream(true);
        me.pusher.sendConferenceDate("d");
        Loopers.run(200);
        me.pusher.muteLocalMsgStream(false);
        me.pusher.sendCommenMessage("e");
        Loopers.run(200);
        // Of c, d and e only e arrives: c was sent while the receiver muted uid 1001, d while the
        // sender muted its own stream, and e after both mutes were lifted.
        assertEquals(Arrays.asList("1001 a", "1001 b", "1001 e"), heard);

        other.pusher.stopRecord();
        Loopers.run(500);
        other.has("info 4097 0");
        // Stopping the second member's record shows on the first member as an offline callback for
        // uid 2002 and an info carrying 2002 as its extra.
        me.has("h.onUserOffline[2002, 0]");
        me.has("info 8199 2002");
    }
}
