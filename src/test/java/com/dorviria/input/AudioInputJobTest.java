/*
 * Each test runs a plain push whose microphone is Robolectric's AudioRecord fed a continuous tone,
 * with two listeners set in setUp. The register's record listener keeps the newest captured frame
 * in captured and appends it to heard. The pusher's frame callback notes whether the frame it
 * encodes equals captured and releases one permit of pushed. nextPushed waits on those permits, so
 * the tests run on real time. The tests start capture through a registered audio input, an
 * attached codec input or the Sabine input, and compare what is pushed with what was captured.
 */
package com.dorviria.input;

import android.app.Activity;

import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.pusher.BasePusherPipline;
import com.dorviria.pub.momoInterface.input.IAudioInputPipeline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.immomo.baseutil.SavedFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J18, J19: the microphone (Android's AudioRecord, fed a 440 Hz tone) as the sound of a plain
 * push. The register's audio record listener hears what the microphone captured; the push's audio
 * tap hears what the push encodes. The capture thread runs on real time, so the test waits for
 * frames.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioInputJobTest {

    private MomoPipelineModuleRegister register;
    private IMomoPusherPipeline pusher;
    /**
     * Written on the capture side and read in the push's frame callback, hence volatile; it holds
     * only the newest captured frame.
     */
    private volatile byte[] captured;
    private final List<byte[]> heard = new ArrayList<>();
    /** Per frame the push encoded: whether it is the frame the microphone captured. */
    private final List<Boolean> pushedAsCaptured = new ArrayList<>();
    /**
     * Gets one permit for each frame the push encoded; nextPushed waits on these.
     */
    private final Semaphore pushed = new Semaphore(0);

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The sample counter is kept across reads, so the tone continues from one buffer to
            // the next.
            private long sample;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples of a 440 Hz sine at 44100 Hz with amplitude
                // 8000; an odd final byte is left as it is.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 44100));
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                // Every read reports the full size asked for.
                return size;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(new LinkMicParameters());
        register.startRegister();
        register.registerEmptyInput();
        register.setAudioRecordListener(new IAudioCodecInput.AudioFrameAvailabelCallback() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
                captured = frames.getFrameBytesData();
                synchronized (heard) {
                    heard.add(captured);
                }
                return frames;
            }
        });
        pusher = register.registerMomoPusher();
        pusher.setStreamerType(10, "rtmp://localhost/live/60");
        ((BasePusherPipline) pusher).setOnFrameAvailabelCallback(new AudioInput.OnAudioFrameAvailabel() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
                synchronized (pushedAsCaptured) {
                    pushedAsCaptured.add(Arrays.equals(captured, frames.getFrameBytesData()));
                }
                pushed.release();
                return frames;
            }
        });
        pusher.startRecord();
    }

    @After
    public void tearDown() {
        register.stopRegister();
        ShadowAudioRecord.clearSource();
    }

    /** Waits for the push to encode n more frames and tells, for each, whether it is as captured. */
    private List<Boolean> nextPushed(int n) throws InterruptedException {
        // Drops the permits and flags of earlier frames and waits up to 10 s for n new frames. It
        // then returns the flags of the last n − 1 entries, so nextPushed(4) yields three.
        pushed.drainPermits();
        synchronized (pushedAsCaptured) {
            pushedAsCaptured.clear();
        }
        assertTrue("no sound pushed", pushed.tryAcquire(n, 10, TimeUnit.SECONDS));
        synchronized (pushedAsCaptured) {
            return new ArrayList<>(pushedAsCaptured.subList(pushedAsCaptured.size() - n + 1, pushedAsCaptured.size()));
        }
    }

    @Test
    public void theMicrophoneIsPushedWhileItsInputRuns() throws InterruptedException {
        IAudioInputPipeline audio = register.registerAudioInput();
        audio.setAudioCodecInput(pusher.getAudioInput());
        audio.startAudio();

        assertEquals(Arrays.asList(true, true, true), nextPushed(4));
        synchronized (heard) {
            assertEquals(AudioInput.FRAME_SIZE, heard.get(0).length);
            // The tone as the microphone gave it: sample 1 is 8000 · sin(2π · 440 / 44100) = 501.
            assertEquals(501, (short) ((heard.get(0)[2] & 0xff) | (heard.get(0)[3] << 8)));
        }

        audio.stopAudio();
        // After stopAudio the codec input reports not started, and for 300 ms no frame is pushed
        // and no capture is heard.
        assertFalse(audio.getAudioCodecInput().getIsStart());
        pushed.drainPermits();
        int count;
        synchronized (heard) {
            count = heard.size();
        }
        assertFalse(pushed.tryAcquire(300, TimeUnit.MILLISECONDS));
        synchronized (heard) {
            assertEquals(count, heard.size());
        }
    }

    // J18: an attached microphone that is detached while it records stops recording.
    @Test
    public void aMicrophoneDetachedWhileRecordingStops() throws InterruptedException {
        IAudioCodecInput mic = pusher.getAudioInput();
        // The pusher's own audio input is attached and started directly; attaching null detaches
        // it, and its recording stops.
        register.attatchAudioInput(mic);
        mic.startAudioRecord();
        nextPushed(2);
        register.attatchAudioInput(null);
        assertFalse(mic.getIsStart());
    }

    @Test
    public void theSabineInputCarriesTheVoiceEffectsOfThePush() throws InterruptedException {
        // The Sabine input becomes the register's audio input and is started on its own.
        register.registerAudioInputSabine(RuntimeEnvironment.getApplication());
        IAudioCodecInput sabine = register.getAudioAudioInput();
        assertNotNull(sabine);
        sabine.startAudioRecord();
        assertEquals(Arrays.asList(true, true, true), nextPushed(4));

        // The voice effects are members of the pushers' base class.
        BasePusherPipline effects = (BasePusherPipline) pusher;
        effects.adjustTune(5, true);
        // A tune shift changes every pushed frame from what was captured.
        assertEquals(Arrays.asList(false, false, false), nextPushed(4));

        effects.SabineEffectReset_ex();
        effects.SabineEffectSet_reverb(2, 0.8f);
        // After a reset, reverb alone also changes the pushed frames.
        assertEquals(Arrays.asList(false, false, false), nextPushed(4));

        effects.SabineEffectReset_ex();
        // After a reset with no effect set, the pushed frames match the captured ones again.
        assertEquals(Arrays.asList(true, true, true), nextPushed(4));
    }
}
