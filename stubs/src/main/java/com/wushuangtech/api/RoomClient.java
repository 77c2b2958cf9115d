package com.wushuangtech.api;

import android.os.SystemClock;

import java.util.Collections;

/**
 * Part of the stand-in for the room SDK, with no counterpart in the SDK: a second client of the
 * stand-in's in-process rooms. The SDK has one {@link EnterConfApi} per process, so a test that
 * needs another member creates a RoomClient, which takes part in a room the way a remote member
 * would. What it does reaches the EnterConfApi member through the SDK's callbacks:
 * <ul>
 * <li>{@link #enterRoom} / {@link #exitRoom}: onMemberEnter / onMemberExit (and the member's
 * mute, dual-stream and SEI state on entering);</li>
 * <li>{@link #sendVideoFrame} (H.264, Annex-B or bare NAL units): to a member that opened the
 * client's device (openDeviceVideo(uid, uid as text)) through receiveVideoData, a key frame's
 * SPS / PPS first as FRAMETYPE_SPS_PPS, or with a decoder plugin onFirstRemoteVideoDecoded;
 * {@link #sendDualVideoFrame} likewise after openDualVideo; an SEI given to
 * {@link #insertH264SeiContent} goes with the next frame (receiveH264Sei);</li>
 * <li>{@link #sendAudio} (16-bit PCM): counted, level-reported, firstAudioFrameDecoded and played
 * into the playback tap of the receiver;</li>
 * <li>{@link #setSei}: onSetSei; {@link #sendLyric}: onReceiveLyric; the customized messages:
 * onRecvCustomizedAudioMsg / onRecvCustomizedVideoMsg / onRecvCustomizedMsg;</li>
 * <li>{@link #muteLocalAudio} / {@link #muteLocalVideo}: onAudioMuted / onVideoMuted;
 * {@link #enableDualVideoStream}: onVideoaDualStreamEnabled; {@link #changeUserRole}:
 * onUserRoleChanged (role 1: onConfChairmanChanged); {@link #applySpeakPermission}: the chairman's
 * onApplySpeakPermission; as chairman, {@link #grantSpeakPermission} and {@link #kickUser}
 * (onKickedOut for the kicked member, onMemberExit for the others).</li>
 * </ul>
 * What reaches the client itself goes to the callbacks given to {@link #setCallback} and
 * {@link #setVideoCallback} (a java.lang.reflect.Proxy of the interface is enough to record them):
 * its onEnterRoom / onExitRoom, the others' events, onFirstRemoteVideoDecoded for each device's
 * first frame and, with a video callback, receiveVideoData / receiveH264Sei for every main-stream
 * frame of the others. It gets no periodic statistics.
 * <p>
 * The static methods stand for the network and server of the EnterConfApi member: link loss
 * ({@link #setLocalLinkUp}), an uplink limit ({@link #setLocalUplinkKbps}) and channel key expiry
 * ({@link #localChannelKeyWillExpire}, {@link #localChannelKeyExpired}).
 * <p>
 * Everything is delivered on the main looper: under Robolectric, drive it with
 * {@code ShadowLooper.idleMainLooper()} (and {@code idleFor} for the periodic reports).
 */
public class RoomClient {
    private final ClientMember mMember = new ClientMember();
    private EnterConfApiCallback mCallback;
    private ExternalVideoModuleCallback mVideoCallback;
    private byte[] mPendingSei;

    private final class ClientMember extends RoomMember {
        @Override
        EnterConfApiCallback callback() {
            return mCallback;
        }

        @Override
        ExternalVideoModuleCallback videoCallback() {
            return mVideoCallback;
        }

        /** Every main stream of the others. */
        @Override
        boolean wantsVideo(RoomMember from, boolean dual) {
            return !dual;
        }

        @Override
        void receiveVideo(RoomMember from, VideoFrame frame) {
            String devId = from.deviceId(frame.dual);
            Rooms.sawVideo(this, devId, frame.width, frame.height);
            ExternalVideoModuleCallback cb;
            synchronized (Rooms.LOCK) {
                cb = mVideoCallback;
            }
            Rooms.deliverFrame(cb, from.uid, devId, frame);
        }

