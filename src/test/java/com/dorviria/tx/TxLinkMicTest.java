/*
 * Drives the Tencent link-mic pusher the way an app would, through the register that TxRoom sets
 * up, and checks what the app's listeners and handlers record against what a second member's
 * client hears. Each test builds the pusher with pusher() or started(), adds Remote members, and
 * then advances the loopers with Loopers.run so that queued callbacks land before the assertions
 * read the app, sources and heard lists. Event strings such as info codes are compared exactly as
 * recorded. sources ties each event back to the pusher that raised it. The count helper is used
 * where a test needs to tell repeated entries apart rather than just see that one is present.
 */
package com.dorviria.tx;

import com.dorviria.Loopers;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcExitRoomHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcRealLayoutNotifyHander;
import com.immomo.mediacore.coninf.MRtcReceiveSeiHandler;
import com.tencent.adapter.TXILiveRoomAudioDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


/**
 * The Tencent link-mic jobs (jobs.md J37-J54, J57 for Tx) run through the register as an app runs
 * them, with a second member in the room.
 */
@RunWith(RobolectricTestRunner.class)
public class TxLinkMicTest extends TxRoom {

    /**
     * Covers joining, hearing a member arrive and leave, and unregistering. The remote's "joined"
     * entry has an empty channel before the uid, which gives the double space.
     */
    @Test
    public void j37JoinHearMembersComeAndGoAndStop() {
        started();
        assertTrue(app.toString(), app.contains("info 8192/0"));
        assertTrue(app.toString(), app.contains("joined " + room + " 1001"));
        // sources maps each event string to the pusher passed with it, so assertSame checks that
        // the register named lm as the source.
        assertSame(lm, sources.get("info 8192/0"));

        // A broadcaster (role 1) created after the join; 500 ms lets it hear uid 1001 come in and
        // lets the app hear it join.
        Remote remote = new Remote(2002, 1);
        Loopers.run(500);
        assertTrue(remote.heard.toString(), remote.heard.contains("in 1001"));
        assertTrue(app.toString(), app.contains("joined  2002"));

        // Quitting reaches the app as offline with reason 0.
        remote.client.quitRoom();
        Loopers.run(200);
        assertTrue(app.toString(), app.contains("offline 2002 0"));

        // The audience member (role 2) joins before the unregister so that it is present to hear
        // the host leave with reason 0.
        Remote audience = new Remote(3003, 2);
        register.unregisterPusher(lm);
        Loopers.run(200);
        assertTrue(app.toString(), app.contains("info 8193/0"));
        assertSame(lm, sources.get("info 8193/0"));
        assertTrue(audience.heard.toString(), audience.heard.contains("out 1001 0"));
    }

    /**
     * Frames from the empty input are given 3000 ms to be published and reach the room, shown by
     * both info codes and by the remote hearing video from 1001.
     */
    @Test
    public void j37FramesPublishAndReachTheRoom() {
        started();
        Remote remote = new Remote(2002, 2);
        Loopers.run(3000);
        assertTrue(app.toString(), app.contains("info 8196/0"));
        assertTrue(app.toString(), app.contains("info 4104/0"));
        assertTrue(remote.heard.toString(), remote.heard.contains("video 1001"));
    }

    /**
     * An empty channel makes the join fail: the SDK code -1001 appears in the register's error, in
     * the RTC onError and as the local member's offline reason, and no join info is raised.
     */
    @Test
    public void aRefusedJoinIsAnErrorWithTheSdkCode() {
        params.mChannel = "";
        started();
        assertTrue(app.toString(), app.contains("error 8448/-1001"));
        assertFalse(app.toString(), app.contains("info 8192/0"));
        assertTrue(app.toString(), app.contains("rtcError -1001"));
        assertTrue(app.toString(), app.contains("offline 1001 -1001"));
    }

