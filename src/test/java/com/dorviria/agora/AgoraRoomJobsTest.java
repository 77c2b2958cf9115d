package com.dorviria.agora;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;
import java.util.Collections;

import static com.dorviria.pub.MomoPipelineModuleRegister.LinkType.AGORALINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J35 frames and leaving, J39 joining and leaving on demand, J40 role, J41 mutes, J57 exit room,
 * between two members of an Agora channel.
 */
@RunWith(RobolectricTestRunner.class)
public class AgoraRoomJobsTest extends AgoraRoomFixture {

    /** The device has a hardware H.264 encoder that takes textures, so frames are pushed. */
    @Before
    public void textureEncoder() {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
    }

    /** How many entries of the member's log begin with prefix. */
    private static int count(Member m, String prefix) {
        int n = 0;
        for (String e : m.log) {
            n += e.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** J35, J57: frames flow, so each member gets the other's first video (8198 with its uid); a stop tells the exit-room handler. */
    @Test
    public void framesShowTheOtherMemberAndAStopExitsTheRoom() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        other.pusher.addMRtcExitRoomHandler(Recorder.of(MRtcExitRoomHandler.class, "exit", other.log));
        Loopers.run(1000);
        me.has("info 8198 2002");
        other.has("info 8198 1001");
        other.pusher.stopRecord();
        Loopers.run(500);
        other.has("exit.onExitRoom[]");
    }

    /** J39: the engine starts without joining; JoinRoom joins, LeaveRoom leaves, a stop without leaving stays until the register stops. */
    @Test
    public void startsWithoutJoiningThenJoinsAndLeavesOnDemand() {
        Member other = joined(2002, AGORALINK);
        Member me = member(1001, AGORALINK);
        me.pusher.addMRtcExitRoomHandler(Recorder.of(MRtcExitRoomHandler.class, "exit", me.log));
        me.pusher.startRecordWithNotJoinRoom();
        Loopers.run(500);
        assertEquals(me.log.toString(), Collections.singletonList("prepared"), me.log);
        assertEquals(0, count(other, "h.onJoinChannelSuccess[, 1001,"));

        me.pusher.JoinRoom(CHANNEL, 1001);
        Loopers.run(500);
        me.has("info 4096 0");
        me.has("info 12306 0");
        me.has("h.onJoinChannelSuccess[" + CHANNEL + ", 1001, 0]");
        assertEquals(1, count(other, "h.onJoinChannelSuccess[, 1001,"));

        me.pusher.LeaveRoom();
        Loopers.run(500);
        me.has("exit.onExitRoom[]");
        other.has("h.onUserOffline[1001, 0]");
        other.has("info 8199 1001");

        me.pusher.JoinRoom(CHANNEL, 1001);
        Loopers.run(500);
        me.register.unregisterPusherEx(me.pusher);
        Loopers.run(500);
        me.has("stop");
        assertFalse(me.log.contains("info 4097 0"));
        assertEquals(1, count(other, "info 8199 1001"));
        me.register.stopRegister();
        Loopers.run(500);
        me.has("info 4097 0");
        assertEquals(2, count(other, "info 8199 1001"));
    }

    /** J40: an audience member is not seen by the others; changeRole(1) shows it, changeRole(2) takes it away. */
    @Test
    public void switchingRoleShowsOrHidesTheMember() {
        Member me = joined(1001, AGORALINK);
        Member other = member(2002, AGORALINK);
        other.pusher.addMRtcMRtcClientRoleChangedHandler(Recorder.of(MRtcClientRoleChangedHandler.class, "role", other.log));
        other.pusher.setRole(2);
        other.pusher.startRecord();
        Loopers.run(500);
        other.has("info 4096 0");
        assertEquals(0, count(me, "h.onJoinChannelSuccess[, 2002,"));

        assertEquals(0, other.pusher.changeRole(1));
        Loopers.run(500);
        other.has("role.onClientRoleChanged[2, 1]");
        assertEquals(1, count(me, "h.onJoinChannelSuccess[, 2002,"));

        assertEquals(0, other.pusher.changeRole(2));
        Loopers.run(500);
        other.has("role.onClientRoleChanged[1, 2]");
        me.has("h.onUserOffline[2002, 2]");
        me.has("info 8199 2002");
    }

    /** J41: local mutes reach the other member; remote mutes stop what this member receives (its stats). */
    @Test
    public void mutesReachTheOtherMemberAndStopWhatIsReceived() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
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
        Loopers.run(4000);
        assertEquals("[0, 0]", Arrays.toString(rx));
        me.pusher.muteRemoteAudioStream(2002, false);
        me.pusher.muteAllRemoteVideoStream(false);
        Loopers.run(2000);
        assertTrue(Arrays.toString(rx), rx[0] > 0 && rx[1] > 0);
        me.pusher.muteAllRemoteAudioStream(true);
        me.pusher.muteRemoteVideoStream(2002, true);
        Loopers.run(4000);
        assertEquals("[0, 0]", Arrays.toString(rx));
    }
}
