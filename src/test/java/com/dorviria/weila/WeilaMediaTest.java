/*
 * Drives the fixture's Weila link-mic pusher against a second room member, uid 2002, and checks
 * through the shared log how remote video, the dual stream and SEI travel in each direction. Each
 * test first sets its listeners or callbacks, then calls start(), which runs startRecord and
 * advances the loopers. Only after that does it send frames from the member and run the loopers
 * again, so the callbacks are in the log before has or counts check it. seiTap turns the member's
 * video callback into log entries, so what the pusher sends can be matched as text or as byte
 * arrays.
 */
package com.dorviria.weila;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import com.core.glcore.video.VideoChannelListener;
import com.dorviria.Loopers;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.ExternalVideoModuleCallback;
import com.wushuangtech.api.RoomClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J42 remote video as surface textures and views (as texture inputs: input/RemoteTextureInputJobTest)
 * and the dual stream, J45 SEI and the mixer layout, J46 SEI from the others.
 */
@RunWith(RobolectricTestRunner.class)
public class WeilaMediaTest extends WeilaRoomFixture {

    @Test
    public void remoteVideoComesAsASurfaceTextureWhenTheAppHasOne() {
        RoomClient other = member(OTHER, ROOM, 2);
        final List<VideoTextureListener.SurfaceTextureReadyListener> ready = new ArrayList<>();
        // The listener is set before start so the member's first key frame reaches it; the ready
        // callbacks are kept so the test can hand a texture back.
        pusher.setVideoTexturelistener(new VideoTextureListener() {
            @Override
            public void onVideoChannelAdded(long uid, SurfaceTextureReadyListener l, int w, int h) {
                log.add("texture.added " + uid + " " + w + "x" + h);
                ready.add(l);
            }

            @Override
            public void onVideoChannelRemove(long uid, int reason) {
                log.add("texture.removed " + uid + " " + reason);
            }
        });
        start();
        sendKeyFrame(other);
        Loopers.run(100);
        // The 320x240 size is the one sendKeyFrame passes with the frame.
        has("texture.added 2002 320x240");
        SurfaceTexture texture = new SurfaceTexture(1);
        // The texture goes back through the first saved callback before the member leaves.
        ready.get(0).onTextureReady(texture);
        other.exitRoom();
        Loopers.run(100);
        has("texture.removed 2002 0");
        texture.release();
    }

    @Test
    public void withTheSdksDecoderEachMemberGetsTheSdksView() {
        // With this config key set, the view comes from the SDK's own package; tearDown sets the
        // key back to false so later tests are not affected.
        setConfig("useVilaDecode", true);
        member(OTHER, ROOM, 2);
        pusher.setVideoChannelListener(recorder(VideoChannelListener.class, "vc"));
        start();
        // counts matches a prefix, so only the uid and the view's class name are checked, whatever
        // the size arguments are.
        counts(1, "vc.onVideoChannelAdded[2002, com.wushuangtech.videocore.RemoteSurfaceView");
    }

    @Test
    public void asksForTheDualStreamOfAMember() {
        RoomClient other = member(OTHER, ROOM, 2);
        other.enableDualVideoStream(true);
        // Both sides enable the dual stream before start, so the member hears the pusher's 1001 in
        // its callback when the pusher enters.
        pusher.enableExternStream(true);
        start();
        has("c2002.onVideoaDualStreamEnabled[true, 1001]");
        // Asking for stream 1 of 2002 happens before the baseline is read, so the counter read
        // next already reflects the closed main stream.
        pusher.requestExpectStream(OTHER, 1);
        long received = ExternalVideoModule.getInstance().getTotalRecvBytes();
        sendKeyFrame(other);
        Loopers.run(100);
        // A full key frame on the main stream must leave the received total unchanged.
        assertEquals("the main stream is closed", received, ExternalVideoModule.getInstance().getTotalRecvBytes());
        other.sendDualVideoFrame(IDR, ExternalVideoModuleCallback.VideoFrameType.FRAMETYPE_I, 160, 120);
        Loopers.run(100);
        // The dual frame adds exactly IDR.length, 23 bytes, to the total.
        assertEquals(received + IDR.length, ExternalVideoModule.getInstance().getTotalRecvBytes());
        has("info 8198 2002");
    }

