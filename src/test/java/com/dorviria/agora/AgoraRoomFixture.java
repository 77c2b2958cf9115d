package com.dorviria.agora;

import android.app.Activity;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.dorviria.AppEvents;
import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.sink.CongressUtil;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Tests begin behind the vendor-key check: the maker's native library, which holds the key, is
 * shadowed here, among the tests alone, by one that answers a key. The push filter and the pusher
 * measure time with System.currentTimeMillis: their packages are instrumented so that it follows
 * the fake clock.
 * <p>
 * Each member is a register of its own with an Agora (or MoMoRtc) link-mic pusher in channel
 * "room-7"; its register events and MRtcEventHandler calls are recorded in {@link Member#log}.
 */
@Config(shadows = AgoraRoomFixture.KeyedCongressUtil.class,
        instrumentedPackages = {"com.immomo.mediacore.sink", "com.dorviria.piplineext.codec", "com.dorviria.pub.implement.pusher"})
abstract class AgoraRoomFixture {
    static final String CHANNEL = "room-7";
    /** The vendor key the shadowed native library answers (the engines' app id). */
    static final String VENDOR_KEY = "test-vendor-key";

    /** The maker's native library with a vendor key in it. */
    @Implements(CongressUtil.class)
    public static class KeyedCongressUtil {
        @Implementation
        protected String getPara(byte[] key) {
            return VENDOR_KEY;
        }
    }

    static final class Member {
        final List<String> log = new ArrayList<>();
        final List<IPusherPipeline> pushers = new ArrayList<>();
        final LinkMicParameters params = new LinkMicParameters();
        final MomoPipelineModuleRegister register;
        final ILinkMicPusherPipeline pusher;

        Member(int uid, MomoPipelineModuleRegister.LinkType type) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            params.mMid = uid;
            params.mUid = uid;
            params.mChannel = CHANNEL;
            register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
            register.setParameters(params);
            register.startConfRegister();
            register.registerEmptyInput();
            pusher = register.registerLinkMicPusher(type, "rtmp://localhost/live/" + uid);
            AppEvents.listen(register, log, pushers);
            pusher.addEventHandler(Recorder.of(MRtcEventHandler.class, "h", log));
        }

        /** startRecord as the app calls it; the channel is joined. */
        void start() {
            pusher.startRecord();
            Loopers.run(500);
        }

        void has(String entry) {
            assertTrue(log.toString(), log.contains(entry));
        }

        void lacks(String entry) {
            assertFalse(log.toString(), log.contains(entry));
        }

        /** How many entries of the log begin with prefix. */
        int count(String prefix) {
            int n = 0;
            for (String e : log) {
                n += e.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }
    }

    final List<Member> members = new ArrayList<>();

    /** The device has a hardware H.264 encoder that takes a surface, so the push filter pushes textures. */
    @Before
    public void surfaceEncoder() {
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build()).build());
    }

    Member member(int uid, MomoPipelineModuleRegister.LinkType type) {
        Member m = new Member(uid, type);
        members.add(m);
        return m;
    }

    /** A member that has joined the channel. */
    Member joined(int uid, MomoPipelineModuleRegister.LinkType type) {
        Member m = member(uid, type);
        m.start();
        return m;
    }

    @After
    public void leaveAll() {
        for (Member m : members) {
            m.register.stopRegister();
        }
        Loopers.run(500);
    }
}
