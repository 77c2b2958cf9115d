package com.dorviria.agora;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorviria.Loopers;
import com.dorviria.Recorder;
import com.dorviria.Sound;
import com.dorviria.piplineext.MRtcStats;
import com.dorviria.piplineext.MRtcStatsUpdataHandle;
import com.dorviria.piplineext.codec.RtcEventHandlerAdapter;
import com.immomo.baseutil.MediaConfigsForIJK;
import com.immomo.mediacore.audio.AudioVolumeWeight;
import com.immomo.mediacore.coninf.MRtcAudioHandler;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcConnectHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcQualityHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.agora.rtc.internal.RtcEngineImpl;

import static com.dorviria.pub.MomoPipelineModuleRegister.LinkType.AGORALINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Agora link-mic jobs J47..J59 between members of the in-process channels. */
@RunWith(RobolectricTestRunner.class)
public class AgoraControlTest extends AgoraRoomFixture {
    private static void channel(Member m) {
        m.pusher.addMRtcChannelHandler(Recorder.of(MRtcChannelHandler.class, "c", m.log));
    }

    /** J47: the PK relay carries a member into another anchor's room, asked before or after joining. */
    @Test
    public void relayIntoAnotherAnchorsRoom() {
        Member anchor = member(3003, AGORALINK);
        anchor.params.mChannel = "88";
        anchor.start();
        Member pk = member(1001, AGORALINK);
        pk.pusher.subscribeOhterRoom(88, 3003);
        pk.start();
        anchor.has("h.onJoinChannelSuccess[, 1001, 530]");
        pk.pusher.unSubscribeOtherRoom(88);
        Loopers.run(500);
        anchor.has("h.onUserOffline[1001, 0]");
        anchor.has("info 8199 1001");
        anchor.log.clear();
        pk.pusher.subscribeOhterRoom(88, 3003);
        Loopers.run(500);
        anchor.has("h.onJoinChannelSuccess[, 1001, 1530]");
    }

    /** J48: a key from the app's server joins and is renewed when it is about to run out; a wrong key does not join. */
    @Test
    public void channelKeyIsRenewedBeforeItRunsOut() {
        Member me = member(1001, AGORALINK);
        channel(me);
        me.pusher.addMRtcTokenWillExpireHander(Recorder.of(MRtcTokenWillExpireHander.class, "t", me.log));
        String key = RtcEngineImpl.buildToken(VENDOR_KEY, CHANNEL, 1001, 60);
        me.pusher.setChannelkey(key);
        me.start();
        me.has("info 4096 0");
        Member other = joined(2002, AGORALINK);
        Loopers.run(30000);
        me.has("t.onTokenPrivilegeWillExpire[" + key + "]");
        me.has("c.onRequestChannelKey[]");
        me.pusher.updateChannelkey(RtcEngineImpl.buildToken(VENDOR_KEY, CHANNEL, 1001, 600));
        Loopers.run(30000);
        other.lacks("info 8199 1001");
        Member wrong = member(3003, AGORALINK);
        wrong.pusher.setChannelkey(key);
        wrong.start();
        wrong.lacks("info 4096 0");
    }

    /** J48: only members with the same secret and mode read each other's messages. */
    @Test
    public void secretKeepsMessagesFromOthers() {
        Member me = member(1001, AGORALINK);
        Member peer = member(2002, AGORALINK);
        for (Member m : new Member[]{me, peer}) {
            m.pusher.setEncryptionSecret("s3cret");
            m.pusher.setEncryptionMode("aes-128-xts");
            m.start();
        }
        Member outsider = joined(3003, AGORALINK);
        channel(peer);
        channel(outsider);
        me.pusher.sendConferenceDate("hi");
        Loopers.run(100);
        peer.has("c.onStreamMessage[1001, 1, [104, 105]]");
        outsider.has("c.onStreamMessageError[1001, 1, 120, 1, 0]");
    }

