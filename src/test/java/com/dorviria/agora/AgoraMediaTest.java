package com.dorviria.agora;

import android.content.Context;
import android.media.AudioManager;

import com.core.glcore.video.VideoChannelListener;
import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.Sound;
import com.dorviria.piplineext.MLocalRtcStats;
import com.dorviria.piplineext.MRemoteRtcStats;
import com.dorviria.piplineext.MRtcLocalRemoteUpdataHandle;
import com.dorviria.piplineext.VideoTextureListener;
import com.dorviria.pub.momoInterface.input.IAudioInputPipeline;
import com.dorviria.pub.momoInterface.pusher.ILinkMicPusherPipeline;
import com.immomo.mediacore.coninf.MRtcPusherHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dorviria.pub.MomoPipelineModuleRegister.LinkType.AGORALINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * J42 remote video, J43 audio only, J44 double push, J45 server mix and CDN layout through SEI,
 * J46 received SEI, J54 CDN URL change, J55 audio routing and J56 raw PCM, on Agora link-mic
 * pushers.
 */
@RunWith(RobolectricTestRunner.class)
public class AgoraMediaTest extends AgoraRoomFixture {
    private static final String LAYOUT = "{\"mid\":\"1001\",\"conf\":[{\"id\":\"1001\",\"w\":0.5},{\"id\":\"2002\",\"x\":0.5,\"w\":0.5}]}";

    private static void views(Member m) {
        m.pusher.setVideoChannelListener(Recorder.of(VideoChannelListener.class, "vc", m.log));
    }

    /** J42: a remote member's video comes as the SDK's view, or as a surface texture; both go when it leaves. */
    @Test
    public void remoteVideoComesAsAViewOrASurfaceTexture() {
        final Member viewer = member(1001, AGORALINK);
        views(viewer);
        viewer.pusher.startRecord();
        final Member textures = member(2002, AGORALINK);
        textures.pusher.setVideoTexturelistener(new VideoTextureListener() {
            @Override
            public void onVideoChannelAdded(long uid, SurfaceTextureReadyListener l, int w, int h) {
                textures.log.add("texture.added " + uid);
            }

            @Override
            public void onVideoChannelRemove(long uid, int reason) {
                textures.log.add("texture.removed " + uid + " " + reason);
            }
        });
        textures.pusher.startRecord();
        Member other = joined(3003, AGORALINK);
        Loopers.run(500);
        viewer.has("info 8198 3003");
        assertEquals(1, viewer.count("vc.onVideoChannelAdded[3003, android.view.SurfaceView"));
        textures.has("texture.added 3003");
        other.pusher.stopRecord();
        Loopers.run(500);
        viewer.has("vc.onVideoChannelRemove[3003, 0]");
        textures.has("texture.removed 3003 0");
    }

    /** J42: the dual stream: a member gets the low stream of another that sends both, when it asks. */
    @Test
    public void getsTheLowStreamOfAMemberThatSendsTwo() {
        final Member me = member(1001, AGORALINK);
        me.pusher.addMRtcLRemoteStatsUpdataHandle(new MRtcLocalRemoteUpdataHandle() {
            @Override
            public void onLocalRtcStats(MLocalRtcStats stats) {
            }

            @Override
            public void onRemoteRtcStats(MRemoteRtcStats s) {
                me.log.add("stream " + s.uid + " " + s.rxStreamType + " " + s.width + "x" + s.height);
            }
        });
        me.pusher.startRecord();
        Member other = member(2002, AGORALINK);
        other.pusher.enableExternStream(true);
        other.pusher.startRecord();
        Loopers.run(2500);
        me.has("stream 2002 0 352x640");
        me.pusher.requestExpectStream(2002, 1);
        Loopers.run(2000);
        me.has("stream 2002 1 176x320");
    }

    /** J43: audio only in a room of mode 1: publishing (4103) on joining; each member at once as a channel without a view. */
    @Test
    public void anAudioOnlyMemberPublishesOnJoiningAndHearsEachMemberAtOnce() {
        Member me = member(1001, AGORALINK);
        me.pusher.setAudioOnly(true);
        me.pusher.setRoomMode(1);
        views(me);
        me.pusher.startRecord();
        Member other = member(2002, AGORALINK);
        other.pusher.setAudioOnly(true);
        other.start();
        me.has("info 4103 0");
        assertEquals(0, other.count("info 4103"));
        me.has("info 8198 2002");
        me.has("vc.onVideoChannelAdded[2002, null, 176, 176]");
        Loopers.run(2000);
        assertEquals(0, other.count("h.onFirstRemoteVideoDecoded"));
        other.pusher.stopRecord();
        Loopers.run(500);
        me.has("vc.onVideoChannelRemove[2002, 0]");
    }

    /** J44: a double push takes each remote member's video as a texture pipeline of its own, not as a view. */
    @Test
    public void aDoublePushTakesEachRemoteVideoAsATexturePipeline() {
        Member me = member(1001, AGORALINK);
        views(me);
        me.pusher.setVideoChannelListenerExt(Recorder.of(ILinkMicPusherPipeline.OnVideoTextureListener.class, "ex", me.log));
        me.pusher.setAttachedMode(true);
        me.pusher.startRecord();
        Member other = joined(2002, AGORALINK);
        Loopers.run(500);
        assertEquals(1, me.count("ex.onVideoChannelAdded[2002, com.dorviria.pub.implement.input.TexturePipeline"));
        other.pusher.stopRecord();
        Loopers.run(500);
        me.has("ex.onVideoChannelRemove[2002, 0]");
        assertEquals(0, me.count("vc."));
    }

