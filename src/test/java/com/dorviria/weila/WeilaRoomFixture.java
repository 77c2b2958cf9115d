package com.dorviria.weila;

import android.app.Activity;

import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.immomo.medialog.MediaConfigsForIJK;
import com.wushuangtech.api.EnterConfApi;
import com.wushuangtech.api.EnterConfApiCallback;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.api.RoomClient;
import com.wushuangtech.audiocore.MyAudioApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The push filter and the pusher measure time with System.currentTimeMillis: their packages are
 * instrumented so that it follows the fake clock.
 * <p>
 * A Weila link-mic pusher from the register, member 1001 of room 42, and a second member of the
 * room (RoomClient 2002, the stand-in's one-per-process SDK allows no second register). Every
 * app callback is recorded as "tag.method[args]" in {@link #log}; the register's events as
 * "info what extra", "error what extra", "network what extra".
 */
@Config(instrumentedPackages = {"com.dorviria.piplineext.codec", "com.dorviria.pub.implement.pusher"})
abstract class WeilaRoomFixture {
    static final long ROOM = 42;
    static final int ME = 1001;
    static final int OTHER = 2002;
    /** An H.264 key frame: SPS, PPS, IDR slice. */
    static final byte[] IDR = {0, 0, 0, 1, 0x67, 1, 2, 3, 0, 0, 0, 1, 0x68, 4, 5, 0, 0, 0, 1, 0x65, 9, 9, 9};

    final List<String> log = new ArrayList<>();
    final List<RoomClient> clients = new ArrayList<>();
    Activity activity;
    LinkMicParameters params;
    MomoPipelineModuleRegister register;
    ILinkMicPusherPipeline pusher;

    @Before
    public void setUpRegister() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params = new LinkMicParameters();
        params.mMid = ME;
        params.mUid = ME;
        params.mWeilaSessionId = ROOM;
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        pusher = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/room42");
        register.setOnInfoListener(new MomoPipelineModuleRegister.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra, IPusherPipeline p) {
                log.add("info " + what + " " + extra + (p == pusher ? "" : " (other pusher)"));
            }
        });
        register.setOnErrorListener(new MomoPipelineModuleRegister.OnErrorListener() {
            @Override
            public void onError(int what, int extra, IPusherPipeline p) {
                log.add("error " + what + " " + extra + (p == pusher ? "" : " (other pusher)"));
            }

            @Override
            public void onConnectError(int what, int extra, IPusherPipeline p) {
                log.add("network " + what + " " + extra + (p == pusher ? "" : " (other pusher)"));
            }

            @Override
            public void onQuicError(int what, int extra, IPusherPipeline p) {
                log.add("quic " + what + " " + extra);
            }
        });
    }

    @After
    public void tearDownRegister() {
        for (RoomClient c : clients) {
            c.exitRoom();
        }
        register.stopRegister();
        ShadowAudioRecord.clearSource();
        MyAudioApi.getInstance(activity).resumeAudio();     // a pause that timed out stays on
        EnterConfApi.getInstance().exitRoom();
        EnterConfApi.getInstance().teardown();
        RoomClient.setLocalLinkUp(true);
        setConfig("useVilaDecode", false);
        setConfig("enableWeilaVBR", false);
        Loopers.run(1000);
    }

    static void setConfig(String key, Object value) {
        try {
            MediaConfigsForIJK.getInstance().updateConfigs(new JSONObject().put(key, value));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Records every call on {@code type} (an interface of void methods) as "tag.method[args]". */
    <T> T recorder(Class<T> type, String tag) {
        return Recorder.of(type, tag, log);
    }

    /** A second member in {@code room}, its callbacks recorded under "c&lt;uid&gt;". */
    RoomClient member(long uid, long room, int role) {
        RoomClient c = new RoomClient(uid);
        c.setCallback(recorder(EnterConfApiCallback.class, "c" + uid));
        clients.add(c);
        if (room > 0 && !c.enterRoom(room, role)) {
            throw new AssertionError("member " + uid + " could not enter " + room);
        }
        return c;
    }

    /** startRecord as the app calls it; the room is entered on the filter's own thread. */
    void start() {
        pusher.startRecord();
        Loopers.run(1000);
    }

    void sendKeyFrame(RoomClient c) {
        c.sendVideoFrame(IDR, ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I, 320, 240);
    }

    boolean logged(String entry) {
        return log.contains(entry);
    }

    void has(String entry) {
        assertTrue(log.toString(), log.contains(entry));
    }

    void hasNot(String entry) {
        assertFalse(log.toString(), log.contains(entry));
    }

    /** {@code n} entries start with {@code prefix}. */
    void counts(int n, String prefix) {
        assertEquals(log.toString(), n, count(prefix));
    }

    int count(String prefix) {
        int n = 0;
        for (String s : log) {
            if (s.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** The entries that start with {@code prefix}, in order. */
    List<String> only(String prefix) {
        List<String> out = new ArrayList<>();
        for (String s : log) {
            if (s.startsWith(prefix)) {
                out.add(s);
            }
        }
        return out;
    }
}
