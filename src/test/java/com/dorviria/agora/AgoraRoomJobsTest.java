/*
 * Runs two members of an Agora channel through joining, leaving, role changes and mutes, and
 * checks what lands in each member's log: register events as "info <code> <arg>", and handler
 * calls under the prefixes "h.", "exit." and "role.". Each test acts on one member, then calls
 * Loopers.run to advance the fake clock so queued events and timers fire. Only after that does it
 * assert on the logs or stats. The fixture stops every member's register after each test.
 */
package com.dorviria.agora;

import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.dorviria.pub.MomoPipelineModuleRegister.LinkType.AGORALINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J35 frames and leaving, J39 joining and leaving on demand, J40 role, J41 mutes, J57 exit room,
 * between two members of an Agora channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AgoraRoomJobsTest extends AgoraRoomFixture {

    /**
     * J35, J57: both members join and hear each other; frames flow, so each gets the other's first
     * video (8198 with its uid); a stop leaves (4097), tells the exit-room handler, and the other
     * member hears it go.
     */
    @Test
    public void membersJoinSeeEachOtherAndLeave() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        me.has("info 4096 0");
        me.has("info 12306 0");
        me.has("h.onJoinChannelSuccess[" + CHANNEL + ", 1001, 0]");
        // The other member sees the remote join with an empty channel name, while the member's own
        // join carries CHANNEL.
        other.has("h.onJoinChannelSuccess[, 1001, 0]");
        other.pusher.addMRtcExitRoomHandler(Recorder.of(MRtcExitRoomHandler.class, "exit", other.log));
        // Frames must flow for a while before each side reports the other's first video (8198).
        Loopers.run(1000);
        me.has("info 8198 2002");
        other.has("info 8198 1001");
        // Stopping the record leaves the channel, so the exit handler added above is told.
        other.pusher.stopRecord();
        Loopers.run(500);
        other.has("info 4097 0");
        other.has("exit.onExitRoom[]");
        me.has("h.onUserOffline[2002, 0]");
        me.has("info 8199 2002");
    }

    /** J39: the engine starts without joining; JoinRoom joins, LeaveRoom leaves, a stop without leaving stays until the register stops. */
    @Test
    public void startsWithoutJoiningThenJoinsAndLeavesOnDemand() {
        Member other = joined(2002, AGORALINK);
        Member me = member(1001, AGORALINK);
        me.pusher.addMRtcExitRoomHandler(Recorder.of(MRtcExitRoomHandler.class, "exit", me.log));
        me.pusher.startRecordWithNotJoinRoom();
        Loopers.run(500);
        // Before JoinRoom the log holds only "prepared", with no join event and no handler call,
        // so the engine is up but outside the channel.
        assertEquals(me.log.toString(), Collections.singletonList("prepared"), me.log);
        // The prefix with an empty channel counts the remote join notices for 1001; zero means the
        // other member never saw it.
        assertEquals(0, other.count("h.onJoinChannelSuccess[, 1001,"));

        me.pusher.JoinRoom(CHANNEL, 1001);
        Loopers.run(500);
        me.has("info 4096 0");
        me.has("info 12306 0");
        me.has("h.onJoinChannelSuccess[" + CHANNEL + ", 1001, 0]");
        assertEquals(1, other.count("h.onJoinChannelSuccess[, 1001,"));

        me.pusher.LeaveRoom();
        Loopers.run(500);
        me.has("exit.onExitRoom[]");
        other.has("h.onUserOffline[1001, 0]");
        other.has("info 8199 1001");

        me.pusher.JoinRoom(CHANNEL, 1001);
        Loopers.run(500);
        // Unregistering the pusher stops it but does not leave: no 4097 appears, and the other
        // member still counts only the 8199 from LeaveRoom.
        me.register.unregisterPusherEx(me.pusher);
        Loopers.run(500);
        me.has("stop");
        me.lacks("info 4097 0");
        assertEquals(1, other.count("info 8199 1001"));
        // Stopping the register is what leaves here, giving 4097 and a second 8199 on the other
        // side.
        me.register.stopRegister();
        Loopers.run(500);
        me.has("info 4097 0");
        assertEquals(2, other.count("info 8199 1001"));
    }

    /** J40: an audience member is not seen by the others; changeRole(1) shows it, changeRole(2) takes it away. */
    @Test
    public void switchingRoleShowsOrHidesTheMember() {
        Member me = joined(1001, AGORALINK);
        Member other = member(2002, AGORALINK);
        other.pusher.addMRtcMRtcClientRoleChangedHandler(Recorder.of(MRtcClientRoleChangedHandler.class, "role", other.log));
        // Role 2 joins as audience: it gets 4096 itself, but the host gets no join notice.
        other.pusher.setRole(2);
        other.pusher.startRecord();
        Loopers.run(500);
        other.has("info 4096 0");
        assertEquals(0, me.count("h.onJoinChannelSuccess[, 2002,"));

        assertEquals(0, other.pusher.changeRole(1));
        Loopers.run(500);
        // The role handler gets the old role first, then the new one.
        other.has("role.onClientRoleChanged[2, 1]");
        assertEquals(1, me.count("h.onJoinChannelSuccess[, 2002,"));

        assertEquals(0, other.pusher.changeRole(2));
        Loopers.run(500);
        other.has("role.onClientRoleChanged[1, 2]");
        // Going back to audience looks to the host like the member going offline, with reason 2.
        me.has("h.onUserOffline[2002, 2]");
        me.has("info 8199 2002");
    }

    /** J41: local mutes reach the other member; remote mutes stop what this member receives (its stats). */
    @Test
    public void mutesReachTheOtherMemberAndStopWhatIsReceived() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        // The stats callback stores the last received bit rates here, audio at index 0 and video
        // at index 1.
        final int[] rx = new int[2];
        me.pusher.addMRtcStatsUpdataHandle(new MRtcStatsUpdataHandle() {
            @Override
            public void onRtcStats(MRtcStats stats) {
                rx[0] = stats.rxAudioKBitRate;
                rx[1] = stats.rxVideoKBitRate;
            }

            @Override
            public void onConnectionInterrupted() {
            }
        });
        // The member mutes with muteLocalAudioStreamEx and unmutes with the plain
        // muteLocalAudioStream, so both calls must reach the other member.
        other.pusher.muteLocalAudioStreamEx(true);
        other.pusher.muteLocalVideoStream(true);
        Loopers.run(200);
        me.has("h.onUserMuteAudio[2002, true]");
        me.has("h.onUserMuteVideo[2002, true]");
        other.pusher.muteLocalAudioStream(false);
        other.pusher.muteLocalVideoStream(false);
        Loopers.run(2000);
        me.has("h.onUserMuteAudio[2002, false]");
        me.has("h.onUserMuteVideo[2002, false]");
        assertTrue(Arrays.toString(rx), rx[0] > 0 && rx[1] > 0);

        me.pusher.muteRemoteAudioStream(2002, true);
        me.pusher.muteAllRemoteVideoStream(true);
        // Four seconds leaves room for a stats report after the mutes take hold, so both rates
        // read 0.
        Loopers.run(4000);
        assertEquals("[0, 0]", Arrays.toString(rx));
        me.pusher.muteRemoteAudioStream(2002, false);
        me.pusher.muteAllRemoteVideoStream(false);
        Loopers.run(2000);
        assertTrue(Arrays.toString(rx), rx[0] > 0 && rx[1] > 0);
        // The mixes are swapped from the first round, all-audio with one member's video, so each
        // of the four mute calls is checked.
        me.pusher.muteAllRemoteAudioStream(true);
        me.pusher.muteRemoteVideoStream(2002, true);
        Loopers.run(4000);
        assertEquals("[0, 0]", Arrays.toString(rx));
    }
}
