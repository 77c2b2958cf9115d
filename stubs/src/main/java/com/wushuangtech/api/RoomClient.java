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
 * mute and dual-stream state on entering);</li>
 * <li>{@link #sendVideoFrame} (H.264, Annex-B or bare NAL units): to a member that opened the
 * client's device (openDeviceVideo(uid, uid as text)) through receiveVideoData, a key frame's
 * SPS / PPS first as FRAMETYPE_SPS_PPS, or with a decoder plugin onFirstRemoteVideoDecoded;
 * {@link #sendDualVideoFrame} likewise after openDualVideo; an SEI given to
 * {@link #insertH264SeiContent} goes with the next frame (receiveH264Sei);</li>
 * <li>{@link #sendAudio} (16-bit PCM): counted, level-reported, firstAudioFrameDecoded and played
 * into the playback tap of the receiver;</li>
 * <li>{@link #muteLocalAudio} / {@link #muteLocalVideo}: onAudioMuted / onVideoMuted;
 * {@link #enableDualVideoStream}: onVideoaDualStreamEnabled; {@link #applySpeakPermission}: the
 * chairman's onApplySpeakPermission; as chairman, {@link #kickUser} (onKickedOut for the kicked
 * member, onMemberExit for the others).</li>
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

    /** See {@link Rooms#exit}. */
    public void exitRoom(int reason) {
        synchronized (Rooms.LOCK) {
            Rooms.exit(mMember, reason);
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

    public void muteLocalAudio(boolean mute) {
        synchronized (Rooms.LOCK) {
            Rooms.muteAudio(mMember, mute);
        }
    }

    public void muteLocalVideo(boolean mute) {
        synchronized (Rooms.LOCK) {
            Rooms.muteVideo(mMember, mute);
        }
    }

    public void enableDualVideoStream(boolean enable) {
        synchronized (Rooms.LOCK) {
            Rooms.enableDual(mMember, enable);
        }
    }

    public void applySpeakPermission(boolean apply) {
        synchronized (Rooms.LOCK) {
            Rooms.applySpeak(mMember, apply);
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