        @Override
        boolean wantsAudio(RoomMember from) {
            return true;
        }

        @Override
        void receiveAudio(RoomMember from, byte[] pcm, int sampleRate, int channels) {
            Rooms.heardAudio(this, from.uid);
        }
    }

    public RoomClient(long userId) {
        mMember.uid = userId;
    }

    public void setCallback(EnterConfApiCallback cb) {
        synchronized (Rooms.LOCK) {
            mCallback = cb;
        }
    }

    public void setVideoCallback(ExternalVideoModuleCallback cb) {
        synchronized (Rooms.LOCK) {
            mVideoCallback = cb;
        }
    }

    /** Same refusals as {@link EnterConfApi#enterRoom}; an accepted enter raises onEnterRoom(0, role). */
    public boolean enterRoom(long sessionId, int userRole) {
        synchronized (Rooms.LOCK) {
            if (!Rooms.canEnter(mMember, mMember.uid, sessionId, userRole)) {
                return false;
            }
            mPendingSei = null;
            Rooms.enter(mMember, mMember.uid, sessionId, userRole);
            return true;
        }
    }

    public void exitRoom() {
        exitRoom(0);
    }

    /** onExitRoom for the client, onMemberExit(room, uid, reason) for the others. */
    public void exitRoom(int reason) {
        synchronized (Rooms.LOCK) {
            if (mMember.sessionId == 0) {
                return;
            }
            Rooms.remove(mMember, reason);
            Rooms.raise(mMember, cb -> cb.onExitRoom());
        }
    }

    private boolean sends() {
        return mMember.sessionId != 0 && mMember.role != 3;
    }

    /** Sent in a room, not as audience, video not muted; returns whether it was sent. */
    public boolean sendVideoFrame(byte[] h264, ExternalVideoModuleCallback.VideoFrameType type, int width, int height) {
        synchronized (Rooms.LOCK) {
            if (h264 == null || type == null || !sends() || mMember.videoMuted) {
                return false;
            }
            VideoFrame frame = new VideoFrame(Collections.singletonList(h264), type, width, height,
                    SystemClock.uptimeMillis(), false);
            frame.sei = mPendingSei;
            mPendingSei = null;
            Rooms.sendVideo(mMember, frame);
            return true;
        }
    }

    /** As {@link #sendVideoFrame}, on the dual stream (needs {@link #enableDualVideoStream}). */
    public boolean sendDualVideoFrame(byte[] h264, ExternalVideoModuleCallback.VideoFrameType type, int width, int height) {
        synchronized (Rooms.LOCK) {
            if (h264 == null || type == null || !sends() || mMember.videoMuted || !mMember.dualEnabled) {
                return false;
            }
            Rooms.sendVideo(mMember, new VideoFrame(Collections.singletonList(h264), type, width, height,
                    SystemClock.uptimeMillis(), true));
            return true;
        }
    }

    /** 16-bit PCM; sent in a room, not as audience, audio not muted; returns whether it was sent. */
    public boolean sendAudio(byte[] pcm, int sampleRate, int channels) {
        synchronized (Rooms.LOCK) {
            if (pcm == null || pcm.length < 2 || sampleRate <= 0 || !sends() || mMember.audioMuted) {
                return false;
            }
            Rooms.sendAudio(mMember, pcm.clone(), sampleRate, channels == 2 ? 2 : 1);
            return true;
        }
    }

    public void insertH264SeiContent(byte[] sei) {
        synchronized (Rooms.LOCK) {
            mPendingSei = sei == null ? null : sei.clone();
        }
    }

    /** As {@link EnterConfApi#setSei}. */
    public void setSei(String mergeSei, String sei) {
        final String value = mergeSei != null ? mergeSei : sei;
        if (value == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            mMember.sei = value;
            final long uid = mMember.uid;
            Rooms.toOthers(mMember, cb -> cb.onSetSei(uid, value));
        }
    }

