/*
 * Covers the utility jobs. It checks the SDK version JSON, the option queries that WEILALINK and
 * TXLINK pushers and their filters answer, and that replacing the register's parameters affects
 * only pushers registered afterwards. It also exercises a pipeline and push filter the app builds
 * straight from the factory, aid inputs, and volume indication. Register-based tests use
 * startRegister, whose info listener fills `infos` and `sources`. Pipeline-based tests use
 * pushDirectly, whose own listener fills the same two lists. tearDown stops whichever of the two a
 * test set up.
 */
package com.dorviria.logger;

import android.app.Activity;
import android.media.AudioRecord;

import com.dorviria.Loopers;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.input.EmptyInput;
import com.dorviria.piplineext.LinkingUtils;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.codec.TxPushFilter;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.input.AidInput;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.wushuangtech.api.EnterConfApi;

import io.agora.rtc.RtcEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.OnPlayerStateCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * SDK versions (J72), the per-pusher option query (J73), the shared parameters (J2), and the
 * building blocks an app takes straight from the factory (J75) with the pipeline's extras (J76).
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityJobsTest {

    private Activity activity;
    private MomoPipelineModuleRegister register;
    /**
     * Set only by pushDirectly, together with `codec`. tearDown stops recording on that codec and
     * releases the pipeline.
     */
    private MomoPipelineExt pipeline;
    private MomoCodec codec;
    /**
     * Holds "info <what>" strings (the extra is dropped). Both listeners add to this list and to
     * `sources` together, so sources.get(infos.indexOf(...)) finds the object that posted an
     * event.
     */
    private final List<String> infos = new ArrayList<>();
    private final List<Object> sources = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        if (register != null) {
            register.stopRegister();
        }
        // A test can use a register, an app-built pipeline, or neither, so each is torn down only
        // if it was set.
        if (pipeline != null) {
            pipeline.stopRecord(codec);
            pipeline.release();
        }
        Loopers.run(1000);
        // Removes the tone source that the volume test installs, so later AudioRecord reads do not
        // get it.
        ShadowAudioRecord.clearSource();
    }

    /**
     * The uid is used as both mMid and mUid, and the channel is "room" plus the room: params(1001,
     * 2311) gives channel "room2311", which option 4114 returns later.
     */
    private static LinkMicParameters params(int uid, long room) {
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = uid;
        params.mUid = uid;
        params.mWeilaSessionId = room;
        params.mChannel = "room" + room;
        return params;
    }

    private void runUntilInfo(int what) {
        // Up to 100 rounds of 100 ms, stopping once the info code has been heard.
        for (int i = 0; i < 100 && !infos.contains("info " + what); i++) {
            Loopers.run(100);
        }
        assertTrue(infos.toString(), infos.contains("info " + what));
    }

    private MomoPipelineModuleRegister startRegister(LinkMicParameters params) {
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        register.setOnInfoListener(new MomoPipelineModuleRegister.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra, IPusherPipeline p) {
                infos.add("info " + what);
                sources.add(p);
            }
        });
        return register;
    }

    /** A pipeline and a Weila push filter built by the app itself, pushing an empty input. */
    private void pushDirectly(LinkMicParameters params) {
        // Builds what the register would otherwise assemble. An empty input is added as a source
        // renderer and prepared, then a WEILALINK push filter is made on the pipeline's root
        // render and post event, with role 1. That filter becomes the source of sound and the
        // codec fed by the input. Nothing is started here; callers call startRecord(null).
        pipeline = MomoPipelineExtFactory.createMomoPipeline(params);
        pipeline.addOnInfoListener(new MomoEventHandler.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra, Object source) {
                infos.add("info " + what);
                sources.add(source);
            }
        });
        EmptyInput input = new EmptyInput();
        pipeline.addSourceRenderer(input);
        pipeline.prepare(input);
        codec = MomoPipelineExtFactory.createWeilaPushjFilter(activity, pipeline, pipeline.getRootRender(),
                pipeline.getPostEvent(), params, "APP");
        ((WeilaPushFilter) codec).setRole(1);
        // The cast requires the push filter to implement IAudioCodecInput; otherwise a
        // ClassCastException is thrown.
        pipeline.setSourceSound((IAudioCodecInput) codec);
        pipeline.addMediaCodecFilter(input, codec, params);
    }

    @Test
    public void sdkVersionIsBuiltFromTheEnginesVersions() throws Exception {
        // The version JSON nests its entries in a "sdkVersion" object. Two entries are a label
        // followed by the engine's reported version, and the third is a fixed string.
        JSONObject versions = new JSONObject(LinkingUtils.getInstance().getSdkVersion()).getJSONObject("sdkVersion");
        assertEquals("微辣：" + EnterConfApi.getInstance().getVersion(), versions.getString("weila"));
        assertEquals("声网：" + RtcEngine.getSdkVersion(), versions.getString("agora"));
        assertEquals("腾讯：1.9.1378", versions.getString("tencent"));
    }

    @Test
    public void pushersAnswerOptionQueriesFromTheirFilters() throws Exception {
        startRegister(params(1001, 2311));
        ILinkMicPusherPipeline weila = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/weila");
        weila.setRole(1);
        weila.startRecord();
        runUntilInfo(8192);
        // An extra second of pushing, so the watch JSON reports START and audio bytes have been
        // sent.
        Loopers.run(1000);

        WeilaPushFilter filter = (WeilaPushFilter) ((BasePusherPipline) weila).getCodec();
        JSONObject watch = new JSONObject(weila.getOptByString("v3.imWatch"));
        assertEquals("rtmp://localhost/live/weila", watch.getString("pushUrl"));
        assertEquals("START", watch.getString("state"));
        assertEquals(1, watch.getInt("clientRole"));
        // The "hashCode" option is the filter's hashCode as a string; an unknown option gives
        // null.
        assertEquals(String.valueOf(filter.hashCode()), weila.getOptByString("hashCode"));
        assertNull(weila.getOptByString("other"));

        // Option 4113 answers the id from the parameters (1001), 4115 answers 257 for this filter,
        // and 4125 answers 1.
        assertEquals(1001, filter.getIntValByOption(4113, 0, null));
        assertEquals(257, filter.getIntValByOption(4115, 0, null));
        assertEquals(1, filter.getIntValByOption(4125, 0, null));
        // Audio bytes sent since the previous query.
        assertTrue(filter.getIntValByOption(4126, 0, null) > 0);
        // No run time passes between the two queries, so nothing new was sent and the second read
        // is 0.
        assertEquals(0, filter.getIntValByOption(4126, 0, null));
        assertEquals(EnterConfApi.getInstance().getVersion(), filter.getStrValByOption(4116, 0, null));

        ILinkMicPusherPipeline tx = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.TXLINK, "rtmp://localhost/live/tx");
        tx.setRole(1);
        tx.setChannelkey("key");
        tx.startRecord();
        Loopers.run(1000);
        TxPushFilter txFilter = (TxPushFilter) ((BasePusherPipline) tx).getCodec();
        assertEquals("rtmp://localhost/live/tx", new JSONObject(tx.getOptByString("v3.imWatch")).getString("pushUrl"));
        assertEquals(String.valueOf(txFilter.hashCode()), tx.getOptByString("hashCode"));
        // The TXLINK filter answers 259 to option 4115, where the WEILALINK filter answered 257.
        assertEquals(259, txFilter.getIntValByOption(4115, 0, null));
        assertEquals(1001, txFilter.getIntValByOption(4113, 0, null));
        assertEquals("room2311", txFilter.getStrValByOption(4114, 0, null));
    }

    @Test
    public void replacedParametersGoToThePushersRegisteredAfter() {
        LinkMicParameters first = params(1001, 2312);
        startRegister(first);
        // getParameters returns the very object that was set, not a copy.
        assertSame(first, register.getParameters());
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/first");
        pusher.setRole(1);
        pusher.startRecord();
        runUntilInfo(8192);
        register.unregisterPusher(pusher);
        Loopers.run(1000);

        LinkMicParameters second = params(1002, 2313);
        // Replaced between pushers; the first pusher is already unregistered.
        register.setParameters(second);
        assertSame(second, register.getParameters());
        infos.clear();
        sources.clear();
        pusher = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/second");
        pusher.setRole(1);
        pusher.startRecord();
        runUntilInfo(8192);
        // The info event is credited to the new pusher, found at the same index in `sources`.
        assertSame(pusher, sources.get(infos.indexOf("info 8192")));
        WeilaPushFilter filter = (WeilaPushFilter) ((BasePusherPipline) pusher).getCodec();
        // The new pusher's filter carries 1002, the id from the replacement parameters.
        assertEquals(1002, filter.getIntValByOption(4113, 0, null));
        // Registering a pusher writes its URL into mRtmpPath of the parameters in force then. So
        // `second` holds the second URL and `first` keeps the first.
        assertEquals("rtmp://localhost/live/second", second.mRtmpPath);
        assertEquals("rtmp://localhost/live/first", first.mRtmpPath);
    }

    @Test
    public void factoryBuildsAPipelineFiltersAndAnAidInputForTheApp() throws Exception {
        LinkMicParameters params = params(1001, 2314);
        pushDirectly(params);
        pipeline.startRecord(null);
        runUntilInfo(8192);
        // The event comes from the codec itself, since no pusher wraps an app-built pipeline.
        assertSame(codec, sources.get(infos.indexOf("info 8192")));
        Loopers.run(1000);
        // The input's frames went through the pipeline to the filter, and out as video.
        assertTrue(((WeilaPushFilter) codec).getIntValByOption(4127, 0, null) > 0);

        String media = "/sdcard/aid.mp4";
        // The shadow player reports a 5000 ms duration for this path and prepares with no delay.
        // The other path gets no media info, so the second input is expected to fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(5000, 0));
        final List<Integer> states = new ArrayList<>();
        AidInput aid = MomoPipelineExtFactory.createAidInput(activity, media, pipeline.getPostEvent(), 1);
        AidInput missing = MomoPipelineExtFactory.createAidInput(activity, "/sdcard/none.mp4", pipeline.getPostEvent(), 1, true);
        // Both inputs share this callback, so `states` mixes their states; the test only checks
        // that PREPARED and ERROR each appear.
        OnPlayerStateCallback callback = new OnPlayerStateCallback() {
            @Override
            public void onPlayerStateChanged(int state, int arg1, int arg2) {
                states.add(state);
            }
        };
        aid.setPlayerStateCallback(callback);
        missing.setPlayerStateCallback(callback);
        Loopers.run(1000);
        assertTrue(states.toString(), states.contains(OnPlayerStateCallback.STATE_PREPARED));
        assertTrue(states.toString(), states.contains(OnPlayerStateCallback.STATE_ERROR));
        assertEquals(5000, aid.getDuration());
        // After 1000 ms of run time the prepared input's position has moved past 0.
        assertTrue(aid.getCurrentPosition() > 0);
        aid.stop();
    }

    @Test
    public void volumeIndicationReportsTheLevelOfThePushedSound() {
        // The microphone hears a tone of amplitude 8000: RMS 8000 / sqrt(2), i.e. 44 of 255.
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private int n;

                    @Override
                    public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                        // Writes 16-bit little-endian samples of a sine with a 64-sample period.
                        // `n` persists across reads so the wave continues, and a trailing odd byte
                        // is left unwritten while the full size is still returned.
                        for (int i = 0; i + 1 < size; i += 2) {
                            short s = (short) Math.round(8000 * Math.sin(Math.PI * 2 * (n++ % 64) / 64));
                            buffer[offset + i] = (byte) s;
                            buffer[offset + i + 1] = (byte) (s >> 8);
                        }
                        return size;
                    }
                };
            }
        });
        pushDirectly(params(1001, 2315));
        final List<String> volumes = new ArrayList<>();
        final int[] frames = new int[1];
        pipeline.addMRtcAudioHandler(new MRtcAudioHandler() {
            @Override
            public void onAudioVolumeIndication(AudioVolumeWeight[] speakers, int totalVolume) {
                volumes.add(speakers[0].uid + ":" + totalVolume);
            }
        });
        pipeline.setOnFrameAvailabelCallback(new IAudioCodecInput.AudioFrameAvailabelCallback() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frame) {
                frames[0]++;
                return frame;
            }
        });
        // A 500 ms interval gives two reports in each 1000 ms run, so two entries are expected.
        pipeline.enableAudioVolumeIndication(500, 0);
        pipeline.startRecord(null);
        runUntilInfo(8192);
        // Reports from before the push was heard are dropped, so only steady-state levels are
        // compared.
        volumes.clear();
        Loopers.run(1000);
        assertEquals("[1001:44, 1001:44]", volumes.toString());
        assertTrue(frames[0] > 0);

        // Reports keep coming while muted, but the total volume for uid 1001 drops to 0.
        pipeline.muteLocalAudioStream(true);
        volumes.clear();
        Loopers.run(1000);
        assertEquals("[1001:0, 1001:0]", volumes.toString());
    }
}
