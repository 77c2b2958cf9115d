/*
 * Robolectric tests that drive the room wrapper directly: entered() initialises the wrapper, sets
 * a listener that turns each callback into a short string in heard, and enters a room named
 * uniquely per test. remote() joins a second member through TxMember.join with a delegate that
 * ignores callbacks. Each test lets fake time pass and then checks heard. The wrapper is reached
 * through instance(), a single shared object, so tearDown destroys the remotes, the room object
 * and the wrapper, letting the next test initialise afresh.
 */
package com.dorviria.tx;

import android.app.Activity;
import android.view.SurfaceView;

import com.dorviria.Loopers;
import com.dorviria.TxMember;
import com.dorviria.piplineext.tencent.OneSec;
import com.dorviria.piplineext.tencent.OneSecListener;
import com.dorviria.piplineext.tencent.OneSecWrapper;
import com.tencent.adapter.OneSecAdapter;
import com.tencent.adapter.TXILiveRoomDelegateAdapter;
import com.tencent.iliveroom.TXILiveRoomDefine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Tencent room used directly through OneSecWrapper / OneSec with a OneSecListener (jobs.md
 * J74), with a second member made as a client of the room stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OneSecTest {
    /**
     * Static counter that gives each test a new room name, onesec-1, onesec-2 and so on, so no two
     * tests in one run share a room.
     */
    private static int sRooms;

    private final List<String> heard = new ArrayList<>();
    /**
     * Remote members; tearDown destroys them before the local room object.
     */
    private final List<OneSecAdapter> remotes = new ArrayList<>();
    private Activity activity;
    private String room;

    /**
     * Each callback appends a tag. onDebugLog and onRoomVideoQosChanged record nothing, so they
     * cannot break the exact-list asserts.
     */
    private final OneSecListener listener = new OneSecListener() {
        @Override public void onRoomEntered(String r, int code, String msg) { heard.add("entered " + r + " " + code); }
        @Override public void onRoomQuited(String r, int code, String msg) { heard.add("quited " + r + " " + code); }
        @Override public void onMemberIn(String r, long u) { heard.add("in " + u); }
        @Override public void onMemberOut(String r, long u) { heard.add("out " + u); }
        @Override public void onHasVideo(String r, long u, int type) { heard.add("video " + u + " " + type); }
        @Override public void onNoVideo(String r, long u, int type) { heard.add("noVideo " + u); }
        @Override public void onStartPlay(String r, long u, int type) { heard.add("play " + u); }
        @Override public void onStatus(String r, ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> list) { heard.add("status " + list.size()); }
        @Override public void onKickOut() { heard.add("kicked"); }
        @Override public void onKickOut(String r, long u) { heard.add("kicked " + r + " " + u); }
        @Override public void onRoomClosed(String r) { heard.add("closed " + r); }
        @Override public void onDebugLog(String log) { }
        @Override public void onError(int code, String msg) { heard.add("error " + code); }
        @Override public void onEvent(long u, int event, String msg) { heard.add("event " + u + " " + event); }
        @Override public void onWarning(long u, int code, String msg) { heard.add("warning " + code); }
        @Override public void onStreamMessageError(String r, long u, int id, int err, int missed) { heard.add("messageError " + u); }
        @Override public void onRecvStreamMessage(String r, long u, int id, byte[] m) { heard.add("stream " + u + " " + id + " " + new String(m)); }
        @Override public void onRecvMessage(String r, long u, byte[] m) { heard.add("message " + u + " " + new String(m)); }
        @Override public void onRoomVideoMuted(String r, long u, boolean m) { heard.add("videoMuted " + u + " " + m); }
        @Override public void onRoomAudioMuted(String r, long u, boolean m) { heard.add("audioMuted " + u + " " + m); }
        @Override public void onStartPublishCDNStream(int code, String msg) { heard.add("cdn " + code); }
        @Override public void onStopPublishCDNStream(int code, String msg) { heard.add("cdnStop " + code); }
        @Override public void onSetMixTranscodingConfig(int code, String msg) { heard.add("mix " + code); }
        @Override public void onClearMixTranscodingConfig(int code, String msg) { heard.add("mixClear " + code); }
        @Override public void onConnectOtherRoom(long u, int code, String msg) { heard.add("link " + u + " " + code); }
        @Override public void onDisconnectOtherRoom(int code, String msg) { heard.add("unlink " + code); }
        @Override public void onRoomVideoQosChanged(String r, int level, int reason) { }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The prefix increment runs before concatenation, so the first test gets onesec-1.
        room = "onesec-" + (++sRooms);
    }

    @After
    public void tearDown() {
        for (OneSecAdapter r : remotes) {
            r.destroy();
        }
        // A test may already have destroyed the room object, leaving getOneSec null.
        if (OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().destory();
        }
        OneSecWrapper.instance().destroy();
        Loopers.run(100);
    }

    private OneSec entered(int role) {
        // Later init calls keep this first instance until destroy, as the last test shows.
        OneSecWrapper.instance().init(activity, 0, 1001);
        OneSec os = OneSecWrapper.instance().getOneSec();
        os.setLiveRoomListener(listener);
        // Only the role varies between callers: role 1 enters with code 0, role 3 is refused with
        // -1003.
        os.enterSdkRoom(0, 1001, room, -1, "privmap-key".getBytes(), role, true, 800000, "sig", 2);
        // The entry callback arrives only after time is allowed to pass.
        Loopers.run(100);
        return os;
    }

    private OneSecAdapter remote(long uid, String inRoom) {
        OneSecAdapter client = TxMember.join(activity, inRoom, uid, 1, new TXILiveRoomDelegateAdapter() { });
        remotes.add(client);
        return client;
    }

    @Test
    public void j74EnterHearTheRoomAndLeave() {
        OneSec os = entered(1);
        assertEquals("[entered " + room + " 0]", heard.toString());

        OneSecAdapter other = remote(2002, room);
        Loopers.run(100);
        // A frame sent before any remote render gives the host "video 2002 0".
        other.sendCustomVideoTexture(5, 0, 320, 240, 0, false, null);
        other.sendStreamMessage(3, "hi".getBytes(), true, true);
        other.sendMessageEx("{\"canvas\":{}}".getBytes());
        other.muteLocalAudio(true);
        Loopers.run(100);
        // Once a render surface is set, the next frame gives "play 2002".
        os.startRemoteRender(2002, new SurfaceView(activity));
        other.sendCustomVideoTexture(5, 0, 320, 240, 0, false, null);
        // Two seconds give room for status reports; "status 2" means a list of two entries.
        Loopers.run(2000);
        other.quitRoom();
        Loopers.run(100);
        os.quitRoom();
        Loopers.run(100);
        // Checked with contains, not as an exact list, so that other events may come in between.
        for (String e : new String[]{"in 2002", "video 2002 0", "stream 2002 3 hi", "message 2002 {\"canvas\":{}}",
                "audioMuted 2002 true", "event 2002 13011", "play 2002", "status 2", "out 2002"}) {
            assertTrue(e + " in " + heard, heard.contains(e));
        }
        // Leaving is the last thing heard, with code 0.
        assertEquals("quited " + room + " 0", heard.get(heard.size() - 1));

        os.destory();
        OneSecWrapper.instance().destroy();
        // After both destroy calls the wrapper no longer holds a room object.
        assertNull(OneSecWrapper.instance().getOneSec());
    }

    @Test
    public void j74RefusalsAndResultsReachTheListener() {
        // Role 3 is refused; heard is then cleared so that the next exact list holds only what
        // follows.
        OneSec os = entered(3);
        assertEquals("[entered " + room + " -1003]", heard.toString());
        heard.clear();

        // Entering again with role 1 in the same room succeeds.
        os.enterSdkRoom(0, 1001, room, -1, "privmap-key".getBytes(), 1, true, 800000, "sig", 2);
        // An http address gives "cdn -1101" and an rtmp address gives "cdn 0".
        os.startPublishCDNStream("http://localhost/live");
        os.startPublishCDNStream("rtmp://localhost/live/" + room);
        TXILiveRoomDefine.TXILiveRoomTranscodingConfig mix = os.getTranscondingConfig();
        // Setting the mix to the config read back from the room gives "mix -1201".
        os.setMixTranscodingConfig(mix);
        // An unknown room gives "link 7 -102033" followed by onError with the same code.
        os.connectOtherRoom("no-such-room", 7);
        Loopers.run(100);
        // A second member joining with the local uid 1001 kicks the local member out.
        remote(1001, room);
        Loopers.run(100);
        assertEquals("[entered " + room + " 0, cdn -1101, cdn 0, mix -1201, link 7 -102033, error -102033, "
                + "kicked " + room + " 1001]", heard.toString());
    }

    @Test
    public void j74TheWrapperIsInitialisedOnceUntilDestroyed() {
        OneSecWrapper.instance().init(activity, 0, 1001);
        OneSec first = OneSecWrapper.instance().getOneSec();
        // A second init with another uid keeps the first instance.
        OneSecWrapper.instance().init(activity, 0, 2002);
        assertSame(first, OneSecWrapper.instance().getOneSec());
        first.destory();
        OneSecWrapper.instance().destroy();
        // After destroy, init makes a new, non-null instance.
        OneSecWrapper.instance().init(activity, 0, 2002);
        assertNotSame(first, OneSecWrapper.instance().getOneSec());
        assertTrue(OneSecWrapper.instance().getOneSec() != null);
    }
}