    /** J49: a data-stream message reaches the other member, not the sender. */
    @Test
    public void conferenceDataReachesTheOtherMember() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        channel(me);
        channel(other);
        me.pusher.sendConferenceDate("hi");
        Loopers.run(100);
        other.has("c.onStreamMessage[1001, 1, [104, 105]]");
        me.lacks("c.onStreamMessage[1001, 1, [104, 105]]");
    }

    /** J50: a pause mutes the member; after 30 s a host stops with 4353/201, a guest is reported offline; resuming in time spares it. */
    @Test
    public void pauseLongerThan30sEndsThePush() {
        Member host = joined(1001, AGORALINK);
        Member guest = member(2002, AGORALINK);
        guest.params.isHost = false;
        guest.start();
        host.pusher.pauseRecording();
        guest.pusher.pauseRecording();
        Loopers.run(10000);
        guest.has("h.onUserMuteAudio[1001, true]");
        host.pusher.resumeRecording();
        Loopers.run(21000);
        host.lacks("error 4353 201");
        guest.has("h.onUserOffline[2002, 201]");
        host.pusher.pauseRecording();
        Loopers.run(30100);
        host.has("error 4353 201");
    }

    /** J50: a second pause before the resume is spared too; the resume cancels both. */
    @Test
    public void aResumeCancelsEveryPause() {
        Member host = joined(1001, AGORALINK);
        host.pusher.pauseRecording();
        Loopers.run(1000);
        host.pusher.pauseRecording();
        host.pusher.resumeRecording();
        Loopers.run(31000);
        host.lacks("error 4353 201");
    }

    /** J51: a network down for 10 s is interrupted, then lost (4353/10); with a retry window a return in time spares it. */
    @Test
    public void lostConnectionEndsThePush() throws Exception {
        Member me = joined(1001, AGORALINK);
        me.pusher.addMRtcStatsUpdataHandle(Recorder.of(MRtcStatsUpdataHandle.class, "s", me.log));
        MediaConfigsForIJK.getInstance().updateConfigs(new JSONObject().put("agoraConnectTimes", 2));
        Member patient = joined(2002, AGORALINK);
        MediaConfigsForIJK.getInstance().updateConfigs(new JSONObject().put("agoraConnectTimes", 1));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Loopers.run(13000);
        me.has("s.onConnectionInterrupted[]");
        me.has("h.onConnectionLost[]");
        me.has("error 4353 10");
        shadowOf(cm).setActiveNetworkInfo(up);
        Loopers.run(12000);
        patient.lacks("error 4353 10");
    }

    /** J52: each stats tick (4098) counts the bytes sent since the last one; quality and volume reach their handlers. */
    @Test
    public void statsCountWhatWasSent() {
        Sound.microphone((short) 8000);
        Member me = joined(1001, AGORALINK);
        final Member other = joined(2002, AGORALINK);
        other.pusher.addMRtcQualityHandler(Recorder.of(MRtcQualityHandler.class, "q", other.log));
        other.pusher.setAudioOnlyModel(new MRtcAudioHandler() {
            @Override
            public void onAudioVolumeIndication(AudioVolumeWeight[] speakers, int totalVolume) {
                for (AudioVolumeWeight w : speakers) {
                    other.log.add("v " + w.uid + (w.volume > 0 ? " heard" : " silent"));
                }
            }
        }, 200, 3);
        for (final Member m : new Member[]{me, other}) {
            m.pusher.addMRtcStatsUpdataHandle(new MRtcStatsUpdataHandle() {
                @Override
                public void onRtcStats(MRtcStats stats) {
                    m.log.add("tx " + stats.txBytes);
                    m.log.add("rx " + stats.rxBytes);
                }

                @Override
                public void onConnectionInterrupted() {
                }
            });
        }
        Loopers.run(2000);
        other.has("v 1001 heard");
        other.has("v 2002 heard");
        other.has("q.onNetworkQuality[1001, 1, 1]");
        me.pusher.muteLocalAudioStreamEx(true);
        me.pusher.muteLocalVideoStream(true);
        Loopers.run(2000);
        me.log.clear();
        other.log.clear();
        me.pusher.sendConferenceDate("hello");
        Loopers.run(2000);
        me.has("info 4098 0");
        me.has("tx 5");
        other.has("rx 5");
    }

    /** J52: while the other member is silent the engine names no speaker; the own volume still comes. */
    @Test
    public void volumesGoOnWhileNobodyElseSpeaks() {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        final List<String> heard = new ArrayList<>();
        me.pusher.setAudioOnlyModel(new MRtcAudioHandler() {
            @Override
            public void onAudioVolumeIndication(AudioVolumeWeight[] speakers, int totalVolume) {
                heard.add(speakers[0].uid + "");
            }
        }, 200, 3);
        other.pusher.muteLocalAudioStreamEx(true);
        Loopers.run(2000);
        heard.clear();
        Loopers.run(1000);
        assertTrue(heard.toString(), heard.contains("1001"));
    }

    /** J53: a new push bitrate is a level change, 8197 (1 = down, 0 = up) and onPushLevelChange; an unchanged one is not. */
    @Test
    public void pushLevelFollowsTheBitrate() {
        Member me = joined(1001, AGORALINK);
        me.pusher.addMRtcPusherHandler(Recorder.of(MRtcPusherHandler.class, "p", me.log));
        Loopers.run(2000);
        assertFalse(me.log.toString(), me.log.toString().contains("8197"));
        me.params.videoBitrate = 600000;
        me.pusher.changeVideoEncodeSize();
        Loopers.run(2000);
        me.has("p.onPushLevelChange[600000, 15]");
        me.has("info 8197 1");
        assertFalse(me.pushers.contains(null));
        me.params.videoBitrate = 900000;
        me.pusher.changeVideoEncodeSize();
        Loopers.run(2000);
        me.has("p.onPushLevelChange[900000, 15]");
        me.has("info 8197 0");
    }

    /** J58: a member put out by another joining with its uid hears onKickOut on its adapter, and onReconnectTimeout. */
    @Test
    public void adapterHearsTheKickOut() {
        final Member me = joined(1001, AGORALINK);
        me.pusher.addMRtcConnectHandler(Recorder.of(MRtcConnectHandler.class, "k", me.log));
        me.pusher.setRtcHandlerAdapter(new RtcEventHandlerAdapter() {
            @Override
            public void onKickOut(String roomName, long userId) {
                me.log.add("a.onKickOut " + roomName + " " + userId);
            }
        });
        joined(1001, AGORALINK);
        me.has("a.onKickOut room-7 1001");
        me.has("k.onReconnectTimeout[]");
    }

    /** J59: the business type the app sets is in the push's start record. */
    @Test
    public void theBusinessTypeIsInTheStartRecord() {
        Member me = member(1001, AGORALINK);
        final List<String> logs = new ArrayList<>();
        me.pusher.setLogStringInterface(logs::add);
        me.pusher.setBusinessType(119);
        me.start();
        String start = null;
        for (String log : logs) {
            start = log.startsWith("v3.pushStart") ? log : start;
        }
        assertTrue(logs.toString(), start != null && start.contains("\"businessType\":119"));
    }

    /** J59: the app works the joined engine itself, and reads the push's watch values. */
    @Test
    public void appWorksTheEngineItself() throws Exception {
        Member me = joined(1001, AGORALINK);
        Member other = joined(2002, AGORALINK);
        me.pusher.getAgoraEngine().muteLocalVideoStream(true);
        Loopers.run(2000);
        other.has("h.onUserMuteVideo[1001, true]");
        JSONObject watch = new JSONObject(me.pusher.getOptByString("v3.imWatch"));
        assertEquals("START", watch.getString("state"));
        assertEquals("rtmp://localhost/live/1001", watch.getString("pushUrl"));
        assertTrue(watch.toString(), watch.getLong("sendsize") > 0);
    }
}
