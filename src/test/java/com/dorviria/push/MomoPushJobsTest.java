package com.dorviria.push;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.view.Surface;

import com.dorviria.AppEvents;
import com.dorviria.Loopers;
import com.dorviria.Sound;
import com.dorviria.pipline.MomoInterface.IReconnectFilter;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.dorviria.pub.momoInterface.input.IAudioInputPipeline;
import com.dorviria.pub.momoInterface.input.IImageInputPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
        AppEvents.listen(register, events, sources);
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

    // J28: sound that starts after the first pictures of a file push is in the file, all of it.
    @Test
    public void soundThatStartsLateIsInTheFile() throws Exception {
        Sound.Mic mic = new Sound.Mic();
        register.attatchAudioInput(mic);
        File file = new File(activity.getCacheDir(), "late.mp4");
        IMomoPusherPipeline p = startPush(file.getPath());
        Loopers.run(200);
        for (int i = 0; i < 20; i++) {
            mic.say((short) 7);
        }
        Loopers.run(200);
        p.stopRecord();
        int sound = 0;
        for (byte b : Files.readAllBytes(file.toPath())) {
            sound += b == 7 ? 1 : 0;
        }
        assertEquals(20 * Sound.FRAME, sound);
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
    // J28: an output the push can't open reaches OnErrorListener with the pusher, and the push
    // does not run.
    @Test
    public void anOutputThatCannotBeOpenedReachesTheErrorListener() {
        IMomoPusherPipeline toFile = startPush(new File(activity.getCacheDir(), "no/such/dir/push.mp4").getPath());
        IMomoPusherPipeline toUrl = startPush("rtmp://ingest.test/no-stream-name");
        Loopers.run(500);
        assertTrue(events.toString(), events.contains("error 4353 -1"));
        assertTrue(sources.get(events.indexOf("error 4353 -1")) == toFile);
        assertTrue(events.toString(), events.contains("connectError 12545 -1"));
        assertTrue(sources.get(events.indexOf("connectError 12545 -1")) == toUrl);
        assertEquals(MomoCodec.MomoCodecState.WAIT, toFile.pushState());
        assertEquals(MomoCodec.MomoCodecState.WAIT, toUrl.pushState());
        assertFalse(events.toString(), events.contains("prepared"));
    }

    // A push without an output set goes to the parameters' push path.
    @Test
    public void withoutAStreamerOutputThePushGoesToTheParametersPath() {
        register.getParameters().mRtmpPath = "rtmp://ingest.test/live/params";
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.startRecord();
        Loopers.run(500);
        assertFalse(RtmpIngest.getStream("rtmp://ingest.test/live/params").getVideoPackets().isEmpty());
        p.stopRecord();
    }

    // J65, J67: SEI set before the start reaches the stream with the net anchor time as "ts"; the
    // merge SEI goes before it, the two-part setSei takes (SEI, merge SEI), clearSei drops the merge
    // SEI; ignoreWriterSEI before the start keeps SEI out.
    @Test
    public void seiSetOnThePusherReachesTheStream() throws Exception {
        String url = "rtmp://ingest.test/live/sei";
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.setStreamerType(0, url);
        p.setSei("{\"a\":1}");
        p.startRecord();
        p.setNetAnchorTime(5000);
        assertEquals(5000, p.getNetAnchorTime());
        Loopers.run(300);
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        assertEquals("{\"a\":1,\"ts\":5000}", last(stream.getSeis()));
        p.setLocalMergeSei("{\"m\":1}");
        Loopers.run(300);
        assertEquals("{\"m\":1,\"ts\":5000}", last(stream.getSeis()));
        p.setSei("{\"b\":2}", "{\"m\":2}");
        Loopers.run(300);
        assertEquals("{\"m\":2,\"ts\":5000}", last(stream.getSeis()));
        p.clearSei();
        Loopers.run(300);
        assertEquals("{\"b\":2,\"ts\":5000}", last(stream.getSeis()));
        assertEquals(stream.getVideoPackets().size(), stream.getSeis().size());
        p.stopRecord();

        String quiet = "rtmp://ingest.test/live/nosei";
        IMomoPusherPipeline q = register.registerMomoPusher();
        q.setStreamerType(0, quiet);
        q.setSei("{\"a\":1}");
        q.ignoreWriterSEI(true);
        q.startRecord();
        Loopers.run(300);
        assertFalse(RtmpIngest.getStream(quiet).getVideoPackets().isEmpty());
        assertTrue(RtmpIngest.getStream(quiet).getSeis().isEmpty());
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    // J30: state, IM watch and hash options, and the watch reports at the watch time, at most watch
    // count times, to the log callback set before the start (send rate and bitrate: LocalRecordTest).
    @Test
    public void pushStatisticsAndWatchReports() {
        final List<String> logs = new ArrayList<>();
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.setStreamerType(0, "rtmp://ingest.test/live/stats");
        p.setLogStringInterface(new MomoPipelineWatcherBase.LogStringCallback() {
            @Override
            public void onLogString(String log) {
                logs.add(log);
            }
        });
        p.startRecord();
        p.setWatchTime(1000);
        p.setWatchCount(3);
        assertEquals(1000, p.getWatchTime());
        Loopers.run(5500);
        assertTrue(p.getOptByString("v3.imWatch").contains("\"state\":\"START\""));
        assertEquals(String.valueOf(((BasePusherPipline) p).getCodec().hashCode()), p.getOptByString("hashCode"));
        int watches = 0;
        for (String log : logs) {
            if (log.startsWith("v3.pushWatch")) {
                watches++;
            }
        }
        assertEquals(logs.toString(), 3, watches);
        assertTrue(logs.toString(), logs.get(0).startsWith("v2.pushStart"));
        p.stopRecord();
        assertTrue(p.getRecordDuration() >= 5000);
    }

    // J31: with dynamic scaling on, a link that cannot carry the push steps its size down (8197,
    // extra 1, new metadata at 3/4 the size and the bitrate set, 9/16 of it) with timestamps going
    // on; resetDynamicScaling gives the size of the parameters back.
    @Test
    public void dynamicScalingFollowsTheLinkAndResets() throws Exception {
        String url = "rtmp://ingest.test/live/scaling";
        RtmpIngest.setBandwidth(url, 2000);
        IMomoPusherPipeline p = startPush(url);
        p.setDynamicScaling(true);
        p.setVideoEncodeingBitRate(400000);
        Loopers.run(2200);
        assertEquals("[prepared, info 8197 1]", events.toString());
        assertTrue(sources.get(1) == p);
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        assertEquals(72, stream.getMetaData().get("width"));
        assertEquals(120, stream.getMetaData().get("height"));
        assertEquals(225, stream.getMetaData().get("videodatarate"));
        assertEquals(72, configured.get(configured.size() - 1)[0]);
        p.resetDynamicScaling();
        Loopers.run(100);
        assertEquals(WIDTH, stream.getMetaData().get("width"));
        p.stopRecord();
        assertEquals(HEIGHT, p.getRecordHeight());
        long last = -1;
        for (RtmpIngest.Packet packet : stream.getVideoPackets()) {
            assertTrue(packet.timestamp >= last);
            last = packet.timestamp;
        }
    }

    // J31: with replace stream on, a later publisher of the URL takes the stream over and the push
    // ends without an error; without it the push keeps the URL.
    @Test
    public void aReplaceableStreamIsTakenOverQuietly() throws Exception {
        String url = "rtmp://ingest.test/live/replace";
        IMomoPusherPipeline p = startPush(url);
        Loopers.run(300);
        try {
            RtmpIngest.publish(url);
            throw new AssertionError("taken over without replace");
        } catch (java.io.IOException expected) {
            // the push keeps its URL
        }
        p.setReplaceStream(true);
        RtmpIngest.Session other = RtmpIngest.publish(url);
        Loopers.run(300);
        assertEquals("[prepared]", events.toString());
        assertEquals(MomoCodec.MomoCodecState.STOP, p.pushState());
        assertTrue(other.isOpen());
    }

    // J32: a paused push sends no pictures until it is resumed.
    @Test
    public void aPausedPushSendsNoPicturesUntilResumed() {
        String url = "rtmp://ingest.test/live/pause";
        IMomoPusherPipeline p = startPush(url);
        Loopers.run(300);
        p.pauseScreenPusher();
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        int paused = stream.getVideoPackets().size();
        Loopers.run(1000);
        assertEquals(paused, stream.getVideoPackets().size());
        assertEquals(MomoCodec.MomoCodecState.START, p.pushState());
        p.resumeScreenPusher();
        Loopers.run(500);
        assertTrue(stream.getVideoPackets().size() > paused + 5);
        // The pictures after the resume carry the time they were taken.
        List<RtmpIngest.Packet> video = stream.getVideoPackets();
        assertTrue(video.get(paused).timestamp - video.get(paused - 1).timestamp >= 1000);
    }

    // J33: the reconnect settings leave the push as it is (the plain push does not reconnect); a
    // lost connection reaches onConnectError with the pusher, and a new pusher publishes again.
    @Test
    public void aLostConnectionReachesTheConnectErrorListener() {
        String url = "rtmp://ingest.test/live/lost";
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.setStreamerType(0, url);
        p.setAutoReconnect(true);
        p.setReconnectTimeOut(3000);
        p.setReconnectLisener(new IReconnectFilter.OnReconnectStatusListener() {
        });
        p.startRecord();
        Loopers.run(300);
        p.interrupt();
        p.reStart();
        Loopers.run(300);
        assertEquals("[prepared]", events.toString());
        RtmpIngest.reset();
        Loopers.run(300);
        assertEquals("[prepared, connectError 12545 10]", events.toString());
        assertTrue(sources.get(1) == p);
        assertEquals(MomoCodec.MomoCodecState.WAIT, p.pushState());
        register.unregisterPusher(p);
        startPush(url);
        Loopers.run(300);
        assertTrue(RtmpIngest.getStream(url).isPublishing());
    }

    // J29: pushSingle applies what was set on the pusher to the running push: audio only stops
    // the pictures, two channels make the sound stereo, stamped and described as such.
    @Test
    public void pushSingleAppliesTheSettingsToTheRunningPush() {
        String url = "rtmp://ingest.test/live/single";
        Sound.Mic mic = new Sound.Mic();
        register.attatchAudioInput(mic);
        IMomoPusherPipeline p = startPush(url);
        Loopers.run(300);
        p.setAudioOnly(true);
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        Loopers.run(300);
        assertTrue(p.getOptByString("v3.imWatch").contains("\"videoWidth\":" + WIDTH));
        for (int i = 0; i < 44; i++) {
            if (i == 22) {
                register.getParameters().audioRecoderChannelConfig = 2;
                p.pushSingle();
            }
            mic.say((short) 7);
        }
        int pictures = stream.getVideoPackets().size();
        Loopers.run(500);
        assertEquals(pictures, stream.getVideoPackets().size());
        assertEquals(true, stream.getMetaData().get("stereo"));
        assertEquals(2, (stream.getAudioConfig()[1] >> 3) & 0xf);
        long last = stream.getAudioPackets().get(stream.getAudioPackets().size() - 1).timestamp;
        assertTrue("sound of 44 frames ends at " + last, last >= 43 * Sound.FRAME * 1000L / Sound.RATE && last < 1022);
        assertEquals(MomoCodec.MomoCodecState.START, p.pushState());
        p.stopRecord();
        assertEquals(0, p.getRecordWidth());
    }

    // J66, J26, J67, J71: flags and the user id set before the start are in the push's start
    // record, parameters set while pushing reach the stream's metadata, and the push rotation
    // turns the push filter.
    @Test
    public void flagsParametersAndRotationReachThePush() {
        final List<String> logs = new ArrayList<>();
        String url = "rtmp://ingest.test/live/flags";
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.setStreamerType(3, url);
        p.setAvFlag(1);
        p.setBusinessType(7);
        register.getParameters().mUid = 1001;
        p.setLogStringInterface(new MomoPipelineWatcherBase.LogStringCallback() {
            @Override
            public void onLogString(String log) {
                logs.add(log);
            }
        });
        p.startRecord();
        assertEquals(0, p.setMomoParms(11, "anchor"));
        p.setRunOnSimulators(true);
        p.setPushRotate(180);
        Loopers.run(300);
        assertTrue(logs.get(0), logs.get(0).startsWith("v2.pushStart")
                && logs.get(0).contains("\"businessType\":7") && logs.get(0).contains("\"avFlag\":1")
                && logs.get(0).contains("\"userid\":1001"));
        Map<String, Object> meta = RtmpIngest.getStream(url).getMetaData();
        assertEquals("anchor", meta.get("11"));
        assertEquals(3, meta.get("streamertype"));
        assertEquals(180, ((BasePusherPipline) p).getCodec().getFilter().getRotation());
        assertEquals(MomoCodec.MomoCodecState.START, p.pushState());
    }

    // J28: the microphone's sound reaches the push, all of it, with timestamps that follow the
    // PCM (2048-byte frames go in as many encoder input buffers as they take).
    @Test
    public void theMicrophoneSoundReachesThePush() throws Exception {
        String url = "rtmp://ingest.test/live/sound";
        IMomoPusherPipeline p = register.registerMomoPusher();
        p.setStreamerType(0, url);
        IAudioInputPipeline mic = register.registerAudioInput();
        mic.setAudioCodecInput(p.getAudioInput());
        mic.startAudio();
        p.startRecord();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (RtmpIngest.getStream(url) == null
                || RtmpIngest.getStream(url).getAudioPackets().size() < 40)) {
            Loopers.run(40);
            Thread.sleep(20); // the microphone's frames come in real time
        }
        mic.stopAudio();
        p.stopRecord();
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        List<RtmpIngest.Packet> sound = stream.getAudioPackets();
        assertTrue(sound.size() >= 40);
        assertNotNull(stream.getAudioConfig());
        long bytes = 0;
        for (RtmpIngest.Packet packet : sound) {
            bytes += packet.data.length;
        }
        assertEquals(0, bytes % 2048);
        RtmpIngest.Packet last = sound.get(sound.size() - 1);
        long expected = sound.get(0).timestamp + (bytes - last.data.length) * 1000 / (2 * 44100);
        assertTrue(expected + " " + last.timestamp, Math.abs(expected - last.timestamp) <= 1);
    }

    // J34: the plain push goes on while a link-mic push starts on the same input; on "publishing"
    // (8196) and then "RTMP published" (4104) of the link-mic pusher the app stops the plain push.
    @Test
    @Config(instrumentedPackages = {"com.dorviria.piplineext.codec", "com.dorviria.pub.implement.pusher"})
    public void handOverFromThePlainPushToALinkMicPush() {
        String url = "rtmp://ingest.test/live/handover";
        IMomoPusherPipeline plain = startPush(url);
        Loopers.run(300);
        register.getParameters().mMid = 1001;
        register.getParameters().mWeilaSessionId = 42;
        ILinkMicPusherPipeline linkMic = register.registerLinkMicPusher(MomoPipelineModuleRegister.LinkType.WEILALINK, url);
        linkMic.setAttachedMode(true);
        linkMic.setRole(1);
        linkMic.startRecord();
        RtmpIngest.Stream stream = RtmpIngest.getStream(url);
        int atPublishing = -1;
        // 4104 follows 8196 after 5 s (the filter's System.currentTimeMillis follows the fake clock).
        for (int i = 0; i < 50 && !events.contains("info 4104 0"); i++) {
            Loopers.run(200);
            if (atPublishing < 0 && events.contains("info 8196 0")) {
                atPublishing = stream.getVideoPackets().size();
            }
        }
        assertTrue(events.toString(), events.indexOf("info 8196 0") < events.indexOf("info 4104 0"));
        assertTrue(sources.get(events.indexOf("info 4104 0")) == linkMic);
        assertTrue(stream.isPublishing());
        assertTrue(stream.getVideoPackets().size() > atPublishing);
        register.unregisterPusher(plain);
        Loopers.run(200);
        assertFalse(stream.isPublishing());
        assertEquals(MomoCodec.MomoCodecState.START, linkMic.pushState());
        assertTrue(events.toString(), events.contains("stop") && sources.get(events.indexOf("stop")) == plain);
    }
}
