/*
 * Each test starts a plain push through startPush: a register with a Sound.Mic as its audio input
 * and a Momo pusher sending to an rtmp URL on localhost. push speaks frames of the voice, lets the
 * loopers run, and reads the first sample of the last audio packet RtmpIngest received for that
 * URL. Each assertion then compares the sent sound with sums of the voice and music levels. Music
 * positions are checked against millis, the length of a number of frames. Statuses arrive as
 * "what/extra", and local playback is collected through ShadowAudioTrack.
 */
package com.dorviria.audio;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.dorviria.Loopers;
import com.dorviria.Sound;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.input.audio.ISurroundMusicExt;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.pusher.MomoPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IMomoPusherPipeline;
import com.immomo.baseutil.SavedFrames;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

import rtmp.ingest.RtmpIngest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Music, KTV, taps and the headset on the plain push: the app's audio control (the register's
 * ISurroundMusicExt) mixes the music into the sound the push sends to its URL.
 */
@RunWith(RobolectricTestRunner.class)
public class PlainPushMusicTest {
    private static final short VOICE = 1000;
    private static final short MUSIC = 2000;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Surround-music statuses as "what/extra", for example "1/0" at the start and "-1/-1" when a
     * file fails to open.
     */
    private final List<String> status = new ArrayList<>();
    private final List<byte[]> played = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener monitor = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            played.add(data);
        }
    };
    private Activity activity;
    private MomoPipelineModuleRegister register;
    private Sound.Mic mic;
    private IMomoPusherPipeline pusher;
    private String url;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowAudioTrack.addAudioDataListener(monitor);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(monitor);
        if (register != null) {
            register.stopRegister();
        }
    }

    private void startPush(String name, LinkMicParameters params) {
        url = "rtmp://localhost/live/" + name;
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startRegister();
        register.registerEmptyInput();
        mic = new Sound.Mic();
        // The Sound.Mic is the register's audio input; tapsHearThePcmThatIsPushed checks this with
        // assertSame.
        register.attatchAudioInput(mic);
        pusher = register.registerMomoPusher();
        pusher.setOnSurroundMusicStatusListener(new AudioInput.OnSurroundMusicStatusListener() {
            @Override
            public void OnSurroundMusicStatus(Object source, int what, int extra) {
                status.add(what + "/" + extra);
            }
        });
        pusher.setStreamerType(10, url);
        pusher.startRecord();
        Loopers.run(100);
    }

    /** Speaks count frames; returns the first sample of the last one the push sent. */
    private int push(int count) {
        for (int i = 0; i < count; i++) {
            mic.say(VOICE);
        }
        Loopers.run(20);
        // The stream is read after the run; if no audio packet was sent the get throws, so each
        // call needs at least one frame to be pushed.
        List<RtmpIngest.Packet> sent = RtmpIngest.getStream(url).getAudioPackets();
        return Sound.sample(sent.get(sent.size() - 1).data, 0);
    }

    private static long millis(int frames) {
        // The cast to long comes before the multiplications, so frames × FRAME × 1000 cannot
        // overflow an int; the division rounds down.
        return frames * (long) Sound.FRAME * 1000 / Sound.RATE;
    }

    @Test
    public void surroundMusicPlaysIntoThePushAtTheLevelsSet() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "song.wav", 1000, MUSIC);
        startPush("surround", new LinkMicParameters());
        ISurroundMusicExt control = register.registerAudioControl();
        control.setMasterAudioLevel(0.5f);
        control.setSlaveAudioLevel(0.25f);

        // Master level 0.5 halves the voice: 1000 / 2 = 500.
        assertEquals(VOICE / 2, push(1));
        assertTrue(control.startSurroundMusic(music));
        assertEquals(1000, control.getSurroundMusicDuration());
        // With the music at slave level 0.25: 500 + 2000 / 4 = 1000.
        assertEquals(VOICE / 2 + MUSIC / 4, push(10));
        // The music position advances by the time of the frames pushed, here ten frames.
        assertEquals(millis(10), control.getSurroundMusicPos());
        assertTrue(control.isMusicPlaying());

        control.pauseSurroundMusic();
        // While paused only the voice is sent, and the position stays at ten frames.
        assertEquals(VOICE / 2, push(5));
        assertEquals(millis(10), control.getSurroundMusicPos());
        control.resumeSurroundMusic();
        control.seekToSurroundMusic(900);
        // Resumed and sought to 900 of 1000 ms; so far only the start status 1/0 has been
        // reported.
        assertEquals(900, control.getSurroundMusicPos());
        assertEquals(VOICE / 2 + MUSIC / 4, push(1));
        Loopers.run(20);
        assertEquals("[1/0]", status.toString());

        // The last 100 ms run out within the next frames: the music ends and the voice stays.
        assertEquals(VOICE / 2, push(5));
        assertEquals("[1/0, 2/0]", status.toString());
        assertFalse(control.isMusicPlaying());
        // After the music ends the position returns to 0 and isMusicPlaying is false.
        assertEquals(0, control.getSurroundMusicPos());
    }

    @Test
    public void musicThatCannotBeOpenedReportsAnErrorAndTheMusicPlayingStays() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "song.wav", 1000, MUSIC);
        startPush("missing", new LinkMicParameters());
        ISurroundMusicExt control = register.registerAudioControl();
        assertTrue(control.startSurroundMusic(music));

        // The failed start returns false and reports -1/-1, but the first song keeps playing at
        // the default levels: 1000 + 2000 = 3000, with two frames of position.
        assertFalse(control.startSurroundMusic(dir.getRoot() + "/no-such-song.mp3"));
        Loopers.run(20);
        assertEquals("[1/0, -1/-1]", status.toString());
        assertEquals(VOICE + MUSIC, push(2));
        assertEquals(millis(2), control.getSurroundMusicPos());
    }

    @Test
    public void ktvMusicIsMixedAtItsVolumeAndPlayedLocallyWithTheVoiceBack() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "accompaniment.wav", 1000, MUSIC);
        startPush("ktv", new LinkMicParameters());
        MomoPusherPipeline ktv = (MomoPusherPipeline) pusher;

        ktv.setMusicPath(music, dir.getRoot().getPath());
        ktv.setMusicVolume(0.5f);
        ktv.startPlayMusic(0);
        // Volume 0.5 mixes half the music with the whole voice: 1000 + 1000 = 2000.
        assertEquals(VOICE + MUSIC / 2, push(4));
        assertEquals(millis(4), ktv.getCurrentPos());
        assertEquals(1000, ktv.getMusicDuration());
        assertEquals(0.5f, ktv.getMusicVolume(), 0f);
        assertTrue(ktv.isMusicPlaying());
        // The music is played locally as well, without the voice.
        assertEquals(MUSIC / 2, Sound.sample(played.get(played.size() - 1), 0));

        ktv.pasePlayMusic();
        // While the KTV music is paused, the push carries only the voice.
        assertEquals(VOICE, push(1));
        ktv.resumePlayMusic();
        ktv.seekMusic(500);
        assertEquals(500, ktv.getCurrentPos());

        // Played, not pushed; with the ear monitor the voice is heard locally as well.
        ktv.startPlayMusic(0, false);
        ktv.setVoicebackwardsEnable(true);
        assertEquals(VOICE, push(1));
        assertEquals(VOICE + MUSIC / 2, Sound.sample(played.get(played.size() - 1), 0));

        ktv.stopPlayMusic();
        assertFalse(ktv.isMusicPlaying());
        // Stopping the music resets its position to 0.
        assertEquals(0, ktv.getCurrentPos());
        ktv.releaseStaticInstance();
    }

    // J28: a plain push hears no remote sound; muting it leaves the pushed voice as it is.
    @Test
    public void mutingTheRemoteSoundKeepsThePushedVoice() {
        startPush("remote-mute", new LinkMicParameters());
        pusher.muteAllRemoteAudioStream(true);
        assertEquals(VOICE, push(2));
    }

    @Test
    public void tapsHearThePcmThatIsPushed() {
        startPush("taps", new LinkMicParameters());
        assertSame(mic, register.getAudioAudioInput());
        final List<Integer> recorded = new ArrayList<>();
        register.setAudioRecordListener(new IAudioCodecInput.AudioFrameAvailabelCallback() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
                recorded.add((int) Sound.sample(frames.getFrameBytesData(), 0));
                return frames;
            }
        });
        final List<Integer> tapped = new ArrayList<>();
        pusher.setOnFrameAvailabelCallback(new AudioInput.OnAudioFrameAvailabel() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
                tapped.add((int) Sound.sample(frames.getFrameBytesData(), 0));
                // What the tap returns is what is pushed.
                return new SavedFrames(new byte[frames.getframeSize()], frames.getTimeStamp(), frames.getChannels());
            }
        });
        // Master level 2 doubles the voice the tap sees, to 2000; the record listener still hears
        // 1000 as captured, and the zeroed frames the tap returns make the pushed sample 0.
        register.registerAudioControl().setMasterAudioLevel(2f);

        assertEquals(0, push(3));
        assertEquals("[1000, 1000, 1000]", recorded.toString());
        assertEquals("[2000, 2000, 2000]", tapped.toString());
    }

    @Test
    public void theWiredHeadsetIsHeardUnlessItIsSetByHand() {
        final List<Boolean> heard = new ArrayList<>();
        LinkMicParameters params = new LinkMicParameters();
        startPush("headset", params);
        pusher.setOnWiredHeadsetStatusListener(new AudioInput.OnWiredHeadsetStatusListener() {
            @Override
            public void onWiredHeadsetStatus(boolean plugged) {
                heard.add(plugged);
            }
        });
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Loopers.run(20);
        // A plug and then an unplug reach the listener as true and then false.
        assertEquals("[true, false]", heard.toString());

        register.stopRegister();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Loopers.run(20);
        // With the register stopped, a plug broadcast is not reported.
        assertEquals("[true, false]", heard.toString());
        // The flag is set on the same params object given to setParameters; after the restart,
        // plugs are no longer reported.
        params.manualInputHeadset = true;
        register.startRegister();
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Loopers.run(20);
        assertEquals("[true, false]", heard.toString());
    }
}
