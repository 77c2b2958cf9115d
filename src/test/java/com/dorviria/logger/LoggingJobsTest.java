/*
 * Runs the logging paths an app reaches through the register against real WEILALINK and TXLINK
 * pushes. startRegister builds a register in a fixed order and hooks AppEvents onto it.
 * runUntilHeard then polls until the push announces itself with the "info 8192 0" event. Records
 * collects both log-string lines and media-log uploads as "type body" strings, so ofType can pull
 * one record type's bodies out of either. The tests check watch periods and counts, the split
 * between the upload, local and callback sinks, client-logger rows, a TXLINK conference log file,
 * and which pusher each event is credited to.
 */
package com.dorviria.logger;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.os.SystemClock;

import com.dorviria.AppEvents;
import com.dorviria.Loopers;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.MomoPipeline;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.LogListener;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;
import com.dorviria.piplineext.MomoPipelineExt;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.codec.WeilaPushFilter;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplineext.logger.ClientLogger;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.input.IIjkInputPipline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.wushuangtech.api.RoomClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The logging jobs as an app runs them through the register: the log string callback, the
 * media-log upload and the local log (J71), the client logger (J70), the conference log (J60)
 * and the info / error / record-state listeners (J4).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingJobsTest {

    /**
     * Built once per test in setUp; the register, the file test's cache dir and the app-built
     * codec all use it.
     */
    private Activity activity;
    /**
     * Set by startRegister so tearDown can stop whichever register the test left running.
     */
    private MomoPipelineModuleRegister register;
    /** Every event the app's listeners hear: "kind what extra", and the pusher named. */
    private final List<String> events = new ArrayList<>();
    /**
     * Read at the index of an event in `events` (owners.get(events.indexOf(...))), so the test
     * relies on both lists growing together.
     */
    private final List<IPusherPipeline> owners = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Only a test that started a register has one to stop; the 1000 ms run after stopping lets
        // its closing work go through before the next test.
        if (register != null) {
            register.stopRegister();
            Loopers.run(1000);
        }
    }

    /**
     * mMid and mUid are both 1001, and the channel is "room" plus the room number: room 2304 gives
     * "room2304", which the TXLINK log test then finds as "joinRoom room2304 userId 1001".
     */
    private LinkMicParameters params(long room) {
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = 1001;
        params.mUid = 1001;
        params.mWeilaSessionId = room;
        params.mChannel = "room" + room;
        return params;
    }

    /**
     * Parameters are set before startConfRegister, then the empty input is registered, and only
     * then are the app listeners attached; every test that needs a register goes through this
     * order.
     */
    private MomoPipelineModuleRegister startRegister(LinkMicParameters params) {
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        AppEvents.listen(register, events, owners);
        return register;
    }

    /**
     * Registers but does not start the pusher, so callers can set a watch time or other options
     * before startRecord.
     */
    private ILinkMicPusherPipeline weila() {
        ILinkMicPusherPipeline pusher = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.WEILALINK, "rtmp://localhost/live/weila");
        pusher.setRole(1);
        return pusher;
    }

    /** The room is entered on the SDK's own thread: time passes until its event is heard. */
    private void runUntilHeard(String event) {
        // Polls in 100 ms steps for at most 100 rounds (10 s of run time) and stops as soon as the
        // event is in the list.
        for (int i = 0; i < 100 && !events.contains(event); i++) {
            Loopers.run(100);
        }
        // On failure the message shows every event heard so far.
        assertTrue(events.toString(), events.contains(event));
    }

    /**
     * Keeps only records that start with the type followed by a space, and returns what follows.
     * For example, "v3.pushWatch {...}" with type "v3.pushWatch" gives "{...}", while a longer
     * type such as "v3.pushWatchX" does not match.
     */
    private static List<String> ofType(List<String> records, String type) {
        List<String> found = new ArrayList<>();
        for (String record : records) {
            if (record.startsWith(type + " ")) {
                found.add(record.substring(type.length() + 1));
            }
        }
        return found;
    }

    /**
     * One class serves as both sinks, so callback lines and uploads are stored in the same "type
     * body" form.
     */
    private static final class Records implements MomoPipelineWatcherBase.LogStringCallback, SimpleMediaLogsUpload {
        final List<String> lines = new ArrayList<>();
        /**
         * Uptime of each line, kept at the same index as `lines` so a record's arrival time can be
         * looked up.
         */
        final List<Long> times = new ArrayList<>();

        @Override
        public void onLogString(String log) {
            lines.add(log);
            times.add(SystemClock.uptimeMillis());
        }

        @Override
        public void upload(String logType, String logBody) {
            // Joins type and body with a space so that ofType can split uploads the same way it
            // splits log lines.
            onLogString(logType + " " + logBody);
        }
    }

    @Test
    public void logCallbacksAndUploadsGetThePushRecordsAtTheWatchPeriod() throws Exception {
        startRegister(params(2301));
        Records logs = new Records();
        Records uploads = new Records();
        final List<String> local = new ArrayList<>();
        register.setLogStringInterface(logs);
        register.setSimpleMediaLogsUpload(1, 1, uploads);
        register.setLocalLogInterface(new LogListener() {
            @Override
            public void onLog(String tag, String msg) {
                local.add(msg);
            }
        });
        ILinkMicPusherPipeline pusher = weila();
        // One watch record per 1000 ms; with 3000 ms run after the push is heard, at least 3 are
        // expected.
        pusher.setWatchTime(1000);
        pusher.startRecord();
        runUntilHeard("info 8192 0");
        Loopers.run(3000);

        List<String> watches = ofType(logs.lines, "v3.pushWatch");
        assertTrue(logs.lines.toString(), watches.size() >= 3);
        long sent = 0;
        // Each watch report must show more bytes sent than the one before it; the last value is
        // kept in `sent` for the stop check.
        for (int i = 0; i < watches.size(); i++) {
            JSONObject watch = new JSONObject(watches.get(i));
            assertEquals(1001, watch.getInt("userid"));
            assertTrue(watch.toString(), watch.getLong("sendsize") > sent);
            sent = watch.getLong("sendsize");
        }
        List<Long> at = new ArrayList<>();
        // Collects the arrival times of only the watch lines, in the order they came.
        for (int i = 0; i < logs.lines.size(); i++) {
            if (logs.lines.get(i).startsWith("v3.pushWatch ")) {
                at.add(logs.times.get(i));
            }
        }
        // Gaps must equal the 1000 ms watch time exactly, read from SystemClock.uptimeMillis under
        // Robolectric.
        for (int i = 1; i < at.size(); i++) {
            assertEquals(1000L, at.get(i) - at.get(i - 1));
        }
        assertEquals(1, ofType(logs.lines, "v3.pushStart").size());
        // Event lines reach the log callback as JSON with "what" and "extra".
        assertTrue(logs.lines.contains("info {\"what\":8192,\"extra\":0}"));
        // The upload gets the same records (not the event lines); the local log every line.
        assertEquals(ofType(logs.lines, "v3.pushWatch"), ofType(uploads.lines, "v3.pushWatch"));
        assertEquals(ofType(logs.lines, "v3.pushStart"), ofType(uploads.lines, "v3.pushStart"));
        // The local log gets the line text without its tag, so the first watch line appears there
        // in full.
        assertTrue(local.contains("v3.pushWatch " + watches.get(0)));

        // At most watch-count reports: the Tx pusher, with its own log callback, stops after 2.
        Records txLogs = new Records();
        ILinkMicPusherPipeline tx = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.TXLINK, "rtmp://localhost/live/tx");
        tx.setRole(1);
        // The TXLINK pusher in these tests is always given a channel key before it starts.
        tx.setChannelkey("key");
        tx.setLogStringInterface(txLogs);
        tx.setWatchCount(2);
        tx.startRecord();
        Loopers.run(5000);
        List<String> txWatches = ofType(txLogs.lines, "v3.pushWatch");
        assertEquals(txLogs.lines.toString(), 2, txWatches.size());
        // codecFilterType in a TXLINK watch is 259; the WEILALINK filter answers 257 to option
        // 4115 in UtilityJobsTest.
        assertEquals(259, new JSONObject(txWatches.get(0)).getInt("codecFilterType"));
        assertEquals(1, ofType(txLogs.lines, "v3.pushStart").size());
        assertTrue(ofType(uploads.lines, "v3.pushWatch").containsAll(txWatches));
        // The shared upload holds the WEILALINK watch records plus exactly the 2 from TXLINK, even
        // though TXLINK has its own log callback.
        assertEquals(ofType(logs.lines, "v3.pushWatch").size() + 2, ofType(uploads.lines, "v3.pushWatch").size());

        register.unregisterPusher(pusher);
        register.unregisterPusher(tx);
        Loopers.run(1000);
        JSONObject stop = new JSONObject(ofType(logs.lines, "v3.pushStop").get(0));
        // The stop record's sendsize is at least the last watch value, and its duration is
        // positive.
        assertTrue(stop.toString(), stop.getLong("sendsize") >= sent && stop.getLong("duration") > 0);
        assertEquals(1, ofType(txLogs.lines, "v3.pushStop").size());
        // The upload gets one stop record per pusher, so two in all.
        assertEquals(2, ofType(uploads.lines, "v3.pushStop").size());
    }

    @Test
    public void clientLoggerEventsReachTheWatchersOfThePushingCodecs() {
        startRegister(params(2302));
        Records logs = new Records();
        register.setLogStringInterface(logs);
        // The client logger is registered with null.
        ClientLogger logger = register.registerClientLogger(null);
        logger.pushFilter("beforePush");
        ILinkMicPusherPipeline pusher = weila();
        pusher.startRecord();
        runUntilHeard("info 8192 0");

        logger.pushFilter("beauty");
        assertEquals("[{\"filterType\":\"beauty\"}]", ofType(logs.lines, "v3.pushFilter").toString());
    }

    @Test
    public void conferenceLogTellsOfRemoteMembersAndTheClientsConferences() throws Exception {
        startRegister(params(2303));
        Records logs = new Records();
        register.setLogStringInterface(logs);
        ILinkMicPusherPipeline pusher = weila();
        pusher.setWatchTime(1000);
        pusher.startRecord();
        runUntilHeard("info 8192 0");

        RoomClient other = new RoomClient(2002);
        assertTrue(other.enterRoom(2303, 2));
        Loopers.run(1000);
        other.exitRoom(7);
        Loopers.run(500);
        JSONObject start = new JSONObject(ofType(logs.lines, "v3.conferenceStart").get(0));
        assertEquals(2002, start.getLong("remoteUserId"));
        JSONObject stop = new JSONObject(ofType(logs.lines, "v3.conferenceStop").get(0));
        assertEquals(2002, stop.getLong("remoteUserId"));
        assertEquals(7, stop.getInt("reason"));

        // The client's own conference start and stop: ConferenceStartModel and ConferenceStopModel
        // rows (time, role, mixed id / sizes, error, user), ending with the codec's push size.
        ClientLogger logger = register.registerClientLogger(null);
        logger.conferenceStart(3);
        logger.conferenceStop(3, 110);
        // Record 0 of each type is the remote member's JSON; record 1 is the client's
        // comma-separated row from the logger calls just made.
        String[] startRow = ofType(logs.lines, "v3.conferenceStart").get(1).split(",");
        String[] stopRow = ofType(logs.lines, "v3.conferenceStop").get(1).split(",");
        // The codec's push size comes from the v3.imWatch option and is compared with the rows as
        // a decimal string.
        long pushed = new JSONObject(pusher.getOptByString("v3.imWatch")).getLong("sendsize");
        assertTrue(pushed > 0);
        // A start row has 4 fields and a stop row has 7. Role 3 is at index 1 in both, the push
        // size at index 3, and in the stop row the error 110 is at index 4 and user 1001 at index
        // 5.
        assertEquals(4, startRow.length);
        assertEquals("3", startRow[1]);
        assertEquals(String.valueOf(pushed), startRow[3]);
        assertEquals(7, stopRow.length);
        assertEquals("3", stopRow[1]);
        assertEquals(String.valueOf(pushed), stopRow[3]);
        assertEquals("110", stopRow[4]);
        assertEquals("1001", stopRow[5]);
    }

    @Test
    public void txConferenceLogIsWrittenToTheFileGiven() throws Exception {
        startRegister(params(2304));
        // The log goes under the activity's cache dir in a "conf" subfolder.
        File log = new File(activity.getCacheDir(), "conf/tx.log");
        ILinkMicPusherPipeline tx = register.registerLinkMicPusher(
                MomoPipelineModuleRegister.LinkType.TXLINK, "rtmp://localhost/live/tx");
        tx.setRole(1);
        tx.setChannelkey("key");
        tx.enableConfLog(true, log.getPath());
        tx.startRecord();
        runUntilHeard("info 8192 0");
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The channel "room2304" and user 1001 both come from params(2304).
        assertTrue(text, text.contains("joinRoom room2304 userId 1001"));
    }

    @Test
    public void eachEventReachesItsListenerWithThePusherThatPostedIt() {
        startRegister(params(2305));
        ILinkMicPusherPipeline pusher = weila();
        pusher.startRecord();
        runUntilHeard("info 8192 0");
        register.unregisterPusher(pusher);
        Loopers.run(1000);
        assertEquals("prepared", events.get(0));
        assertTrue(events.toString(), events.indexOf("stop") < events.indexOf("info 8193 0"));
        for (IPusherPipeline owner : owners) {
            assertSame(pusher, owner);
        }
        // Stopped here because startRegister below replaces the field; tearDown then stops the
        // second register.
        register.stopRegister();
        Loopers.run(1000);

        // A codec the app put on the register's pipeline itself: no pusher owns it.
        events.clear();
        owners.clear();
        startRegister(params(2307));
        final MomoCodec[] own = new MomoCodec[1];
        // The callback builds a WEILALINK push filter on the register's own pipeline, appends it
        // and starts recording. It returns null as the input.
        register.registerMediaInput(null, new MomoPipelineModuleRegister.IjkInputPipelineCallback() {
            @Override
            public IIjkInputPipline initInput(MRRecordParameters parameters, MomoPipeline pipeline, AssetFileDescriptor afd) {
                MomoPipelineExt ext = (MomoPipelineExt) pipeline;
                own[0] = MomoPipelineExtFactory.createWeilaPushjFilter(activity, ext, ext.getRootRender(),
                        ext.getPostEvent(), parameters);
                ((WeilaPushFilter) own[0]).setRole(1);
                pipeline.appendCodecFilter(own[0], parameters);
                pipeline.startRecord(null);
                return null;
            }
        });
        assertNotNull(own[0]);
        runUntilHeard("info 8192 0");
        // The owner is looked up at the event's index, which relies on `owners` staying aligned
        // with `events`.
        assertEquals(null, owners.get(events.indexOf("info 8192 0")));
    }
}
