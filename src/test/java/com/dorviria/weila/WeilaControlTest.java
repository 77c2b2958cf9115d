/*
 * Drives the Weila link-mic pusher against RoomClient members in the same room or another one. It
 * checks the recorded event strings together with the byte counters of ExternalVideoModule and
 * ExternalAudioModule. Each test adds members and handlers before start(), then advances the
 * loopers so that callbacks are delivered before the log is matched. The expected strings carry a
 * handler's prefix, such as role or ev, or c plus the uid for a member's own callbacks.
 */
package com.dorviria.weila;

import com.core.glcore.video.VideoChannelListener;
import com.dorviria.Loopers;
import com.dorviria.piplineext.MRtcAnchorStatusHander;
import com.immomo.mediacore.coninf.MRtcChannelHandler;
import com.immomo.mediacore.coninf.MRtcClientRoleChangedHandler;
import com.immomo.mediacore.coninf.MRtcEventHandler;
import com.immomo.mediacore.coninf.MRtcPusherHandler;
import com.immomo.mediacore.coninf.MRtcTokenWillExpireHander;
import com.wushuangtech.api.ExternalAudioModule;
import com.wushuangtech.api.ExternalVideoModule;
import com.wushuangtech.api.RoomClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J40 role and speak permission, J41 mute, J44 double push, J47 other rooms and anchors, J48
 * channel key, J53 push level, J54 RTMP URL while live.
 */
@RunWith(RobolectricTestRunner.class)
public class WeilaControlTest extends WeilaRoomFixture {

    /**
     * As chairman, the host grants a member's speak request. After the move to role 2 the member
     * sees role 3, and the send counter must not move; back in role 1 it grows again. Each change
     * raises one onClientRoleChanged whose first argument is the role left.
     */
    @Test
    public void switchesRoleWhileLiveAndGrantsSpeakPermission() {
        RoomClient other = member(OTHER, ROOM, 2);
        pusher.addMRtcMRtcClientRoleChangedHandler(recorder(MRtcClientRoleChangedHandler.class, "role"));
        start();
        // the host is the chairman: a member applying to speak is granted
        other.applySpeakPermission(true);
        Loopers.run(100);
        has("c2002.onGrantPermissionCallback[2002, 1, 1]");

        long sent = ExternalVideoModule.getInstance().getTotalSendBytes();
        assertEquals(0, pusher.changeRole(2));
        Loopers.run(1000);
        has("c2002.onUserRoleChanged[1001, 3]");
        counts(1, "role.onClientRoleChanged[1, ");
        assertEquals("an audience sends nothing", sent, ExternalVideoModule.getInstance().getTotalSendBytes());

        assertEquals(0, pusher.changeRole(1));
        Loopers.run(1000);
        has("c2002.onUserRoleChanged[1001, 1]");
        counts(1, "role.onClientRoleChanged[2, ");
        assertTrue(ExternalVideoModule.getInstance().getTotalSendBytes() > sent);
    }

    /**
     * The local video mute stops sending for the 500 ms checked. Remote mutes freeze both receive
     * counters, and after unmuting, one 960-byte audio block raises the audio counter by exactly
     * 960.
     */
    @Test
    public void mutesLocalAndRemoteAudioAndVideo() {
        RoomClient other = member(OTHER, ROOM, 2);
        pusher.addEventHandler(recorder(MRtcEventHandler.class, "ev"));
        start();
        pusher.muteLocalVideoStream(true);
        other.muteLocalAudio(true);
        other.muteLocalVideo(true);
        Loopers.run(100);
        has("c2002.onVideoMuted[true, 1001]");
        has("ev.onUserMuteAudio[2002, true]");
        has("ev.onUserMuteVideo[2002, true]");
        long sent = ExternalVideoModule.getInstance().getTotalSendBytes();
        Loopers.run(500);
        assertEquals(sent, ExternalVideoModule.getInstance().getTotalSendBytes());
        pusher.muteLocalVideoStream(false);
        other.muteLocalAudio(false);
        other.muteLocalVideo(false);

        pusher.muteRemoteAudioStream(OTHER, true);
        pusher.muteRemoteVideoStream(OTHER, true);
        long audio = ExternalAudioModule.getInstance().getTotalRecvBytes();
        long video = ExternalVideoModule.getInstance().getTotalRecvBytes();
        other.sendAudio(new byte[960], 48000, 1);
        sendKeyFrame(other);
        Loopers.run(100);
        assertEquals(audio, ExternalAudioModule.getInstance().getTotalRecvBytes());
        assertEquals(video, ExternalVideoModule.getInstance().getTotalRecvBytes());
        pusher.muteRemoteAudioStream(OTHER, false);
        pusher.muteRemoteVideoStream(OTHER, false);
        other.sendAudio(new byte[960], 48000, 1);
        sendKeyFrame(other);
        Loopers.run(100);
        assertEquals(audio + 960, ExternalAudioModule.getInstance().getTotalRecvBytes());
        assertTrue(ExternalVideoModule.getInstance().getTotalRecvBytes() > video);
        has("info 8198 2002");
    }