    /**
     * With a null channel key, startRecord joins nothing: no join info is raised, and a member
     * arriving later hears no "in 1001".
     */
    @Test
    public void withoutAChannelKeyTheRoomIsNotJoined() {
        pusher();
        lm.setChannelkey(null);
        lm.startRecord();
        Loopers.run(500);
        assertFalse(app.toString(), app.contains("info 8192/0"));
        Remote remote = new Remote(2002, 1);
        Loopers.run(200);
        assertFalse(remote.heard.toString(), remote.heard.contains("in 1001"));
    }

    /**
     * startRecordWithNotJoinRoom runs the pipeline outside the room. JoinRoom and LeaveRoom then
     * move in and out on demand, with exactly one onExitRoom for the single LeaveRoom.
     */
    @Test
    public void j39StartWithoutJoiningThenJoinAndLeaveOnDemand() {
        pusher();
        final List<String> exits = new ArrayList<>();
        lm.addMRtcExitRoomHandler(new MRtcExitRoomHandler() {
            @Override public void onExitRoom() { exits.add("exit"); }
        });
        Remote remote = new Remote(2002, 1);
        lm.startRecordWithNotJoinRoom();
        Loopers.run(500);
        assertFalse(app.toString(), app.contains("info 8192/0"));
        assertEquals("[]", remote.heard.toString());

        lm.JoinRoom(room, 1001);
        Loopers.run(200);
        assertTrue(app.toString(), app.contains("info 8192/0"));
        lm.LeaveRoom();
        Loopers.run(200);
        assertEquals("[exit]", exits.toString());
        lm.JoinRoom(room, 1001);
        Loopers.run(200);
        // Two joins give two "in" entries but only one "out", because the second stay is still
        // open.
        assertEquals(2, count(remote.heard, "in 1001"));
        assertEquals(1, count(remote.heard, "out 1001 0"));

        // Stopping without leaving and unregistering with the Ex variant keep the member in the
        // room: no further "in", and no 8193 info until stopRegister ends the stay and the second
        // "out" arrives.
        lm.stopRecordWithNotLeaveRoom();
        register.unregisterPusherEx(lm);
        Loopers.run(200);
        assertEquals(2, count(remote.heard, "in 1001"));
        assertFalse(app.toString(), app.contains("info 8193/0"));
        register.stopRegister();
        Loopers.run(200);
        assertEquals(2, count(remote.heard, "out 1001 0"));
        assertTrue(app.toString(), app.contains("info 8193/0"));
    }

    /**
     * changeRole returns -1 when asked for the role already held and 0 on a change. Moving to the
     * audience makes the remote hear "out 1001 1", and moving back gives a second "in".
     */
    @Test
    public void j40SwitchRole() {
        started();
        Remote remote = new Remote(2002, 1);
        Loopers.run(200);
        assertEquals(-1, lm.changeRole(1));
        assertEquals(0, lm.changeRole(2));
        Loopers.run(200);
        assertTrue(remote.heard.toString(), remote.heard.contains("out 1001 1"));
        assertEquals(-1, lm.changeRole(2));
        assertEquals(0, lm.changeRole(1));
        Loopers.run(200);
        assertEquals(2, count(remote.heard, "in 1001"));
    }

    /**
     * The local video mute reaches the remote as videoMuted, and the remote's own audio mute
     * reaches the app. While 2002's video is muted here, its frame raises no firstVideo until the
     * mute is lifted and another frame is sent.
     */
    @Test
    public void j41MuteLocalAndRemote() {
        started();
        Remote remote = new Remote(2002, 1);
        Loopers.run(200);
        lm.muteLocalVideoStream(true);
        lm.muteRemoteVideoStream(2002, true);
        remote.client.muteLocalAudio(true);
        remote.client.sendCustomVideoTexture(7, 0, 320, 240, 0, false, null);
        Loopers.run(200);
        assertTrue(remote.heard.toString(), remote.heard.contains("videoMuted 1001 true"));
        assertTrue(app.toString(), app.contains("audioMuted 2002 true"));
        assertFalse(app.toString(), app.contains("firstVideo 2002"));

        lm.muteRemoteVideoStream(2002, false);
        remote.client.sendCustomVideoTexture(7, 0, 320, 240, 0, false, null);
        Loopers.run(200);
        assertTrue(app.toString(), app.contains("firstVideo 2002"));
    }

