package com.dorviria.push;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.Surface;

import com.dorviria.Loopers;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import rtmp.ingest.RtmpIngest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The plain push (MomoPusherPipeline) as an app runs it through the register: the main input is a
 * still image, the output a file (through MediaMuxer) or an RTMP URL (the ingest stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MomoPushJobsTest {
    private static final int WIDTH = 96;
    private static final int HEIGHT = 160;
    private static final int FRAME = WIDTH * HEIGHT * 3 / 2;

    private final List<String> events = new ArrayList<>();
    private final List<IPusherPipeline> sources = new ArrayList<>();
    private final List<int[]> configured = new ArrayList<>();
    private MomoPipelineModuleRegister register;
    private Activity activity;

    @Before
    public void setUp() {
        // An H.264 encoder that takes whole frames and hands them on as they are, keeping the
        // sizes it is configured with.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(FRAME, FRAME,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, android.media.MediaCrypto crypto,
                                             int flags) {
                        configured.add(new int[]{format.getInteger(MediaFormat.KEY_WIDTH),
                                format.getInteger(MediaFormat.KEY_HEIGHT)});
                    }
                }));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        LinkMicParameters params = new LinkMicParameters();
        params.encodeWidth = WIDTH;
        params.encodeHeight = HEIGHT;
        register.setParameters(params);
        register.setOnInfoListener(new MomoPipelineModuleRegister.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra, IPusherPipeline p) {
                record("info " + what + " " + extra, p);
            }
        });
        register.setOnErrorListener(new MomoPipelineModuleRegister.OnErrorListener() {
            @Override
            public void onError(int what, int extra, IPusherPipeline p) {
                record("error " + what + " " + extra, p);
            }

            @Override
            public void onConnectError(int what, int extra, IPusherPipeline p) {
                record("connectError " + what + " " + extra, p);
            }

            @Override
            public void onQuicError(int what, int extra, IPusherPipeline p) {
                record("quicError " + what + " " + extra, p);
            }
        });
        register.setRecordStateListener(new MomoPipelineModuleRegister.OnRecordStateListener() {
            @Override
            public void onRecordPrepared(IPusherPipeline p) {
                record("prepared", p);
            }

            @Override
            public void onRecordStop(IPusherPipeline p) {
                record("stop", p);
            }
        });
        IImageInputPipline input = register.registerImageInput(activity);
        input.setImage(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
    }

    @After
    public void tearDown() {
        register.stopRegister();
        Loopers.run(100);
        ShadowMediaCodec.clearCodecs();
        RtmpIngest.reset();
    }

    private void record(String event, IPusherPipeline p) {
        events.add(event);
        sources.add(p);
    }

    private IMomoPusherPipeline startPush(String out) {
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.setStreamerType(0, out);
        p.startRecord();
        return p;
    }

    // J28: a push to a file: prepared with this pusher, the encoded pictures of the push size in the
    // file, stop and STOP after release.
    @Test
    public void plainPushToFileWritesThePushedPicturesAndStops() throws Exception {
        File file = new File(activity.getCacheDir(), "push.mp4");
        IMomoPusherPipeline p = startPush(file.getPath());
        assertEquals(MomoCodec.MomoCodecState.START, p.pushState());
        Loopers.run(2000);
        assertEquals("prepared", events.get(0));
        assertTrue(sources.get(0) == p);

        p.stopRecord();
        Loopers.run(100);
        assertEquals("[prepared, stop]", events.toString());
        assertTrue(sources.get(1) == p);
        assertEquals(WIDTH, configured.get(0)[0]);
        assertEquals(HEIGHT, configured.get(0)[1]);
        long frames = file.length() / FRAME;
        assertTrue("file of " + file.length(), frames >= 25 && file.length() == frames * FRAME);
        assertEquals(WIDTH, p.getRecordWidth());
        assertEquals(HEIGHT, p.getRecordHeight());
        assertTrue(p.getRecordDuration() >= 1800 && p.getRecordDuration() <= 2000);
        p.release();
        assertEquals(MomoCodec.MomoCodecState.STOP, p.pushState());
    }

    // J28: a push to a URL: the ingest gets the metadata of the push size and the pictures, and the
    // publish session ends with stopRecord.
    @Test
    public void plainPushToUrlReachesTheIngest() {
        String url = "rtmp://ingest.test/live/plain";
        IMomoPusherPipeline p = startPush(url);
        Loopers.run(1000);
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        assertNotNull(stream);
        assertTrue(stream.isPublishing());
        assertEquals(WIDTH, stream.getMetaData().get("width"));
        assertEquals(HEIGHT, stream.getMetaData().get("height"));
        int packets = stream.getVideoPackets().size();
        assertTrue("packets " + packets, packets >= 10);
        assertEquals(FRAME + 4, stream.getVideoPackets().get(0).data.length);
        p.stopRecord();
        Loopers.run(100);
        assertFalse(stream.isPublishing());
        assertEquals("[prepared, stop]", events.toString());
    }
}
