/*
 * Robolectric tests that build a link-mic module register on a fresh activity with a 176x144
 * encode size, attach a test microphone, take a pusher from it and move time on with Loopers.run.
 * Each test registers an input (empty or camera) before calling pusher(), starts the push with
 * startRecord where needed, then checks local recording, camera capture, or the pusher's live
 * answers. Results are read from files in a temporary folder and from heard. Both the register's
 * record-state listener and the pusher's record-file listener append to heard, so its order shows
 * the order of callbacks.
 */
package com.dorviria.record;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaFormat;

import com.core.glcore.config.MRConfig;
import com.dorviria.Loopers;
import com.dorviria.Sound;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.momoInterface.input.ICameraInputPipline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.immomo.baseutil.SimpleMediaLogsUpload;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J68 local recording and capture, and the pusher members that answer from the running push
 * (J66 provider / service type, isMusicPlaying, J30 getRealTimePushBitRate, getCurNetState), through
 * the register and the plain push.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalRecordTest {
    /**
     * Encode size given to the register; the first test also derives the decoded frame size from
     * it: 176 * 144 * 3 / 2 = 38016 bytes per frame.
     */
    private static final int WIDTH = 176;
    private static final int HEIGHT = 144;

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so push output and
     * recordings never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Ordered callback log, compared through toString, e.g. "[prepared true, finished a b]".
     */
    private final List<String> heard = new ArrayList<>();
    private MomoPipelineModuleRegister register;
    /**
     * Sound source attached to every pusher in pusher(); push() feeds it.
     */
    private final Sound.Mic mic = new Sound.Mic();

    /** Lets time pass while the app's sound comes in. */
    private void push(int millis) {
        // Steps of 100 ms, rounded up, so push(300) and push(250) both run three steps, each
        // feeding four zero samples and then letting 100 ms pass.
        for (int t = 0; t < millis; t += 100) {
            for (int i = 0; i < 4; i++) {
                mic.say((short) 0);
            }
            Loopers.run(100);
        }
    }

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinkMicParameters params = new LinkMicParameters();
        params.encodeWidth = WIDTH;
        params.encodeHeight = HEIGHT;
        // Parameters are set before startRegister so the register starts with the 176x144 encode
        // size.
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startRegister();
        // Only whether a pipeline was passed is recorded, giving "prepared true" and "stop true".
        register.setRecordStateListener(new MomoPipelineModuleRegister.OnRecordStateListener() {
            @Override public void onRecordPrepared(IPusherPipeline p) { heard.add("prepared " + (p != null)); }
            @Override public void onRecordStop(IPusherPipeline p) { heard.add("stop " + (p != null)); }
        });
    }

    private IMomoPusherPipeline pusher() throws Exception {
        // The microphone is attached before the pusher is registered.
        register.attatchAudioInput(mic);
        IMomoPusherPipeline pusher = register.registerMomoPusher();
        // The pusher writes to this path while pushing; the bit-rate test replaces it with its own
        // file and reads its length.
        pusher.setStreamerType(10, tmp.newFile().getPath());
        // Finish reports both paths, so a null decoded path shows as "null"; errors report the
        // failing path and a code.
        pusher.setRecordFileListener(new ISurroundMusic.RecordFileListener() {
            @Override public void onRecordFileFinished(String e, String d) { heard.add("finished " + e + " " + d); }
            @Override public void onRecordFileError(String path, int error) { heard.add("error " + path + " " + error); }
        });
        return pusher;
    }

    @Test
    public void recordFileHoldsThePushedPicturesAndSoundUntilStopped() throws Exception {
        register.registerEmptyInput();
        IMomoPusherPipeline pusher = pusher();
        // The push must be running before startRecordFile, and 300 ms lets it produce output
        // first.
        pusher.startRecord();
        push(300);
        File encoded = new File(tmp.getRoot(), "record.mp4");
        File decoded = new File(tmp.getRoot(), "record.yuv");

        assertTrue(pusher.startRecordFile(encoded.getPath(), decoded.getPath()));
        assertTrue(pusher.isReordFile());
        push(1000);
        pusher.stopRecordFile();
        Loopers.run(100);

        assertFalse(pusher.isReordFile());
        // The recording's own start and stop stay off the push's record-state listener.
        assertEquals("[prepared true, finished " + encoded + " " + decoded + "]", heard.toString());
        assertTrue(encoded.length() > 0);
        // Whole frames in the decoded file; one second of pushing must give at least ten of 38016
        // bytes each.
        long frames = decoded.length() / (WIDTH * HEIGHT * 3 / 2);
        assertTrue("frames " + frames, frames >= 10);
        // No partial frame is left at the end of the decoded file.
        assertEquals(0, decoded.length() % (WIDTH * HEIGHT * 3 / 2));
        long recorded = encoded.length();
        // Pushing on after stopRecordFile must not grow the encoded file.
        push(500);
        assertEquals("the file is closed", recorded, encoded.length());
    }

    @Test
    public void recordFileStartsOnlyOnARunningPushWithWritablePaths() throws Exception {
        register.registerEmptyInput();
        IMomoPusherPipeline pusher = pusher();
        String good = new File(tmp.getRoot(), "a.mp4").getPath();
        String bad = new File(tmp.getRoot(), "missing/b.mp4").getPath();

        // Refused before startRecord, and heard shows that no error callback is made for it.
        assertFalse("not pushing", pusher.startRecordFile(good, null));
        pusher.startRecord();
        // A path in a missing directory is refused and reported as error -1 naming that path.
        assertFalse(pusher.startRecordFile(bad, null));
        // A good encoded path with a bad decoded path is also refused, and the error names the
        // decoded path.
        assertFalse(pusher.startRecordFile(good, bad));
        assertFalse(pusher.isReordFile());
        // A null decoded path is accepted, so only the encoded file is written.
        assertTrue(pusher.startRecordFile(good, null));
        // A second start while a recording runs returns false and adds nothing to heard.
        assertFalse("one at a time", pusher.startRecordFile(good, null));
        push(300);
        // Stopping the push also ends its recording, which is why "finished" comes after "stop
        // true".
        pusher.stopRecord();
        Loopers.run(100);

        assertFalse(pusher.isReordFile());
        // The push stops first, then its recording.
        assertEquals("[prepared true, error " + bad + " -1, error " + bad + " -1, stop true, finished "
                + good + " null]", heard.toString());
        assertTrue(new File(good).length() > 0);
    }

    @Test
    public void captureCameraImageWritesTheLatestCameraPicture() throws Exception {
        // Robolectric's camera shadow needs a registered camera 0, here front-facing, before the
        // camera input can open it.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        ICameraInputPipline camera = register.registerCameraInput(new MRConfig(), null, 0);
        IMomoPusherPipeline pusher = pusher();
        File picture = new File(tmp.getRoot(), "picture.jpg");

        // Captured before any preview frame has arrived, which gives error -4 with the path.
        pusher.captureCameraImage(picture.getPath());
        Camera.Size size = camera.getCamera().getParameters().getPreviewSize();
        // A zero-filled buffer of 1.5 bytes per preview pixel stands as one preview frame; the
        // next capture writes it.
        shadowOf(camera.getCamera()).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        pusher.captureCameraImage(picture.getPath());
        String bad = new File(tmp.getRoot(), "missing/picture.jpg").getPath();
        // A missing directory gives error -1, and the file written earlier is left as it is.
        pusher.captureCameraImage(bad);
        Loopers.run(100);

        assertEquals("[error " + picture + " -4, error " + bad + " -1]", heard.toString());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the JPEG's bounds are read, which is enough to check that its size matches the
        // preview size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), options);
        assertEquals(size.width, options.outWidth);
        assertEquals(size.height, options.outHeight);
    }

    @Test
    public void theRunningPushAnswersBitRateNetStateMusicAndProvider() throws Exception {
        register.registerEmptyInput();
        final List<String> logs = new ArrayList<>();
        // Collects each uploaded log as "type body"; the first log must carry the provider and
        // service type set below.
        register.setSimpleMediaLogsUpload(1, 1, new SimpleMediaLogsUpload() {
            @Override
            public void upload(String type, String body) {
                logs.add(type + " " + body);
            }
        });
        IMomoPusherPipeline pusher = pusher();
        File pushed = new File(tmp.getRoot(), "pushed.mp4");
        pusher.setStreamerType(10, pushed.getPath());
        pusher.setProvider(3);
        pusher.setServiceType("show");
        // Before the push starts the bit rate is zero.
        assertEquals(0, pusher.getRealTimePushBitRate());
        pusher.startRecord();
        push(300);

        assertNotNull(logs.isEmpty() ? null : logs.get(0));
        assertTrue(logs.get(0), logs.get(0).contains("\"provider\":3") && logs.get(0).contains("\"serviceType\":\"show\""));
        // This call sets the starting point; the next call then measures from here over the one
        // second of push(1000).
        pusher.getRealTimePushBitRate();
        assertTrue(pusher.getCurNetState() >= 0);
        long before = pushed.length();
        push(1000);
        long bitRate = pusher.getRealTimePushBitRate();
        assertTrue("bit rate " + bitRate, bitRate > 0);
        // The value is the bytes written since the last call times 8, e.g. 5000 new bytes in one
        // second give 40000.
        assertEquals((pushed.length() - before) * 8, bitRate);
        // Asked again at once, no bytes have been added since the previous call, so the answer is
        // zero.
        assertEquals("no time has passed", 0, pusher.getRealTimePushBitRate());
        assertTrue(pusher.getCurNetState() > 0);

        File music = tmp.newFile("music.m4a");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // Registers a one-second mono 44.1 kHz track for the extractor shadow: 44100 samples of 2
        // bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(music.getPath()), format, new byte[44100 * 2]);
        assertFalse(pusher.isMusicPlaying());
        assertTrue(register.registerAudioControl().startSurroundMusic(music.getPath()));
        push(200);
        // Music counts as playing once 200 ms have passed after startSurroundMusic returns true.
        assertTrue(pusher.isMusicPlaying());
        register.registerAudioControl().stopSurroundMusic();
        assertFalse(pusher.isMusicPlaying());
        pusher.stopRecord();
        // Once the push has stopped the net state reads zero.
        assertEquals(0, pusher.getCurNetState());
    }
}
