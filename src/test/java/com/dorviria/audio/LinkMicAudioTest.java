/*
 * Each test starts a Weila or Tx link-mic push through startLinkMic, which waits for the room to
 * be entered and then clears the recorded events, so every assertion sees only what the test
 * itself caused. Events from the status listener and from Recorder-wrapped SDK handlers land in
 * one ordered list, and the string they form is compared whole. ShadowAudioTrack's listener
 * collects what is played locally, and ShadowMediaPlayer's create listener exposes the players
 * behind effects. tearDown stops the register and undoes the static shadow settings before the
 * next test.
 */
package com.dorviria.audio;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.Sound;
import com.dorviria.pipline.input.audio.AudioInput;
import com.dorviria.piplineext.MomoPipelineExtFactory;
import com.dorviria.piplineext.config.LinkMicParameters;
import com.dorviria.piplinemomoext.MMRtcAudioMixingStatusHandle;
import com.dorviria.pub.MomoPipelineModuleRegister;
import com.dorviria.pub.implement.pusher.TxPusherPipeline;
import com.dorviria.pub.implement.pusher.WeilaPusherPipeline;
import com.dorviria.pub.momoInterface.input.IAudioInputPipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.dorviria.pub.momoInterface.pusher.IPusherPipeline;
import com.immomo.baseutil.SavedFrames;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.audio.pcmDataAvailableCallback;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcSurroundMusicHander;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Music, KTV, effects, raw PCM, taps and audio routing on the link-mic pushers (Weila, Tx), with
 * the SDKs' music and effects played through Android's MediaPlayer and the microphone giving a
 * steady voice.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkMicAudioTest {
    /**
     * These are the sample values of the microphone voice and the music file; the taps read one
     * sample and expect these values, scaled and summed.
     */
    private static final short VOICE = 1000;
    private static final short MUSIC = 2000;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Ordered record of status codes and SDK callbacks, compared as one string in each test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> played = new ArrayList<>();
    /**
     * Collects every buffer written to any AudioTrack while the listener is registered; tests read
     * the first sample of the last buffer to see what was played locally.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener monitor = new ShadowAudioTrack.OnAudioDataWrittenListener() {
        @Override
        public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
            played.add(data);
        }
    };
    private Activity activity;
    private MomoPipelineModuleRegister register;
    private ILinkMicPusherPipeline pusher;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener is held statically by ShadowAudioTrack, so it is added for each test and
        // removed again in tearDown.
        ShadowAudioTrack.addAudioDataListener(monitor);
    }

    @After
    public void tearDown() {
        if (register != null) {
            register.stopRegister();
            // Lets the work queued by stopRegister run out before the next test begins.
            Loopers.run(1000);
        }
        ShadowAudioTrack.removeAudioDataListener(monitor);
        // Clears the static AudioRecord source, so a microphone set by one test does not carry
        // into the next.
        ShadowAudioRecord.clearSource();
    }

    /**
     * Builds a link-mic push of the given type with mid and uid 1001, session 42 and channel
     * "room-" plus the name, then enters the room with role 1 and a channel key derived from the
     * name.
     */
    private void startLinkMic(MomoPipelineModuleRegister.LinkType type, String name) {
        LinkMicParameters params = new LinkMicParameters();
        params.mMid = 1001;
        params.mUid = 1001;
        params.mWeilaSessionId = 42;
        params.mChannel = "room-" + name;
        register = MomoPipelineExtFactory.createMomoModuleRegister(activity);
        register.setParameters(params);
        register.startConfRegister();
        register.registerEmptyInput();
        pusher = register.registerLinkMicPusher(type, "rtmp://localhost/live/" + name);
        pusher.setOnSurroundMusicStatusListener(new AudioInput.OnSurroundMusicStatusListener() {
            @Override
            public void OnSurroundMusicStatus(Object source, int what, int extra) {
                events.add("status " + what);
            }
        });
        // Info codes reported by the register while the room is entered, read only by the check
        // below.
        final List<Integer> infos = new ArrayList<>();
        register.setOnInfoListener(new MomoPipelineModuleRegister.OnInfoListener() {
            @Override
            public void onInfo(int what, int extra, IPusherPipeline source) {
                infos.add(what);
            }
        });
        pusher.setChannelkey("key-" + name);
        pusher.setRole(1);
        pusher.startRecord();
        Loopers.run(500);
        // The room counts as entered once info 8192 has arrived within the 500 ms run; the failure
        // message lists every code seen.
        assertTrue("room not entered: " + infos, infos.contains(8192));
        // Drops the statuses reported while entering, so each test's expected list starts from its
        // own first call.
        events.clear();
    }

    @Test
    public void weilaSurroundMusicReportsThroughTheSdk() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "song.mp3", 3000, (short) 0);
        startLinkMic(MomoPipelineModuleRegister.LinkType.WEILALINK, "weila-music");
        WeilaPusherPipeline weila = (WeilaPusherPipeline) pusher;
        pusher.addEventHandler(Recorder.of(MRtcEventHandler.class, "ev", events));
        pusher.addMRtcSurroundMusicHander(Recorder.of(MRtcSurroundMusicHander.class, "music", events));

        pusher.startSurroundMusicEx(music, false, true, 1);
        Loopers.run(1500);
        // After 1500 ms the 3000 ms song reports its full duration and position 1000.
        assertEquals(3000, weila.getSurroundMusicDuration());
        assertEquals(1000, weila.getSurroundMusicPos());
        weila.pauseSurroundMusic();
        Loopers.run(1000);
        // While the song is paused, a further 1000 ms leaves the position at 1000.
        assertEquals(1000, weila.getSurroundMusicPos());
        weila.resumeSurroundMusic();
        Loopers.run(2500);
        assertEquals(3000, weila.getSurroundMusicPos());
        // Status 1 at the start and status 2 at the end come from the status listener; the
        // mixing-finished event comes through the SDK event handler.
        assertEquals("[status 1, status 2, ev.onAudioMixingFinished[]]", events.toString());

        events.clear();
        pusher.startSurroundMusicEx(dir.getRoot() + "/no-such-song.mp3", false, true, 1);
        Loopers.run(100);
        // A file that does not exist still reports status 1 first, then the playout error through
        // the surround-music handler instead of a finish.
        assertEquals("[status 1, music.OnReportPlayoutError[0]]", events.toString());
    }

    @Test
    public void txSurroundMusicReportsTheMixingStatus() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "song.mp3", 3000, (short) 0);
        startLinkMic(MomoPipelineModuleRegister.LinkType.TXLINK, "tx-music");
        TxPusherPipeline tx = (TxPusherPipeline) pusher;
        pusher.addEventHandler(Recorder.of(MRtcEventHandler.class, "ev", events));
        pusher.addMRtcMixingStatusHandle(Recorder.of(MMRtcAudioMixingStatusHandle.class, "mixing", events));

        pusher.startSurroundMusicEx(music, false, true, 1);
        Loopers.run(1000);
        assertEquals(3000, tx.getSurroundMusicDuration());
        assertEquals(1000, tx.getSurroundMusicPos());
        Loopers.run(2500);
        // On Tx the mixing status handle reports begin after status 1, and after status 2 the
        // event handler and then the mixing handle both report the finish.
        assertEquals("[status 1, mixing.onAudioMixingBegin[], status 2, ev.onAudioMixingFinished[],"
                + " mixing.onAudioMixingFinished[]]",
                events.toString());

        events.clear();
        pusher.startSurroundMusicEx(dir.getRoot() + "/no-such-song.mp3", false, true, 1);
        Loopers.run(100);
        // A file that does not exist reports the mixing error through the mixing status handle.
        assertEquals("[status 1, mixing.onAudioMixingError[]]", events.toString());
    }

    @Test
    public void weilaEffectsPlayTheirCountAndKeepTheirVolumes() throws Exception {
        String effect = Sound.musicFile(dir.getRoot(), "clap.mp3", 500, (short) 0);
        startLinkMic(MomoPipelineModuleRegister.LinkType.WEILALINK, "weila-effects");
        // The create listener records each MediaPlayer's shadow, so the last one after playEffect
        // is that effect's player.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });

        // A loop count of 1 plays the effect once more after its first play.
        assertTrue(pusher.playEffect(1, effect, 1, 1.0, 0.0, true, 100));
        ShadowMediaPlayer clap = players.get(players.size() - 1);
        pusher.setVolumeOfEffects(1, 30);
        pusher.setEffectsVolume(80);
        assertEquals(30, pusher.getVolumeOfEffects(1), 0);
        assertEquals(80, pusher.getEffectsVolume(), 0);
        // The per-effect volume of 30 and the overall volume of 80 multiply on the player: 0.3 ×
        // 0.8 = 0.24.
        assertEquals(0.3f * 0.8f, clap.getLeftVolume(), 1e-6f);
        pusher.pauseEffect(1);
        // The 500 ms clap with loop count 1 plays 1000 ms in all; the 1000 ms spent paused do not
        // count, so 700 ms after resuming it is in its second play, and 500 ms later, at 1200 ms,
        // it has ended.
        Loopers.run(1000);
        assertEquals(ShadowMediaPlayer.State.PAUSED, clap.getState());
        pusher.resumeEffect(1);
        Loopers.run(700);
        assertEquals(ShadowMediaPlayer.State.STARTED, clap.getState());
        Loopers.run(500);
        assertEquals(ShadowMediaPlayer.State.END, clap.getState());

        // A file that cannot be opened makes playEffect return false.
        assertFalse(pusher.playEffect(2, dir.getRoot() + "/no-such-clap.mp3", 1, 1.0, 0.0, true, 100));
        // A loop count of -1 keeps the effect playing: after 2000 ms, four times its length, it is
        // still started until stopAllEffects ends it.
        assertTrue(pusher.playEffect(3, effect, -1, 1.0, 0.0, true, 100));
        ShadowMediaPlayer endless = players.get(players.size() - 1);
        Loopers.run(2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, endless.getState());
        pusher.stopAllEffects();
        assertEquals(ShadowMediaPlayer.State.END, endless.getState());
    }

    @Test
    public void weilaKtvMixesTheAccompanimentIntoTheSentSound() throws Exception {
        // The accompaniment is loud (9000) and the microphone is silent, so the member's own
        // volume indication can only rise from the music.
        String music = Sound.musicFile(dir.getRoot(), "accompaniment.mp3", 3000, (short) 9000);
        Sound.microphone((short) 0);
        startLinkMic(MomoPipelineModuleRegister.LinkType.WEILALINK, "weila-ktv");
        WeilaPusherPipeline weila = (WeilaPusherPipeline) pusher;
        final List<Float> own = new ArrayList<>();
        pusher.setAudioOnlyModel(new MRtcAudioHandler() {
            @Override
            public void onAudioVolumeIndication(AudioVolumeWeight[] speakers, int totalVolume) {
                for (AudioVolumeWeight speaker : speakers) {
                    if (speaker.uid == 1001) {
                        own.add(speaker.volume);
                    }
                }
            }
        }, 200, 3);

        Loopers.run(1000);
        // With no music playing, the last indication for uid 1001 is 0.
        assertEquals(0f, own.get(own.size() - 1), 0f);
        weila.setMusicPath(music, dir.getRoot().getPath());
        weila.setMusicVolume(1f);
        weila.startPlayMusic(0);
        Loopers.run(1000);
        // Once the accompaniment plays, the own volume rises above 0, which shows that the music
        // is mixed into what is sent.
        assertTrue(own.toString(), own.get(own.size() - 1) > 0f);
        assertTrue(weila.getCurrentPos() > 0);
        weila.stopPlayMusic();
        Loopers.run(1000);
        // After stopPlayMusic the own volume falls back to 0.
        assertEquals(0f, own.get(own.size() - 1), 0f);
        weila.releaseStaticInstance();
    }

    @Test
    public void weilaRawPcmHearsTheVoiceAndTheTapTheSoundWithItsMusic() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "song.mp3", 3000, MUSIC);
        Sound.microphone(VOICE);
        startLinkMic(MomoPipelineModuleRegister.LinkType.WEILALINK, "weila-pcm");
        final List<String> pcm = new ArrayList<>();
        pusher.setRecordPcmDataCallback(new pcmDataAvailableCallback() {
            @Override
            public void onPcmDateCallback(long uid, byte[] data, int sampleRate, boolean stereo) {
                // Each entry holds the uid, the sample rate and the first sample, for example
                // "1001 44100 1000" for the voice.
                pcm.add(uid + " " + sampleRate + " " + Sound.sample(data, 0));
            }
        });
        final List<Integer> tapped = tap();
        Loopers.run(100);
        assertEquals("1001 44100 1000", pcm.get(pcm.size() - 1));
        assertEquals(VOICE, (int) tapped.get(tapped.size() - 1));

        // The music level on a Weila push is 0.7 of the level set.
        pusher.setSlaveAudioLevel(0.5f);
        register.registerAudioControl().startSurroundMusic(music);
        Loopers.run(100);
        assertEquals("1001 44100 1000", pcm.get(pcm.size() - 1));
        // Raw PCM stays at the voice, 1000, while the tap hears the voice plus 2000 × 0.5 × 0.7 =
        // 700 of music, so 1700.
        assertEquals(VOICE + Math.round(MUSIC * 0.35f), (int) tapped.get(tapped.size() - 1));

        pusher.setRecordPcmDataCallback(null);
        int heard = pcm.size();
        Loopers.run(200);
        // With the callback cleared, 200 ms more add no entry.
        assertEquals(heard, pcm.size());
    }

    @Test
    public void txRawPcmHearsTheVoiceAndTheTapTheSoundWithItsMusic() throws Exception {
        String music = Sound.musicFile(dir.getRoot(), "song.mp3", 3000, MUSIC);
        Sound.microphone(VOICE);
        startLinkMic(MomoPipelineModuleRegister.LinkType.TXLINK, "tx-pcm");
        // On Tx the pusher's audio input is driven by a registered audio input that is started
        // here before PCM is read.
        IAudioInputPipeline audio = register.registerAudioInput();
        audio.setAudioCodecInput(pusher.getAudioInput());
        audio.startAudio();
        final List<Integer> pcm = new ArrayList<>();
        pusher.setRecordPcmDataCallback(new pcmDataAvailableCallback() {
            @Override
            public void onPcmDateCallback(long uid, byte[] data, int sampleRate, boolean stereo) {
                pcm.add((int) Sound.sample(data, 0));
            }
        });
        final List<Integer> tapped = tap();

        // The music level on a Tx push is 0.8 of the level set.
        pusher.setSlaveAudioLevel(0.5f);
        register.registerAudioControl().startSurroundMusic(music);
        Loopers.run(100);
        assertEquals(VOICE, (int) pcm.get(pcm.size() - 1));
        // 2000 × 0.5 × 0.8 = 800, so the tap reads 1800 while raw PCM stays at the voice.
        assertEquals(VOICE + Math.round(MUSIC * 0.4f), (int) tapped.get(tapped.size() - 1));
        // Stops the input started above; the register itself is stopped in tearDown.
        audio.stopAudio();
    }

    /**
     * Installs a frame callback on the current pusher that records the first sample of each frame
     * and returns the frames unchanged, so the push is not altered; the returned list fills as
     * frames pass.
     */
    private List<Integer> tap() {
        final List<Integer> tapped = new ArrayList<>();
        pusher.setOnFrameAvailabelCallback(new AudioInput.OnAudioFrameAvailabel() {
            @Override
            public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
                tapped.add((int) Sound.sample(frames.getFrameBytesData(), 0));
                return frames;
            }
        });
        return tapped;
    }

    @Test
    public void weilaRoutesToTheSpeakerAndPlaysTheVoiceBack() throws Exception {
        Sound.microphone(VOICE);
        startLinkMic(MomoPipelineModuleRegister.LinkType.WEILALINK, "weila-route");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // setEnableSpeakerphone returns 0 and switches the AudioManager's speakerphone on and back
        // off.
        assertEquals(0, pusher.setEnableSpeakerphone(true));
        assertTrue(audio.isSpeakerphoneOn());
        pusher.setEnableSpeakerphone(false);
        assertFalse(audio.isSpeakerphoneOn());

        Loopers.run(200);
        // Nothing is written to an AudioTrack before voiceback is turned on.
        assertTrue(played.isEmpty());
        ((WeilaPusherPipeline) pusher).setVoicebackwardsEnable(true);
        Loopers.run(200);
        assertFalse(played.isEmpty());
        // With voiceback on, the microphone's voice, 1000, is what is played locally.
        assertEquals(VOICE, Sound.sample(played.get(played.size() - 1), 0));
    }
}