    /** J45: the host's SEI lays out the server mix of its CDN stream; the app sees the layout, then "RTMP published". */
    @Test
    public void theHostsSeiLaysOutTheServerMixOfItsCdnStream() {
        final Member host = member(1001, AGORALINK);
        host.pusher.addMRtcRealLayloutHandler((layout, sei, provider, mid) ->
                host.log.add("layout " + new String(layout) + " " + new String(sei) + " " + provider + " " + mid));
        host.pusher.setSei(LAYOUT);
        host.pusher.startRecord();
        Loopers.run(8000);
        String layout = "layout { \"canvas\":{ \"w\":352,\"h\":640,\"conf\":[{\"id\":1001,\"x\":0,\"y\":0,\"width\":176,\"height\":640},"
                + "{\"id\":2002,\"x\":176,\"y\":0,\"width\":176,\"height\":640}]}} " + LAYOUT.replace("}]}", "}],\"ts\":0}") + " 1 1001";
        assertTrue(host.log.toString(), host.count(layout) > 0 && host.count(layout) == host.count("layout "));
        host.has("info 4104 0");
        int laidOut = host.count("layout ");
        host.pusher.setSei("{\"conf\":[]}");
        Loopers.run(100);
        assertEquals("a SEI without \"mid\" lays nothing out", laidOut, host.count("layout "));
    }

    /** J45: a layout with an entry without an id is passed over, in each way it is set; a good one lays out again. */
    @Test
    public void aLayoutEntryWithoutAnIdIsPassedOver() {
        final Member host = member(1001, AGORALINK);
        host.params.mergeCanvaWidth = 352;
        host.params.mergeCanvaHeight = 640;
        host.pusher.addMRtcRealLayloutHandler((layout, sei, provider, mid) -> host.log.add("layout"));
        host.start();
        String noId = "{\"mid\":\"1001\",\"conf\":[{\"w\":0.5}]}";
        host.pusher.setSei(noId);
        host.pusher.setSei(noId, noId);
        host.pusher.setSei(noId);
        host.pusher.clearSei();
        Loopers.run(100);
        int laidOut = host.count("layout");
        host.pusher.setSei(LAYOUT);
        Loopers.run(100);
        assertEquals(laidOut + 1, host.count("layout"));
    }

    /** J46: the other member receives the host's SEI, stamped, about once a second. */
    @Test
    public void theOtherMemberReceivesTheHostsSei() {
        Member host = member(1001, AGORALINK);
        host.pusher.setSei("{\"mid\":\"1001\"}");
        host.pusher.startRecord();
        final Member other = member(2002, AGORALINK);
        other.pusher.addMRtcReceiveSeiHandler((sei, uid, id) -> other.log.add("sei " + new String(sei)));
        other.pusher.startRecord();
        Loopers.run(3000);
        int heard = other.count("sei {\"mid\":\"1001\",\"ts\":0}");
        assertTrue(other.log.toString(), heard >= 2 && heard <= 3);
    }

    /** J54: the host moves its CDN stream to a new URL while live, and on again from there. */
    @Test
    public void theHostMovesItsCdnStreamToANewUrl() {
        Member host = member(1001, AGORALINK);
        host.pusher.addMRtcPusherHandler(Recorder.of(MRtcPusherHandler.class, "ph", host.log));
        host.pusher.setSei(LAYOUT);
        host.start();
        host.pusher.updateRtmpUrl("rtmp://localhost/live/moved");
        Loopers.run(500);
        host.has("ph.onPushChangeStreamUrl[rtmp://localhost/live/moved]");
        host.has("info 12308 0");
        assertFalse("every event names the pusher", host.pushers.contains(null));
        host.pusher.updateRtmpUrl("rtmp://localhost/live/again");
        Loopers.run(500);
        assertEquals(2, host.count("info 12308 0"));
    }

    /** J55: the call goes to the speaker unless the app routes it to the earpiece; the speakerphone switches while live. */
    @Test
    public void routesTheCallToTheSpeakerOrTheEarpiece() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        Member me = member(1001, AGORALINK);
        me.pusher.setDefaultAudioRoutetoSpeakerphone(false);
        me.start();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, me.pusher.setEnableSpeakerphone(true));
        assertTrue(audio.isSpeakerphoneOn());
        me.pusher.setEnableSpeakerphone(false);
        assertFalse(audio.isSpeakerphoneOn());
        joined(2002, AGORALINK);
        assertTrue(audio.isSpeakerphoneOn());
    }

    /** J56: the raw voice (own uid, 44100, mono) and the tap of the pushed sound; clearing the raw callback stops only it. */
    @Test
    public void rawPcmAndTheTapHearTheVoice() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        Member me = member(1001, AGORALINK);
        final List<String> pcm = new ArrayList<>();
        me.pusher.setRecordPcmDataCallback((uid, data, rate, stereo) -> pcm.add(uid + " " + rate + " " + stereo + " " + Sound.sample(data, 0)));
        me.pusher.startRecord();
        IAudioInputPipeline sound = me.register.registerAudioInput();
        sound.setAudioCodecInput(me.pusher.getAudioInput());
        sound.startAudio();
        final List<Short> tapped = new ArrayList<>();
        me.pusher.setOnFrameAvailabelCallback(frame -> {
            tapped.add(Sound.sample(frame.getFrameBytesData(), 0));
            return frame;
        });
        Loopers.run(500);
        assertEquals("1001 44100 false 1000", pcm.get(pcm.size() - 1));
        assertEquals(1000, (int) tapped.get(tapped.size() - 1));
        me.pusher.setRecordPcmDataCallback(null);
        int heard = pcm.size();
        int taps = tapped.size();
        Loopers.run(200);
        assertEquals(heard, pcm.size());
        assertTrue(tapped.size() > taps);
    }
}