    /**
     * A decoded remote frame gives firstVideo and a channel whose view is not null ("true" is
     * appended without a space); quitting removes that channel.
     */
    @Test
    public void j42RemoteVideoGetsAViewAndGoesWithItsMember() {
        started();
        Remote remote = new Remote(2002, 1);
        Loopers.run(200);
        remote.client.sendCustomVideoTexture(7, 0, 320, 240, 0, false, null);
        Loopers.run(200);
        assertTrue(app.toString(), app.contains("firstVideo 2002"));
        assertTrue(app.toString(), app.contains("channel+ 2002true"));
        remote.client.quitRoom();
        Loopers.run(200);
        assertTrue(app.toString(), app.contains("channel- 2002"));
    }

    /**
     * Audio-only and room mode 1 are both set before startRecord, so the pusher publishes within
     * 100 ms. The remote hears video muted and gets no video from 1001 even after 1000 ms more.
     */
    @Test
    public void j43AudioOnlyPublishesAtEntryWithoutVideo() {
        pusher();
        lm.setAudioOnly(true);
        lm.setRoomMode(1);
        Remote remote = new Remote(2002, 1);
        lm.startRecord();
        Loopers.run(100);
        assertTrue(app.toString(), app.contains("info 8196/0"));
        Loopers.run(1000);
        assertTrue(remote.heard.toString(), remote.heard.contains("videoMuted 1001 true"));
        assertFalse(remote.heard.toString(), remote.heard.contains("video 1001"));
    }

    /**
     * setRoomMode called after startRecord is ignored: the join info appears, but not the 8196
     * seen when the mode is set first.
     */
    @Test
    public void j44RoomModeIsAppliedOnlyAtStart() {
        pusher();
        lm.setAudioOnly(true);
        lm.startRecord();
        lm.setRoomMode(1);
        Loopers.run(100);
        assertTrue(app.toString(), app.contains("info 8192/0"));
        assertFalse(app.toString(), app.contains("info 8196/0"));
    }

    /**
     * The host builds the mix layout by scaling each fraction by the 352 by 640 canvas: x 0.5
     * gives 176, y 0.25 gives 160, w 0.5 gives 176 and h 0.25 gives 160. The handler receives it
     * with provider 3 and mid 1001.
     */
    @Test
    public void j45LayoutSeiBuildsTheMixAndReachesTheRoom() {
        final List<String> layouts = new ArrayList<>();
        pusher().addMRtcRealLayloutHandler(new MRtcRealLayoutNotifyHander() {
            @Override public void OnRealLayoutChange(byte[] layout, byte[] sei, int provider, long mid) {
                layouts.add(new String(layout) + " " + provider + " " + mid);
            }
        });
        lm.startRecord();
        Remote remote = new Remote(2002, 1);
        Loopers.run(200);
        String sei = "{\"mid\":\"1001\",\"conf\":[{\"id\":2002,\"x\":0.5,\"y\":0.25,\"w\":0.5,\"h\":0.25}]}";
        lm.setSei(sei);
        Loopers.run(100);
        assertEquals("[{ \"canvas\":{ \"w\":352,\"h\":640,\"conf\":[{\"id\":2002,\"x\":176,\"y\":160,"
                + "\"width\":176,\"height\":160}]}} 3 1001]", layouts.toString());
        // The host resends the SEI to the room every second, on its own timer.
        for (int i = 0; i < 60 && !remote.heard.contains("message 1001 " + sei); i++) {
            // Sleeps on the wall clock while waiting for the resend; at most 60 rounds of 50 ms
            // bound the wait to about three seconds, and the loop stops as soon as the message is
            // heard.
            sleep(50);
            Loopers.run(50);
        }
        assertTrue(remote.heard.toString(), remote.heard.contains("message 1001 " + sei));
        // A SEI without a mid builds no new layout, so the count stays at one.
        lm.setSei("{\"conf\":[{\"id\":2002,\"w\":0.5,\"h\":0.5}]}");
        Loopers.run(100);
        assertEquals(1, layouts.size());
    }