    /** Records what the other member's video callback gets: SEI as text, frames as bytes. */
    private ExternalVideoModuleCallback seiTap(final String tag) {
        // A dynamic proxy implements every method of the callback, but only the two method names
        // below are logged; calls to any other method are answered and otherwise ignored.
        return (ExternalVideoModuleCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ExternalVideoModuleCallback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method m, Object[] a) {
                        if (m.getName().equals("receiveH264Sei")) {
                            log.add(tag + " " + new String((byte[]) a[0]) + " from " + a[1]);
                        } else if (m.getName().equals("receiveVideoData")) {
                            log.add(tag + " frame " + Arrays.toString((byte[]) a[0]));
                        }
                        // A null return for a boolean or int method would fail when unboxed, so
                        // those get false and 0; all other methods get null.
                        return m.getReturnType() == boolean.class ? (Object) false
                                : m.getReturnType() == int.class ? (Object) 0 : null;
                    }
                });
    }

    @Test
    public void theSeiReachesTheMixerTheStreamAndTheLayoutHandler() {
        RoomClient other = member(OTHER, ROOM, 2);
        other.setVideoCallback(seiTap("h264"));
        pusher.addMRtcRealLayloutHandler((layout, sei, provider, mid) ->
                log.add("layout " + new String(layout) + " " + new String(sei) + " " + provider + " " + mid));
        pusher.setSei("{\"pos\":1}");          // before start: applied once in the room
        start();
        // A ts field follows pos in the sent JSON, so only the prefix up to ts is matched; at
        // least one entry is required, which also allows repeats.
        assertTrue(log.toString(), count("c2002.onSetSei[1001, {\"pos\":1,\"ts\":") >= 1);
        assertTrue(log.toString(), count("layout {\"pos\":1,\"ts\":") >= 1);

        // With two arguments the payloads split: the mix one reaches the member's onSetSei and the
        // pos one rides in the H.264 stream.
        pusher.setSei("{\"pos\":2}", "{\"mix\":2}");
        Loopers.run(200);
        counts(1, "c2002.onSetSei[1001, {\"mix\":2,\"ts\":");
        counts(1, "h264 {\"pos\":2,\"ts\":");

        // A local merge SEI set first takes the place of the mix payload, so a one-argument setSei
        // still sends mix:3 to onSetSei and to the layout handler.
        pusher.setLocalMergeSei("{\"mix\":3}");
        pusher.setSei("{\"pos\":3}");
        Loopers.run(200);
        counts(1, "c2002.onSetSei[1001, {\"mix\":3,\"ts\":");
        counts(1, "h264 {\"pos\":3,\"ts\":");
        counts(1, "layout {\"mix\":3,\"ts\":");

        // After clearSei there is no merge payload left, so the pos payload alone reaches
        // onSetSei.
        pusher.clearSei();
        pusher.setSei("{\"pos\":4}");
        Loopers.run(200);
        counts(1, "c2002.onSetSei[1001, {\"pos\":4,\"ts\":");
    }

    @Test
    public void receivesTheSeiOfTheOthers() {
        RoomClient other = member(OTHER, ROOM, 2);
        pusher.addMRtcReceiveSeiHandler((sei, uid, id) -> log.add("sei " + new String(sei) + " " + uid + " " + id));
        start();
        // The SEI is inserted before the key frame that carries it to the pusher.
        other.insertH264SeiContent("{\"song\":7}".getBytes());
        sendKeyFrame(other);
        Loopers.run(100);
        // The handler receives the member's uid as both its uid and its id argument.
        has("sei {\"song\":7} 2002 2002");
    }

    @Test
    public void anEncodedFrameAtAnOffsetInItsBufferIsSentWhole() {
        RoomClient other = member(OTHER, ROOM, 2);
        other.setVideoCallback(seiTap("h264"));
        start();
        // the encoder hands its output as a buffer whose frame starts at info.offset
        byte[] frame = {0, 0, 0, 1, 0x65, 7, 7, 7, 7};
        // Three bytes of padding come before the frame; moving the position back to 3 makes the
        // buffer start where info.offset points.
        ByteBuffer out = ByteBuffer.allocate(3 + frame.length);
        out.position(3);
        out.put(frame);
        out.position(3);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The arguments are offset 3, size 9, presentation time 0 and the key-frame flag.
        info.set(3, frame.length, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        ((WeilaPushFilter) ((BasePusherPipline) pusher).getCodec()).writeSampleData(2, out, info);
        Loopers.run(100);
        // The member receives exactly the 9 frame bytes, with 0x65 shown as 101, and none of the
        // padding.
        has("h264 frame [0, 0, 0, 1, 101, 7, 7, 7, 7]");
    }
}
