package com.wushuangtech.api;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the room SDK's conference API: one client per process ({@link #getInstance}), its
 * rooms kept in this process ({@link Rooms}); a second member of a room is a {@link RoomClient}.
 * Callbacks reach the {@link EnterConfApiCallback} on the main looper.
 * <ul>
 * <li>{@code setup} needs a context and a non-empty app id; without them, and for a uid or room id
 * that is not positive, a role outside 1..3, a uid already in that room or while already in a room,
 * {@code enterRoom} returns false. An accepted enterRoom raises onEnterRoom(0, role) (errNo 1, a
 * network error, while the link is down), then reportMediaServerIp / reportUseRtpRtcp, and
 * onMemberEnter for everyone already there, who get onMemberEnter for this member; with an RTMP
 * URL, onUpdateRtmpStatus(room, url, url is rtmp://...) and, for a chairman, OnVideoMixerCreate.</li>
 * <li>exitRoom: onExitRoom, the others onMemberExit(room, uid, reason). teardown forgets the setup
 * and the callback; a member still in a room stays there (the others see no exit) until exitRoom.</li>
 * <li>Role, speak permission, chairman, mute, dual stream, SEI, customized messages, sub-video
 * positions, mixer audio parameters, RTMP URL, channel key renewal, anchor links and room
 * subscriptions raise the callbacks described on each method.</li>
 * <li>Every 2 s in a room: onReportLocalVideoStats, onReportLocalVideoLossRate,
 * onReportRemoteVideoStats and onReportRemoteAudioStats from what was really sent and received;
 * every setAudioLevelReportInterval ms: onAudioLevelReport per member (level 0..9 and the peak
 * 0..32767 of the PCM the member sent in that period) and onReportAudioLevelAll.</li>
 * <li>Link loss, uplink limits and key expiry come from {@link RoomClient}'s static hooks.</li>
 * </ul>
 */
public class EnterConfApi {
    static final int STATS_INTERVAL_MS = 2000;
    static final int DEFAULT_RECONNECT_TIMEOUT_S = 30;
    /** onEnterRoom errNo and exit reason when the link is down. */
    static final int ERROR_NETWORK = 1;
    private static final String LOCAL_SERVER_IP = "127.0.0.1";
    private static final String VERSION = "in-process stand-in 1.0";

    private static EnterConfApi sInstance;

    final LocalMember mMember = new LocalMember();

    private EnterConfApiCallback mCallback;
    private Context mContext;
    private String mAppId;
    private String mChannelKey;
    private String mRtmpUrl;

    private boolean mAudioEnabled = true;
    private boolean mUploadVideo = true;
    private boolean mCapturing;
    private boolean mDualCapturing;
    private int mMixerAudioBitrate;
    private int mMixerAudioSampleRate;
    private int mReconnectTimeoutSeconds = DEFAULT_RECONNECT_TIMEOUT_S;

    private final Set<String> mOpenedVideo = new HashSet<String>();
    private final Set<Long> mOpenedDual = new HashSet<Long>();
    private final Set<Long> mMutedAudio = new HashSet<Long>();
    private boolean mMuteAllAudio;
    private boolean mMuteAllVideo;
    private final Map<Long, Float> mUserVolume = new HashMap<Long, Float>();
    private float mSpeakerVolume = 1.0f;

    private int mLevelIntervalMs;
    private long mLastStatsTime;

    private volatile boolean mLinkUp = true;
    private int mUplinkKbps;

    private final Runnable mStatsTick = new Runnable() {
        @Override
        public void run() {
            reportStats();
        }
    };

    private final Runnable mLevelTick = new Runnable() {
        @Override
        public void run() {
            reportLevels();
        }
    };

    private final Runnable mReconnectTimeout = new Runnable() {
        @Override
        public void run() {
            reconnectTimedOut();
        }
    };

    /** The process's own member of a room. */
    final class LocalMember extends RoomMember {
        @Override
        EnterConfApiCallback callback() {
            return mCallback;
        }

        @Override
        ExternalVideoModuleCallback videoCallback() {
            return ExternalVideoModule.getInstance().callback();
        }

        /** Main video after openDeviceVideo of its default device, dual after openDualVideo. */
        @Override
        boolean wantsVideo(RoomMember from, boolean dual) {
            if (mMuteAllVideo) {
                return false;
            }
            return dual ? from.dualEnabled && mOpenedDual.contains(from.uid)
                    : mOpenedVideo.contains(videoKey(from.uid, from.deviceId(false)));
        }

        @Override
        void receiveVideo(RoomMember from, VideoFrame frame) {
            ExternalVideoModule.getInstance().receive(this, from, frame);
        }

        @Override
        boolean wantsAudio(RoomMember from) {
            return mAudioEnabled && !mMuteAllAudio && !mMutedAudio.contains(from.uid);
        }

        /** Scaled by the speaker volume and the sender's volume before it is played. */
        @Override
        void receiveAudio(RoomMember from, byte[] pcm, int sampleRate, int channels) {
            float scale;
            synchronized (Rooms.LOCK) {
                Float user = mUserVolume.get(from.uid);
                scale = mSpeakerVolume * (user == null ? 1.0f : user);
            }
            byte[] data = pcm;
            if (scale != 1.0f) {
                data = new byte[pcm.length];
                for (int i = 0; i + 1 < pcm.length; i += 2) {
                    int v = Math.round((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)) * scale);
                    v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                    data[i] = (byte) v;
                    data[i + 1] = (byte) (v >> 8);
                }
            }
            ExternalAudioModule.getInstance().receive(this, from.uid, data, sampleRate, channels);
        }

        /** Timers stop, capture stops, and what was opened of the room's video is closed. */
        @Override
        void left() {
            mOpenedVideo.clear();
            mOpenedDual.clear();
            Rooms.handler().removeCallbacks(mStatsTick);
            Rooms.handler().removeCallbacks(mLevelTick);
            Rooms.handler().removeCallbacks(mReconnectTimeout);
            updateMedia();
        }
    }

    public static EnterConfApi getInstance() {
        synchronized (Rooms.LOCK) {
            if (sInstance == null) {
                sInstance = new EnterConfApi();
            }
            return sInstance;
        }
    }

    private static String videoKey(long uid, String devId) {
        return uid + "/" + devId;
    }

    private boolean inRoom() {
        return mMember.sessionId != 0;
    }

    // ---------------------------------------------------------------- setup

    public void setup(String appId, Context context, boolean b, int level, String logPath) {
        setup(appId, context, 0);
    }

    /** A null context or an empty app id leaves the API not set up (enterRoom then refuses). */
    public void setup(String appId, Context context, int mode) {
        synchronized (Rooms.LOCK) {
            if (context == null || appId == null || appId.isEmpty()) {
                mAppId = null;
                return;
            }
            mAppId = appId;
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public String getVersion() {
        return VERSION;
    }

    public void setEnterConfApiCallback(EnterConfApiCallback cb) {
        synchronized (Rooms.LOCK) {
            mCallback = cb;
        }
    }

    /** Forgets every setting; a member in a room stays there until exitRoom. */
    public void teardown() {
        synchronized (Rooms.LOCK) {
            mAppId = null;
            mContext = null;
            mCallback = null;
            mChannelKey = null;
            mRtmpUrl = null;
            mMember.audioMuted = false;
            mMember.videoMuted = false;
            mMember.dualEnabled = false;
            mMember.sei = null;
            mAudioEnabled = true;
            mUploadVideo = true;
            mOpenedVideo.clear();
            mOpenedDual.clear();
            mMutedAudio.clear();
            mMuteAllAudio = false;
            mMuteAllVideo = false;
            mUserVolume.clear();
            mSpeakerVolume = 1.0f;
            mLevelIntervalMs = 0;
            mLinkUp = true;
            mUplinkKbps = 0;
            mReconnectTimeoutSeconds = DEFAULT_RECONNECT_TIMEOUT_S;
            updateMedia();
        }
    }

    // ---------------------------------------------------------------- enter / exit

    public boolean enterRoom(String channelKey, long userId, final long sessionId, final int userRole, final String rtmpUrl) {
        synchronized (Rooms.LOCK) {
            if (mAppId == null || !Rooms.canEnter(mMember, userId, sessionId, userRole)) {
                return false;
            }
            mChannelKey = channelKey;
            mRtmpUrl = rtmpUrl;
            if (!mLinkUp) {
                Rooms.raise(mMember, cb -> cb.onEnterRoom(ERROR_NETWORK, userRole));
                return true;
            }
            ExternalVideoModule.getInstance().resetCounters();
            ExternalAudioModule.getInstance().resetCounters();
            Rooms.enter(mMember, userId, sessionId, userRole);
            Rooms.raise(mMember, cb -> {
                cb.reportMediaServerIp(LOCAL_SERVER_IP, LOCAL_SERVER_IP);
                cb.reportUseRtpRtcp(false, false);
            });
            Rooms.Room room = Rooms.room(sessionId);
            if (room.chairman == mMember.uid && mMixerAudioSampleRate > 0) {
                setRoomAudio(room, mMixerAudioSampleRate, mMixerAudioBitrate);
            }
            if (rtmpUrl != null && !rtmpUrl.isEmpty()) {
                startRtmp(rtmpUrl);
            }
            mLastStatsTime = SystemClock.uptimeMillis();
            Rooms.handler().postDelayed(mStatsTick, STATS_INTERVAL_MS);
            if (mLevelIntervalMs > 0) {
                Rooms.handler().postDelayed(mLevelTick, mLevelIntervalMs);
            }
            updateMedia();
            return true;
        }
    }

    public void exitRoom() {
        exitRoom(false, 0);
    }

    /** The others get onMemberExit with {@code reason} when {@code report} is true, else with 0. */
    public void exitRoom(boolean report, int reason) {
        synchronized (Rooms.LOCK) {
            Rooms.exit(mMember, report ? reason : 0);
        }
    }

    /** Starts, sends and stops what the member's state asks for; the caller holds Rooms.LOCK. */
    private void updateMedia() {
        boolean sender = inRoom() && mMember.role != 3;
        ExternalAudioModule.getInstance().setRecording(sender && mAudioEnabled);
        boolean video = sender && mUploadVideo;
        if (video != mCapturing) {
            mCapturing = video;
            Rooms.raiseVideo(mMember, cb -> {
                if (video) {
                    cb.startCapture();
                } else {
                    cb.stopCapture();
                }
            });
        }
        boolean dual = video && mMember.dualEnabled;
        if (dual != mDualCapturing) {
            mDualCapturing = dual;
            Rooms.raiseVideo(mMember, cb -> {
                if (dual) {
                    cb.startDualCapture();
                } else {
                    cb.stopDualCapture();
                }
            });
        }
    }

    /** Whether PCM of the local member goes out; the caller holds Rooms.LOCK. */
    boolean sendsAudio() {
        return inRoom() && mMember.role != 3 && mAudioEnabled && !mMember.audioMuted;
    }

    /** Whether video of the local member goes out; the caller holds Rooms.LOCK. */
    boolean sendsVideo(boolean dual) {
        return inRoom() && mMember.role != 3 && mUploadVideo && !mMember.videoMuted
                && (!dual || mMember.dualEnabled);
    }

    boolean linkUp() {
        return mLinkUp;
    }

    // ---------------------------------------------------------------- role and speak permission

    /** Role 1..3: everyone in the room gets onUserRoleChanged; role 1 makes the member chairman. */
    public void changeUserRole(int role) {
        if (role < 1 || role > 3) {
            return;
        }
        synchronized (Rooms.LOCK) {
            if (inRoom()) {
                Rooms.changeRole(mMember, role);
            } else {
                mMember.role = role;
            }
            updateMedia();
        }
    }

    /** See {@link Rooms#applySpeak}. */
    public void applySpeakPermission(boolean apply) {
        synchronized (Rooms.LOCK) {
            Rooms.applySpeak(mMember, apply);
        }
    }

    /** The chairman grants {@code uid}, who gets onGrantPermissionCallback(uid, 1, 1). */
    public void grantSpeakPermission(long uid) {
        synchronized (Rooms.LOCK) {
            Rooms.grantSpeak(mMember, uid);
        }
    }

    // ---------------------------------------------------------------- local media

    /** See {@link Rooms#muteAudio}. */
    public void muteLocalAudio(boolean mute) {
        synchronized (Rooms.LOCK) {
            Rooms.muteAudio(mMember, mute);
        }
    }

    /** See {@link Rooms#muteVideo}. */
    public void muteLocalVideo(boolean mute) {
        synchronized (Rooms.LOCK) {
            Rooms.muteVideo(mMember, mute);
        }
    }

    /** Audio off: nothing is recorded, sent or played. */
    public void enableAudio(boolean enable) {
        synchronized (Rooms.LOCK) {
            mAudioEnabled = enable;
            updateMedia();
        }
    }

    /** Video capture (startCapture / stopCapture on the video callback) and upload. */
    public void uploadLocalVideo(boolean upload) {
        synchronized (Rooms.LOCK) {
            mUploadVideo = upload;
            updateMedia();
        }
    }

    /** See {@link Rooms#enableDual}; dual capture follows. */
    public void enableDualVideoStream(boolean enable) {
        synchronized (Rooms.LOCK) {
            if (Rooms.enableDual(mMember, enable)) {
                updateMedia();
            }
        }
    }

    // ---------------------------------------------------------------- remote media

    /** Receives {@code uid}'s main video; the sender is asked for a key frame. */
    public void openDeviceVideo(long uid, String devId) {
        synchronized (Rooms.LOCK) {
            mOpenedVideo.add(videoKey(uid, devId));
            RoomMember from = sender(uid);
            if (from != null && mMember.wantsVideo(from, false)) {
                Rooms.requestIFrame(from, false);
            }
        }
    }

    public void closeDeviceVideo(long uid, String devId) {
        synchronized (Rooms.LOCK) {
            mOpenedVideo.remove(videoKey(uid, devId));
        }
    }

    /** Receives {@code uid}'s dual stream (if it has one); the sender is asked for a key frame. */
    public void openDualVideo(long uid) {
        synchronized (Rooms.LOCK) {
            mOpenedDual.add(uid);
            RoomMember from = sender(uid);
            if (from != null && mMember.wantsVideo(from, true)) {
                Rooms.requestIFrame(from, true);
            }
        }
    }

    public void closeDualVideo(long uid) {
        synchronized (Rooms.LOCK) {
            mOpenedDual.remove(uid);
        }
    }

    /** A member whose media the local member can receive. */
    private RoomMember sender(long uid) {
        for (RoomMember m : Rooms.receivers(mMember)) {
            if (m.uid == uid) {
                return m;
            }
        }
        return null;
    }

    public void muteRemoteAudio(long uid, boolean mute) {
        synchronized (Rooms.LOCK) {
            if (mute) {
                mMutedAudio.add(uid);
            } else {
                mMutedAudio.remove(uid);
            }
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        synchronized (Rooms.LOCK) {
            mMuteAllAudio = mute;
        }
    }

    public void muteAllRemoteVideo(boolean mute) {
        synchronized (Rooms.LOCK) {
            mMuteAllVideo = mute;
        }
    }

    /** Scales what is played of {@code uid}. */
    public void adjustRemoteUserVolumeScale(long uid, float scale) {
        synchronized (Rooms.LOCK) {
            mUserVolume.put(uid, Math.max(0.0f, scale));
        }
    }

    /** Scales everything played. */
    public void adjustSpeakerVolumeScale(float scale) {
        synchronized (Rooms.LOCK) {
            mSpeakerVolume = Math.max(0.0f, scale);
        }
    }

    // ---------------------------------------------------------------- audio settings

    /** Routes the audio of the context set up to the speaker or away from it (AudioManager). */
    public void setSpeakerphoneOn(boolean on) {
        Context context;
        synchronized (Rooms.LOCK) {
            context = mContext;
        }
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    /** The audio router and quality profile change nothing in this process. */
    public void setForceChangeAudioRouter(boolean force, boolean usingVoip) {
    }

    public void setAudioQualityProfile(int profile) {
    }

    /**
     * The audio parameters of the room: set by its chairman (now, or when it enters), they reach
     * every member as onSetAudioCodecParams(sampleRate, bitrateKbps).
     */
    public void setAudioMixerParams(int bitrateKbps, int sampleRate, int channels) {
        synchronized (Rooms.LOCK) {
            mMixerAudioBitrate = bitrateKbps;
            mMixerAudioSampleRate = sampleRate;
            Rooms.Room room = Rooms.room(mMember.sessionId);
            if (room != null && room.chairman == mMember.uid && sampleRate > 0) {
                setRoomAudio(room, sampleRate, bitrateKbps);
            }
        }
    }

    private void setRoomAudio(Rooms.Room room, final int sampleRate, final int bitrate) {
        room.audioSampleRate = sampleRate;
        room.audioBitrate = bitrate;
        Rooms.toAll(mMember, cb -> cb.onSetAudioCodecParams(sampleRate, bitrate));
    }

    /** Level reports every {@code interval} ms while in a room; 0 or less stops them. */
    public void setAudioLevelReportInterval(int interval) {
        synchronized (Rooms.LOCK) {
            mLevelIntervalMs = interval;
            Rooms.handler().removeCallbacks(mLevelTick);
            if (inRoom() && interval > 0) {
                Rooms.handler().postDelayed(mLevelTick, interval);
            }
        }
    }

    // ---------------------------------------------------------------- room settings

    /**
     * Cross-room links and subscriptions work without this switch, and the room mode and the
     * server mixer's video settings change nothing in this process.
     */
    public void enableCrossRoom(boolean enable) {
    }

    public void setRoomMode(RoomMode mode) {
    }

    public void setRoomMode(RoomMode mode, boolean serverMix) {
    }

    public void setReconnectTimeoutSeconds(int seconds) {
        synchronized (Rooms.LOCK) {
            if (seconds > 0) {
                mReconnectTimeoutSeconds = seconds;
            }
        }
    }

    public void setVideoMixerParams(int bitrateKbps, int fps, int width, int height) {
    }

    public void setVideoMixerBackgroundImgUrl(String url) {
    }

    /**
     * The SEI of the mixed stream: the others (and members entering later) get
     * onSetSei(uid, mergeSei, or sei when mergeSei is null).
     */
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

    /** Everyone in the room gets onSetSubVideoPosRation(this uid, uid, devId, x, y, w, h) when mixed at a position. */
    public void mixAndSetSubVideoPos(final long uid, final String devId, boolean mix, final VideoPosRation pos) {
        if (!mix || pos == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            final long operator = mMember.uid;
            Rooms.toAll(mMember, cb -> cb.onSetSubVideoPosRation(operator, uid, devId, pos.x, pos.y, pos.w, pos.h));
        }
    }

    /** The others get onRecvCustomizedAudioMsg(msg). */
    public void sendCustomizedAudioMsg(final String msg) {
        if (msg == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            Rooms.toOthers(mMember, cb -> cb.onRecvCustomizedAudioMsg(msg));
        }
    }

    /** onRenewChannelKeyResult(0) in a room with a non-empty key, -1 otherwise. */
    public void renewChannelKey(String key) {
        synchronized (Rooms.LOCK) {
            final int result = inRoom() && key != null && !key.isEmpty() ? 0 : -1;
            if (result == 0) {
                mChannelKey = key;
            }
            Rooms.raise(mMember, cb -> cb.onRenewChannelKeyResult(result));
        }
    }

    /**
     * In a room: the push to the old URL stops (onUpdateRtmpStatus(room, old, false)) and the push
     * to the new one starts; otherwise the URL is kept for enterRoom. Null is ignored.
     */
    public void updateRtmpUrl(final String url) {
        if (url == null) {
            return;
        }
        synchronized (Rooms.LOCK) {
            final String old = mRtmpUrl;
            mRtmpUrl = url;
            if (!inRoom()) {
                return;
            }
            final long sessionId = mMember.sessionId;
            if (old != null && !old.isEmpty() && !old.equals(url)) {
                Rooms.raise(mMember, cb -> cb.onUpdateRtmpStatus(sessionId, old, false));
            }
            if (!url.isEmpty()) {
                startRtmp(url);
            }
        }
    }

    /** onUpdateRtmpStatus(room, url, whether it is an rtmp:// URL); a chairman's push creates the mixer. */
    private void startRtmp(final String url) {
        final long sessionId = mMember.sessionId;
        final boolean ok = url.regionMatches(true, 0, "rtmp://", 0, 7) && url.length() > 7;
        Rooms.raise(mMember, cb -> cb.onUpdateRtmpStatus(sessionId, url, ok));
        Rooms.Room room = Rooms.room(sessionId);
        if (ok && room != null && room.chairman == mMember.uid) {
            final String mixerId = sessionId + ":mix";
            Rooms.raise(mMember, cb -> cb.OnVideoMixerCreate(mixerId));
        }
    }

    // ---------------------------------------------------------------- other rooms

    /** See {@link Rooms#link}. */
    public void linkOtherAnchor(long roomId, long uid) {
        synchronized (Rooms.LOCK) {
            Rooms.link(mMember, roomId, uid);
        }
    }

    /** See {@link Rooms#unlink}. */
    public void unlinkOtherAnchor(long roomId, long uid, String devId) {
        synchronized (Rooms.LOCK) {
            Rooms.unlink(mMember, roomId, uid);
        }
    }

    /** See {@link Rooms#subscribe}. */
    public void subscribeOhterRoom(long roomId) {
        synchronized (Rooms.LOCK) {
            Rooms.subscribe(mMember, roomId);
        }
    }

    public void unSubscribeOtherRoom(long roomId) {
        synchronized (Rooms.LOCK) {
            Rooms.unsubscribe(mMember, roomId);
        }
    }

    // ---------------------------------------------------------------- periodic reports

    private void reportStats() {
        EnterConfApiCallback cb;
        EnterConfApiCallback.GSVideoStats local;
        float loss;
        ArrayList<EnterConfApiCallback.GSVideoStats> remote;
        ArrayList<EnterConfApiCallback.GSAudioStats> audio;
        synchronized (Rooms.LOCK) {
            if (!inRoom()) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            long span = Math.max(1, now - mLastStatsTime);
            mLastStatsTime = now;
            ExternalVideoModule video = ExternalVideoModule.getInstance();
            loss = video.takeLossRate(video.windowFrames());
            remote = video.takeStats(mMember.uid, span);
            local = remote.remove(0);
            audio = ExternalAudioModule.getInstance().takeStats();
            cb = mCallback;
            Rooms.handler().postDelayed(mStatsTick, STATS_INTERVAL_MS);
        }
        if (cb != null) {
            cb.onReportLocalVideoStats(local);
            cb.onReportLocalVideoLossRate(loss);
            cb.onReportRemoteVideoStats(remote);
            cb.onReportRemoteAudioStats(audio);
        }
    }

    private void reportLevels() {
        EnterConfApiCallback cb;
        List<long[]> levels = new ArrayList<long[]>();
        synchronized (Rooms.LOCK) {
            Rooms.Room room = Rooms.room(mMember.sessionId);
            if (room == null || mLevelIntervalMs <= 0) {
                return;
            }
            for (RoomMember m : room.members.values()) {
                levels.add(new long[]{m.uid, m.audioPeak * 9L / 32767, m.audioPeak});
                m.audioPeak = 0;
            }
            cb = mCallback;
            Rooms.handler().postDelayed(mLevelTick, mLevelIntervalMs);
        }
        if (cb == null) {
            return;
        }
        LongSparseArray<AudioLevel> all = new LongSparseArray<AudioLevel>();
        for (long[] l : levels) {
            cb.onAudioLevelReport(l[0], (int) l[1], (int) l[2]);
            AudioLevel level = new AudioLevel();
            level.audioLevel = (int) l[1];
            all.put(l[0], level);
        }
        cb.onReportAudioLevelAll(all);
    }

    // ---------------------------------------------------------------- driven by RoomClient's hooks

    /**
     * Link down in a room: onDisconnected("1", uid); media are lost both ways; unless the link is
     * back within the reconnect timeout the member is dropped (the others get onMemberExit with
     * reason 1) and gets onReconnectTimeout.
     */
    void setLinkUp(boolean up) {
        synchronized (Rooms.LOCK) {
            if (mLinkUp == up) {
                return;
            }
            mLinkUp = up;
            Rooms.handler().removeCallbacks(mReconnectTimeout);
            if (up || !inRoom()) {
                return;
            }
            final int uid = (int) mMember.uid;
            Rooms.raise(mMember, cb -> cb.onDisconnected(String.valueOf(ERROR_NETWORK), uid));
            Rooms.handler().postDelayed(mReconnectTimeout, mReconnectTimeoutSeconds * 1000L);
        }
    }

    private void reconnectTimedOut() {
        synchronized (Rooms.LOCK) {
            if (mLinkUp || !inRoom()) {
                return;
            }
            Rooms.remove(mMember, ERROR_NETWORK);
            Rooms.raise(mMember, cb -> cb.onReconnectTimeout());
        }
    }

    /**
     * The uplink carries at most {@code kbps} (0: no limit): in a room the capture callback is
     * asked to encode at min(maxBitrate(), limit) (changeEncParam) and, with a dual stream, at
     * min(dualMaxBitrate(), limit) (changeDualEncParam), at its maxFps().
     */
    void setUplinkKbps(final int kbps) {
        synchronized (Rooms.LOCK) {
            mUplinkKbps = Math.max(0, kbps);
            if (!inRoom()) {
                return;
            }
            final int limit = mUplinkKbps;
            final boolean dual = mMember.dualEnabled;
            Rooms.raiseVideo(mMember, cb -> {
                int main = limit > 0 ? Math.min(cb.maxBitrate(), limit * 1000) : cb.maxBitrate();
                cb.changeEncParam(main, cb.maxFps());
                if (dual) {
                    int second = limit > 0 ? Math.min(cb.dualMaxBitrate(), limit * 1000) : cb.dualMaxBitrate();
                    cb.changeDualEncParam(second, cb.maxFps());
                }
            });
        }
    }

    /** In a room: onTokenPrivilegeWillExpire(current key), or onRequestChannelKey once it expired. */
    void keyExpiry(boolean expired) {
        synchronized (Rooms.LOCK) {
            if (!inRoom()) {
                return;
            }
            final String key = mChannelKey;
            if (expired) {
                Rooms.raise(mMember, cb -> cb.onRequestChannelKey());
            } else {
                Rooms.raise(mMember, cb -> cb.onTokenPrivilegeWillExpire(key));
            }
        }
    }

    public static class AudioLevel {
        public int audioLevel;
    }

    public static class VideoPosRation {
        public VideoPosRation() {
        }
        public float x;
        public float y;
        public float w;
        public float h;
    }

    public static enum RoomMode {
        ROOM_MODE_0, ROOM_MODE_1, ROOM_MODE_2, ROOM_MODE_3;
    }
}