    /**
     * Both entries are kept in order in the canvas conf. The SEI with an empty conf raises no
     * layout, so only one layout arrives.
     */
    @Test
    public void j45TheLayoutIsJsonForTwoEntriesAndNotSentForNone() throws Exception {
        final List<String> layouts = new ArrayList<>();
        pusher().addMRtcRealLayloutHandler(new MRtcRealLayoutNotifyHander() {
            @Override public void OnRealLayoutChange(byte[] layout, byte[] sei, int provider, long mid) {
                layouts.add(new String(layout));
            }
        });
        lm.startRecord();
        Loopers.run(200);
        lm.setSei("{\"mid\":\"1001\",\"conf\":[{\"id\":2002,\"w\":0.5,\"h\":0.5},{\"id\":3003,\"x\":0.5,\"w\":0.5,\"h\":0.5}]}");
        lm.setSei("{\"mid\":\"1001\",\"conf\":[]}");
        Loopers.run(100);
        assertEquals(layouts.toString(), 1, layouts.size());
        JSONArray conf = new JSONObject(layouts.get(0)).getJSONObject("canvas").getJSONArray("conf");
        assertEquals(3003, conf.getJSONObject(1).getLong("id"));
        assertEquals(2, conf.length());
    }

    /**
     * With isHost false, the same SEI yields no layout at all.
     */
    @Test
    public void j45AGuestBuildsNoMixLayout() {
        final List<String> layouts = new ArrayList<>();
        params.isHost = false;
        pusher().addMRtcRealLayloutHandler(new MRtcRealLayoutNotifyHander() {
            @Override public void OnRealLayoutChange(byte[] layout, byte[] sei, int provider, long mid) {
                layouts.add(new String(layout));
            }
        });
        lm.startRecord();
        Loopers.run(200);
        lm.setSei("{\"mid\":\"1001\",\"conf\":[{\"id\":2002,\"w\":0.5,\"h\":0.5}]}");
        Loopers.run(100);
        assertEquals("[]", layouts.toString());
    }

    /**
     * Data from a remote is split by content: JSON with a canvas key arrives as SEI, other JSON as
     * a stream message, and text that is not JSON reaches neither. Both carry uid 2002, with the
     * room number as the id or stream id.
     */
    @Test
    public void j46SeiAndMessagesFromOthers() {
        final List<String> got = new ArrayList<>();
        pusher().addMRtcReceiveSeiHandler(new MRtcReceiveSeiHandler() {
            @Override public void OnReceiveH264Sei(byte[] sei, long uid, String id) { got.add("sei " + uid + " " + id + " " + new String(sei)); }
        });
        lm.addMRtcChannelHandler(new MRtcChannelHandler() {
            @Override public void onRequestChannelKey() { }
            @Override public void onStreamMessage(int uid, int streamId, byte[] data) { got.add("message " + uid + " " + streamId + " " + new String(data)); }
            @Override public void onStreamMessageError(int uid, int streamId, int error, int missed, int cached) { }
        });
        lm.startRecord();
        Remote remote = new Remote(2002, 1);
        Loopers.run(200);
        remote.client.sendMessageEx("{\"canvas\":{\"w\":352}}".getBytes());
        remote.client.sendMessageEx("{\"gift\":1}".getBytes());
        remote.client.sendMessageEx("not json".getBytes());
        Loopers.run(100);
        assertEquals("[sei 2002 " + room + " {\"canvas\":{\"w\":352}}, message 2002 " + room + " {\"gift\":1}]", got.toString());
    }

