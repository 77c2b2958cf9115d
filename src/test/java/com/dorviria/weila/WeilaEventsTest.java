/*
 * Checks how the Weila link-mic pusher behaves over time: pauses, lost links, kick-outs and
 * missing remote video that end a stay, plus the statistics, audio levels and playback volume it
 * reports. Each test sets up members and handlers before start(), then advances the loopers over
 * long spans so that timed checks fire. The log is compared against expected strings, which
 * include error and network codes.
 */
package com.dorviria.weila;

import com.core.glcore.video.VideoChannelListener;
import com.dorviria.Loopers;
import com.dorviria.Sound;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.MRtcVideoLoss;
import com.dorviria.piplineext.MRtcVideoLossUpdataHandle;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.wushuangtech.api.RoomClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J50 background pause, J51 disconnection, kick-out and lost remote video, J52 statistics and
 * audio levels, J55 playback volume (routing, effects and raw PCM: audio/LinkMicAudioTest).
 */
@RunWith(RobolectricTestRunner.class)
public class WeilaEventsTest extends WeilaRoomFixture {

    /**
     * The limit applies to each pause separately: two 20 s pauses split by a resume raise nothing,
     * while one 31 s pause ends the stay with 201, which the other member also gets as its exit
     * reason.
     */
    @Test
    public void aHostPausedForThirtySecondsLeavesWithError201() {
        member(OTHER, ROOM, 2);
        start();
        pusher.pauseRecording();
        Loopers.run(20000);
        pusher.resumeRecording();
        Loopers.run(20000);
        hasNot("network 8449 201");
        pusher.pauseRecording();
        Loopers.run(31000);
        has("network 8449 201");
        has("c2002.onMemberExit[42, 1001, 201]");
    }

    /**
     * A guest paused past 30 s goes offline with 201 itself. With setRoom24hMode(true), the other
     * member sees no exit and no network error is raised.
     */
    @Test
    public void aGuestPausedForThirtySecondsGoesOfflineUnlessTheRoomIsKept() {
        params.isHost = false;
        member(OTHER, ROOM, 2);
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        pusher.setRoom24hMode(true);
        start();
        pusher.pauseRecording();
        Loopers.run(31000);
        has("ev.onUserOffline[1001, 201]");
        counts(0, "c2002.onMemberExit");
        hasNot("network 8449 201");
    }

    /**
     * With a 5 s reconnect timeout, losing the link reports onConnectionLost at once. After 5000
     * ms it reports network 8449 10, onReconnectTimeout, a second onConnectionLost and the
     * member's exit with reason 1.
     */
    @Test
    public void aLostLinkIsReportedAndEndsTheStayAfterTheReconnectTimeout() {
        member(OTHER, ROOM, 2);
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        pusher.addMRtcConnectHandler(recorder(MRtcConnectHandler.class, "connect"));
        pusher.setReconnectTimeoutSeconds(5);
        start();
        RoomClient.setLocalLinkUp(false);
        Loopers.run(100);
        counts(1, "ev.onConnectionLost");
        Loopers.run(5000);
        has("network 8449 10");
        has("connect.onReconnectTimeout[]");
        counts(2, "ev.onConnectionLost");
        has("c2002.onMemberExit[42, 1001, 1]");
    }

    /**
     * A chairman (role 1) kicking the guest with reason 7 passes that reason to the error, offline
     * and view-removal callbacks.
     */
    @Test
    public void aKickedOutMemberHearsTheReason() {
        RoomClient chairman = member(OTHER, ROOM, 1);
        params.isHost = false;
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        pusher.setVideoChannelListener(recorder(VideoChannelListener.class, "vc"));
        start();
        assertTrue(chairman.kickUser(ME, 7));
        Loopers.run(100);
        has("error 8448 7");
        has("ev.onUserOffline[1001, 7]");
        has("vc.onVideoChannelRemove[1001, 7]");
    }

    /**
     * After one key frame, 34 s without more video raises nothing, but 36 s does: the stay ends
     * with 202, the member sees that reason, and info 8199 names 2002.
     */
    @Test
    public void noRemoteVideoForThirtyFiveSecondsLeavesTheRoom() {
        RoomClient other = member(OTHER, ROOM, 2);
        start();
        sendKeyFrame(other);
        Loopers.run(34000);
        hasNot("network 8449 202");
        Loopers.run(2000);
        has("network 8449 202");
        has("c2002.onMemberExit[42, 1001, 202]");
        has("info 8199 2002");
    }