    /** The others get onReceiveLyric(uid, lyric). */
    public void sendLyric(final String lyric) {
        if (lyric == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            final long uid = mMember.uid;
            Rooms.toOthers(mMember, cb -> cb.onReceiveLyric(uid, lyric));
        }
    }

    public void sendCustomizedAudioMsg(final String msg) {
        if (msg == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            Rooms.toOthers(mMember, cb -> cb.onRecvCustomizedAudioMsg(msg));
        }
    }

    public void sendCustomizedVideoMsg(final String msg) {
        if (msg == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            Rooms.toOthers(mMember, cb -> cb.onRecvCustomizedVideoMsg(msg));
        }
    }

    /** Member {@code userId} (0: every other member) gets onRecvCustomizedMsg(this uid, msg). */
    public void sendCustomizedMsg(long userId, final String msg) {
        if (msg == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            final long uid = mMember.uid;
            for (RoomMember o : Rooms.others(mMember)) {
                if (userId == 0 || o.uid == userId) {
                    Rooms.raise(o, cb -> cb.onRecvCustomizedMsg(uid, msg));
                }
            }
        }
    }

    public void muteLocalAudio(final boolean mute) {
        synchronized (Rooms.LOCK) {
            if (mMember.audioMuted == mute) {
                return;
            }
            mMember.audioMuted = mute;
            final long uid = mMember.uid;
            Rooms.toOthers(mMember, cb -> cb.onAudioMuted(mute, uid));
        }
    }

    public void muteLocalVideo(final boolean mute) {
        synchronized (Rooms.LOCK) {
            if (mMember.videoMuted == mute) {
                return;
            }
            mMember.videoMuted = mute;
            final long uid = mMember.uid;
            Rooms.toOthers(mMember, cb -> cb.onVideoMuted(mute, uid));
        }
    }

    public void enableDualVideoStream(final boolean enable) {
        synchronized (Rooms.LOCK) {
            if (mMember.dualEnabled == enable) {
                return;
            }
            mMember.dualEnabled = enable;
            final long uid = mMember.uid;
            Rooms.toOthers(mMember, cb -> cb.onVideoaDualStreamEnabled(enable, uid));
        }
    }

    /** As {@link EnterConfApi#changeUserRole}. */
    public void changeUserRole(int role) {
        if (role < 1 || role > 3) {
            return;
        }
        synchronized (Rooms.LOCK) {
            if (mMember.sessionId != 0) {
                Rooms.changeRole(mMember, role);
            }
        }
    }

    public void applySpeakPermission(boolean apply) {
        synchronized (Rooms.LOCK) {
            Rooms.applySpeak(mMember, apply);
        }
    }

    public void grantSpeakPermission(long uid) {
        synchronized (Rooms.LOCK) {
            Rooms.grantSpeak(mMember, uid);
        }
    }

    /** Only the chairman kicks; returns whether {@code uid} was in its room and was removed. */
    public boolean kickUser(long uid, int reason) {
        synchronized (Rooms.LOCK) {
            return Rooms.kick(mMember, uid, reason);
        }
    }

    /** See {@link EnterConfApi#setLinkUp}: false cuts the EnterConfApi member's link, true restores it. */
    public static void setLocalLinkUp(boolean up) {
        EnterConfApi.getInstance().setLinkUp(up);
    }

    /** See {@link EnterConfApi#setUplinkKbps}: 0 lifts the limit. */
    public static void setLocalUplinkKbps(int kbps) {
        EnterConfApi.getInstance().setUplinkKbps(kbps);
    }

    /** The EnterConfApi member gets onTokenPrivilegeWillExpire(its channel key). */
    public static void localChannelKeyWillExpire() {
        EnterConfApi.getInstance().keyExpiry(false);
    }

    /** The EnterConfApi member gets onRequestChannelKey(). */
    public static void localChannelKeyExpired() {
        EnterConfApi.getInstance().keyExpiry(true);
    }
}