    /**
     * In attached mode, the takeover within the 7000 ms run leaves remote video without views,
     * even when the member exits. Only after setStreamReplaceMode(true) does a new member's key
     * frame add a view.
     */
    @Test
    public void aDoublePushShowsRemoteViewsOnlyWhenItReplacesTheStream() {
        RoomClient other = member(OTHER, ROOM, 2);
        pusher.setVideoChannelListener(recorder(VideoChannelListener.class, "vc"));
        pusher.setAttachedMode(true);
        start();
        // publishing (8196), then 5 s later the RTMP stream is taken over (4104)
        Loopers.run(7000);
        counts(1, "info 8196 0");
        counts(1, "info 4104 0");
        sendKeyFrame(other);
        Loopers.run(100);
        has("info 8198 2002");
        counts(0, "vc.");
        other.exitRoom();
        Loopers.run(100);
        counts(0, "vc.");

        RoomClient third = member(3003, ROOM, 2);
        pusher.setStreamReplaceMode(true);
        Loopers.run(100);
        sendKeyFrame(third);
        Loopers.run(100);
        counts(1, "vc.onVideoChannelAdded[3003,");
    }

    /**
     * Member 5005 is chairman of room 77. Subscribing gives one anchor enter, and unsubscribing
     * gives its exit. Linking adds a second enter here and shows 1001 of room 42 entering at the
     * anchor; unlinking mirrors this with exits. Linking in room 78, where 5005 never joined,
     * still reports an enter, with an empty device field.
     */
    @Test
    public void followsAnotherRoomAndLinksItsAnchor() {
        member(5005, 77, 1);            // the anchor (chairman) of room 77
        pusher.addMRtcAnchorStatusHandle(recorder(MRtcAnchorStatusHander.class, "anchor"));
        start();
        pusher.subscribeOhterRoom(77, 0);
        Loopers.run(100);
        counts(1, "anchor.onAnchorEnter[77, 5005, <device");
        pusher.unSubscribeOtherRoom(77);
        Loopers.run(100);
        has("anchor.onAnchorExit[77, 5005]");

        pusher.linkOtherAnchor(77, 5005);
        Loopers.run(100);
        has("anchor.onAnchorLinkResponse[77, 5005]");
        counts(2, "anchor.onAnchorEnter[77, 5005, <device");
        counts(1, "c5005.onAnchorEnter[42, 1001, <device");
        pusher.unlinkOtherAnchor(77, 5005);
        Loopers.run(100);
        has("anchor.onAnchorUnlinkResponse[77, 5005]");
        counts(2, "anchor.onAnchorExit[77, 5005]");
        has("c5005.onAnchorExit[42, 1001]");

        pusher.linkOtherAnchor(78, 5005);
        Loopers.run(100);
        has("anchor.onAnchorEnter[78, 5005, , 1]");
    }

    /**
     * The will-expire callback carries the key current at that moment, and expiry asks for a new
     * key. Only the empty key passed to updateChannelkey raises error 8448 110.
     */
    @Test
    public void renewsTheChannelKeyAndHearsItExpire() {
        pusher.addMRtcTokenWillExpireHander(recorder(MRtcTokenWillExpireHander.class, "token"));
        pusher.addMRtcChannelHandler(recorder(MRtcChannelHandler.class, "channel"));
        pusher.setChannelkey("key-1");
        start();
        RoomClient.localChannelKeyWillExpire();
        Loopers.run(100);
        has("token.onTokenPrivilegeWillExpire[key-1]");
        pusher.updateChannelkey("key-2");
        RoomClient.localChannelKeyExpired();
        Loopers.run(100);
        has("channel.onRequestChannelKey[]");
        has("token.onTokenPrivilegeWillExpire[key-2]");
        hasNot("error 8448 110");
        pusher.updateChannelkey("");
        Loopers.run(100);
        has("error 8448 110");
    }

    /**
     * With enableWeilaVBR on, an uplink limited to half the video bitrate in kbps lowers the push
     * level to that value, and the new bitrate is written back to params. For example, a
     * videoBitrate of 800000 gives a 400 kbps uplink and a bitrate of 400000. Setting the uplink
     * to 0 then raises info 8197 0.
     */
    @Test
    public void lowersThePushLevelWhenTheUplinkIsLimited() {
        setConfig("enableWeilaVBR", true);
        pusher.addMRtcPusherHandler(recorder(MRtcPusherHandler.class, "push"));
        start();
        int bitrate = params.videoBitrate;
        RoomClient.setLocalUplinkKbps(bitrate / 2000);
        Loopers.run(500);
        has("push.onPushLevelChange[" + (bitrate / 2000 * 1000) + ", " + params.mCodecRate + "]");
        has("info 8197 1");
        assertEquals(bitrate / 2000 * 1000, params.videoBitrate);
        RoomClient.setLocalUplinkKbps(0);
        Loopers.run(500);
        has("info 8197 0");
    }

    /**
     * A URL change while live reaches onPushChangeStreamUrl and raises info 12308 0.
     */
    @Test
    public void changesTheRtmpUrlWhileLive() {
        pusher.addMRtcPusherHandler(recorder(MRtcPusherHandler.class, "push"));
        start();
        pusher.updateRtmpUrl("rtmp://localhost/live/other");
        Loopers.run(100);
        has("push.onPushChangeStreamUrl[rtmp://localhost/live/other]");
        has("info 12308 0");
    }
}