    /**
     * Over 4200 ms exactly two stats reports arrive, and their summed sent and received bytes are
     * both positive. The volume callback, set to 1000 ms, reports 2002 as audible.
     */
    @Test
    public void j52StatisticsAndVolumes() {
        final List<MRtcStats> stats = new ArrayList<>();
        final List<String> volumes = new ArrayList<>();
        pusher().addMRtcStatsUpdataHandle(new MRtcStatsUpdataHandle() {
            @Override public void onRtcStats(MRtcStats s) { stats.add(s); }
            @Override public void onConnectionInterrupted() { }
        });
        lm.setAudioOnlyModel(new MRtcAudioHandler() {
            @Override public void onAudioVolumeIndication(AudioVolumeWeight[] speakers, int total) {
                for (AudioVolumeWeight w : speakers) {
                    volumes.add(w.uid + ":" + (w.volume > 0));
                }
            }
        }, 1000, 3);
        lm.startRecord();
        Remote remote = new Remote(2002, 1);
        // Overwrites each captured frame with a 16-bit little-endian sine of amplitude 8000,
        // writing the low byte first and then v >> 8. i steps two bytes at a time, so the phase
        // advances 0.1 rad per sample.
        remote.client.setAudioDelegate(new TXILiveRoomAudioDelegateAdapter() {
            @Override public boolean onRecordAudioFrame(TXILiveRoomDefine.TXILiveRoomAudioFrame frame) {
                for (int i = 0; i + 1 < frame.audioData.length; i += 2) {
                    short v = (short) (8000 * Math.sin(i / 20.0));
                    frame.audioData[i] = (byte) v;
                    frame.audioData[i + 1] = (byte) (v >> 8);
                }
                return true;
            }
        });
        Loopers.run(4200);
        long tx = 0;
        long rx = 0;
        for (MRtcStats s : stats) {
            tx += s.txBytes;
            rx += s.rxBytes;
        }
        assertEquals(2, stats.size());
        assertTrue("tx " + tx, tx > 0);
        assertTrue("rx " + rx, rx > 0);
        assertTrue(volumes.toString(), volumes.contains("2002:true"));
    }

    /**
     * rxBytes is the growth since the previous report, not a running total.
     */
    @Test
    public void j52ReceivedBytesAreTheGrowthSinceTheLastReport() {
        final List<Integer> rx = new ArrayList<>();
        pusher().addMRtcStatsUpdataHandle(new MRtcStatsUpdataHandle() {
            @Override public void onRtcStats(MRtcStats s) { rx.add(s.rxBytes); }
            @Override public void onConnectionInterrupted() { }
        });
        lm.startRecord();
        Remote a = new Remote(2002, 1);
        Remote b = new Remote(3003, 1);
        // Muting both members' audio leaves one video frame each as the only bytes received.
        a.client.muteLocalAudio(true);
        b.client.muteLocalAudio(true);
        Loopers.run(200);
        a.client.sendCustomVideoTexture(7, 0, 320, 240, 0, false, null);
        b.client.sendCustomVideoTexture(7, 0, 320, 240, 0, false, null);
        // Each frame is 115200 bytes, so the first report holds 230400 for the two members, and
        // the two later reports within the 6000 ms hold 0.
        Loopers.run(6000);
        // Each member's one frame is 320 * 240 * 3 / 2 bytes; nothing is received after it.
        assertEquals("[230400, 0, 0]", rx.toString());
    }

    /**
     * A new RTMP URL reaches onPushChangeStreamUrl and raises info 12308, with lm as its source.
     */
    @Test
    public void j54ChangingTheCdnUrlIsReported() {
        final List<String> urls = new ArrayList<>();
        pusher().addMRtcPusherHandler(new MRtcPusherHandler() {
            @Override public void onPushChangeStreamUrl(String url) { urls.add(url); }
            @Override public void onPushLevelChange(int bitrate, int framerate) { }
        });
        lm.startRecord();
        Loopers.run(200);
        lm.updateRtmpUrl("rtmp://localhost/live/other");
        Loopers.run(100);
        assertEquals("[rtmp://localhost/live/other]", urls.toString());
        assertTrue(app.toString(), app.contains("info 12308/0"));
        assertSame(lm, sources.get("info 12308/0"));
    }

    /**
     * Counts exact matches, unlike contains, so a test can tell one "in" from two.
     */
    private static int count(List<String> list, String s) {
        int n = 0;
        for (String e : list) {
            if (e.equals(s)) {
                n++;
            }
        }
        return n;
    }
}
