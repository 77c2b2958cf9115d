package com.dorviria.tx;

import android.app.Activity;
import android.view.SurfaceView;

import com.core.glcore.video.VideoChannelListener;
import com.dorviria.Loopers;
import com.dorviria.TxMember;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.tencent.OneSecWrapper;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.tencent.adapter.OneSecAdapter;
import com.tencent.adapter.TXILiveRoomDelegateAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the Tencent link-mic tests share: an app with a register, an empty input and
 * registerLinkMicPusher(TXLINK, url), recording what its listeners and handlers hear; and second
 * members of the room, made as clients of the room stand-in the way a remote member would be.
 * Rooms are process-wide, so every test gets its own room, and its clients are destroyed after it.
 */
abstract class TxRoom {
    private static int sRooms;

    /** What the app hears, in order. */
    final List<String> app = new ArrayList<>();
    /** The pusher the register named with each of its events, by event. */
    final Map<String, IPusherPipeline> sources = new HashMap<>();
    private final List<Remote> remotes = new ArrayList<>();
    Activity activity;
    MomoPipelineModuleRegister register;
    LinkMicParameters params;
    ILinkMicPusherPipeline lm;
    String room;

    /** A second member of the room: a client of the room stand-in, with what it hears. */
    final class Remote extends TXILiveRoomDelegateAdapter {
        final List<String> heard = new ArrayList<>();
        final OneSecAdapter client;

        Remote(long uid, int role) {
            client = TxMember.join(activity, room, uid, role, this);
            remotes.add(this);
        }

        @Override public void onRoomBroadcasterIn(String r, long u) { heard.add("in " + u); }
        @Override public void onRoomBroadcasterOut(String r, long u, int reason) { heard.add("out " + u + " " + reason); }
        @Override public void onRoomHasVideo(String r, long u) { heard.add("video " + u); }
        @Override public void onRoomAudioMuted(String r, long u, boolean m) { heard.add("audioMuted " + u + " " + m); }
        @Override public void onRoomVideoMuted(String r, long u, boolean m) { heard.add("videoMuted " + u + " " + m); }
        @Override public void onRecvMessage(String r, long u, byte[] d) { heard.add("message " + u + " " + new String(d)); }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        room = String.valueOf(91000 + (++sRooms));
        params = new LinkMicParameters();
        params.mUid = 1001;
        params.mMid = 1001;
        params.mChannel = room;
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setOnInfoListener((what, extra, p) -> event("info " + what + "/" + extra, p));
        register.setOnErrorListener(new MomoPipelineModuleRegister.OnErrorListener() {
            @Override public void onError(int what, int extra, IPusherPipeline p) { event("error " + what + "/" + extra, p); }
            @Override public void onConnectError(int what, int extra, IPusherPipeline p) { event("net " + what + "/" + extra, p); }
            @Override public void onQuicError(int what, int extra, IPusherPipeline p) { event("quic " + what, p); }
        });
    }

    @After
    public void tearDown() {
        for (Remote r : remotes) {
            r.client.destroy();
        }
        register.stopRegister();
        if (OneSecWrapper.instance().getOneSec() != null) {
            OneSecWrapper.instance().getOneSec().destory();
            OneSecWrapper.instance().destroy();
        }
        Loopers.run(100);
    }

    private void event(String e, IPusherPipeline p) {
        app.add(e);
        sources.put(e, p);
    }

    /** The app's part before startRecord: parameters, an input, the Tx pusher and its handlers. */
    ILinkMicPusherPipeline pusher() {
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        lm = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.TXLINK, "rtmp://localhost/live/" + room);
        lm.setChannelkey("privmap-key");
        lm.setRole(1);
        lm.addEventHandler(new RtcEventHandlerAdapter() {
            @Override public void onJoinChannelSuccess(String ch, long uid, int elapsed) { app.add("joined " + ch + " " + uid); }
            @Override public void onUserOffline(long uid, int reason) { app.add("offline " + uid + " " + reason); }
            @Override public void onFirstRemoteVideoDecoded(long uid, int w, int h, int elapsed) { app.add("firstVideo " + uid); }
            @Override public void onUserMuteAudio(int uid, boolean muted) { app.add("audioMuted " + uid + " " + muted); }
            @Override public void onUserMuteVideo(int uid, boolean muted) { app.add("videoMuted " + uid + " " + muted); }
            @Override public void onError(int err) { app.add("rtcError " + err); }
        });
        lm.setVideoChannelListener(new VideoChannelListener() {
            @Override public void onVideoChannelAdded(long uid, SurfaceView view, int w, int h) { app.add("channel+ " + uid + (view != null)); }
            @Override public void onVideoChannelRemove(long uid, int reason) { app.add("channel- " + uid); }
        });
        return lm;
    }

    ILinkMicPusherPipeline started() {
        pusher().startRecord();
        Loopers.run(500);
        return lm;
    }

    /** For what runs on the wall clock (java.util.Timer). */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