    @Test
    public void reportsStatisticsFromWhatWasSentAndReceived() {
        final RoomClient other = member(OTHER, ROOM, 2);
        pusher.addMRtcStatsUpdataHandle(new MRtcStatsUpdataHandle() {
            @Override
            public void onRtcStats(MRtcStats s) {
                log.add("stats tx " + (s.txBytes > 0) + " rx " + s.rxBytes);
            }

            @Override
            public void onConnectionInterrupted() {
            }
        });
        pusher.addMRtcLRemoteStatsUpdataHandle(new MRtcLocalRemoteUpdataHandle() {
            @Override
            public void onLocalRtcStats(MLocalRtcStats s) {
                log.add("local " + (s.sentBitrate > 0) + " " + (s.sentFrameRate > 0));
            }

            @Override
            public void onRemoteRtcStats(MRemoteRtcStats s) {
                log.add("remote " + s.uid + " " + s.receivedBitrate + " " + s.receivedFrameRate);
            }
        });
        pusher.addMRtcAudioStatsUpdataHandler(s -> log.add("audio " + s.userId + " " + s.lossRate));
        pusher.addMRtcVideoLossHandler(new MRtcVideoLossUpdataHandle() {
            @Override
            public void onLocalRtcLoss(MRtcVideoLoss s) {
                log.add("loss " + s.userId + " " + s.lossrate);
            }

            @Override
            public void onRemoteRtcLoss(MRtcVideoLoss s) {
            }
        });
        start();
        // Cleared after start so that only what follows in the 2000 ms window is matched.
        log.clear();
        for (int i = 0; i < 4; i++) {
            sendKeyFrame(other);
            // Each 1920-byte block holds 960 mono 16-bit samples, which is 20 ms at 48000 Hz.
            other.sendAudio(Sound.pcm(1920, (short) 1000), 48000, 1);
        }
        Loopers.run(2000);
        // rxBytes is everything received: four key frames plus four 1920-byte blocks.
        has("stats tx true rx " + (4 * IDR.length + 4 * 1920));
        has("local true true");
        // The remote bitrate is bits over the 2000 ms window. For example, a 500-byte frame sent
        // four times gives 16000 bits, or 8 kbps, and four frames in two seconds give a frame rate
        // of 2.
        has("remote 2002 " + (4 * IDR.length * 8 / 2000) + " 2");
        has("audio 2002 0");
        has("loss 1001 0.0");
        assertTrue(pusher.getCurNetState() >= 0);
        Loopers.run(2000);
        assertTrue("upload kbps since the last call", pusher.getCurNetState() > 0);
    }

    /**
     * Fifty 20 ms blocks cover 1 s, two of the 500 ms intervals, and both uids are reported loud.
     * After muteLocalAudioStream, 1001 is reported only as silent while 2002 stays loud.
     */
    @Test
    public void reportsTheAudioLevelsOfTheMembers() {
        Sound.microphone((short) 16000);
        final RoomClient other = member(OTHER, ROOM, 2);
        pusher.setAudioOnlyModel((speakers, total) -> {
            StringBuilder b = new StringBuilder("levels");
            for (AudioVolumeWeight w : speakers) {
                b.append(' ').append(w.uid).append('=').append(w.volume > 0);
            }
            log.add(b.toString());
        }, 500, 3);
        pusher.addMRtcAudioHandlerEx((speakers, total) -> {
            for (AudioVolumeWeight w : speakers) {
                log.add("all " + w.uid + "=" + (w.volume > 0));
            }
        });
        start();
        for (int i = 0; i < 50; i++) {
            other.sendAudio(Sound.pcm(1920, (short) 16000), 48000, 1);
            Loopers.run(20);
        }
        has("all 1001=true");
        has("all 2002=true");
        has("levels 1001=true 2002=true");
        pusher.muteLocalAudioStream(true);
        log.clear();
        for (int i = 0; i < 50; i++) {
            other.sendAudio(Sound.pcm(1920, (short) 16000), 48000, 1);
            Loopers.run(20);
        }
        has("all 1001=false");
        has("all 2002=true");
        hasNot("all 1001=true");
    }

    /**
     * The other member's tone of amplitude 8000 must reach above 4000 in the recorded frames.
     * After adjustPlaybackSignalVolume(0) and a 1000 ms wait, 25 more blocks must leave every
     * sample at 0.
     */
    @Test
    public void playsTheOthersAtThePlaybackVolumeSet() {
        final RoomClient other = member(OTHER, ROOM, 2);
        final int[] loudest = new int[1];
        register.setAudioRecordListener(frames -> {
            byte[] d = frames.getFrameBytesData();
            // d.length / 2 because each sample is two bytes; loudest keeps the largest absolute
            // value seen.
            for (int i = 0; i < d.length / 2; i++) {
                loudest[0] = Math.max(loudest[0], Math.abs(Sound.sample(d, i)));
            }
            return frames;
        });
        start();
        for (int i = 0; i < 25; i++) {
            other.sendAudio(Sound.pcm(1920, (short) 8000), 48000, 1);
            Loopers.run(20);
        }
        assertTrue("the other member is heard: " + loudest[0], loudest[0] > 4000);
        pusher.adjustPlaybackSignalVolume(0);
        Loopers.run(1000);
        other.sendAudio(Sound.pcm(1920, (short) 8000), 48000, 1);   // plays out what was left of the louder part
        Loopers.run(100);
        // Reset so that only the blocks sent after the drain are measured.
        loudest[0] = 0;
        for (int i = 0; i < 25; i++) {
            other.sendAudio(Sound.pcm(1920, (short) 8000), 48000, 1);
            Loopers.run(20);
        }
        assertEquals(0, loudest[0]);
    }
}
