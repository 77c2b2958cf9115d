/*
 * Media passes between these objects as raw data: receivers get the sender's texture id and EGL
 * context object and its 16-bit mono PCM at 44100 Hz, where the live-room SDK would encode the
 * media, carry it through its servers and decode it on the receiving device.
 */
package com.tencent.adapter;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.tencent.iliveroom.TXILiveRoomDefine;
import com.tencent.iliveroom.TXILiveRoomVideoRenderDelegate;
import com.tencent.rtmp.TXLiveBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.egl.EGLContext;

/**
 * Stand-in for the live-room SDK's client (not served by any registry; its servers can't be had).
 * Rooms live in this process ({@link OneSecRoom}): clients that join the same room name see each
 * other, and what one sends reaches the others in the process.
 * <p>
 * A second member: any number of clients may exist in one process. The project holds one client
 * per process (OneSecWrapper); a test takes part as a remote member by making its own client and
 * driving it with the same calls:
 * <pre>
 * OneSecAdapter remote = OneSecAdapter.create(ctx, new TXILiveRoomDefine.TXILiveConfig(appId, 2002), delegate);
 * OneSecAdapterParams p = new OneSecAdapterParams();
 * p.roomName = room; p.sdkAppId = appId; p.userId = 2002; p.roomRole = 1;   // 1 anchor, 2 audience
 * remote.joinRoom(p, new TXILiveRoomDefine.TXILiveRoomConfig());
 * remote.setAudioDelegate(audio);          // its onRecordAudioFrame writes the PCM the member sends
 * remote.sendCustomVideoTexture(tex, 0, w, h, 0, false, null);
 * remote.sendStreamMessage(1, bytes, true, true); remote.sendMessageEx(bytes);
 * remote.muteLocalAudio(true); remote.switchRole(2); remote.quitRoom(); remote.destroy();
 * ShadowLooper.idleMainLooper();            // or idleFor(...) for the audio ticks and reports
 * </pre>
 * Rooms are process-wide: a test should quit or destroy its clients (or use its own room names).
 * <p>
 * Threading: every delegate call is posted to a Handler on the main looper (never run inside the
 * call that caused it), except onTextureCustomProcess, which runs in sendCustomVideoTexture on the
 * caller's thread. The clocks run on the main looper too, from joining until leaving: an audio
 * tick every 1024 samples at 44100 Hz (about 23 ms; play, then capture and send), a status report
 * every 2 s, and the volume report at the setAudioVolumeIndication interval.
 * <p>
 * Media: only anchors (role 1) send. Video is the textures given to sendCustomVideoTexture; a
 * frame counts as its I420 picture size (w * h * 3 / 2 bytes; the stand-in does not encode) after
 * rotation, or at the setCustomVideoParam size. Audio is captured from the microphone with
 * android.media.AudioRecord (silence if it can't be opened), handed to the audio delegate and then
 * sent; each receiver queues it per sender and plays one frame per tick once two are queued.
 * Local audio / video mute, pause() and a lost network stop sending; a receiver's remote mutes stop
 * receiving. Stats and volumes are computed from these bytes and PCM. The network is looked at
 * at each status report (ConnectivityManager's active network): while it is down nothing is sent
 * or received and onWarning 12001 comes with every report; when it is back, onEvent 13001. A
 * client that joins with a user id already in the room kicks the older client out (onKickOut).
 * <p>
 * Refusals and their codes (results of int methods, or the errCode of the matching callback):
 * -1 not in a room, -2 not an anchor, -3 bad argument; joinRoom: -1001 empty room name, -1002
 * sdkAppId below 0, -1003 role not 1 or 2, -1004 already in a room; CDN: -1101 URL empty or not
 * rtmp://, -1102 URL published by another client, -1103 not publishing; mix: -1201 canvas or tile
 * size not above 0, or no mix users; -1301 stream message over the rate (30 messages or 8 KB a
 * second); -1401 music or effect source can't be opened; cross-room link (also sent to onError):
 * -102033 no anchor with that id in that other room, -102034 not an anchor in a room, -102044 a
 * link already exists; disconnectOtherRoom without a link: -102046.
 */
public class OneSecAdapter {
    private static final String TAG = "OneSecAdapter";

    private static final int ROLE_ANCHOR = 1;
    private static final int ROLE_AUDIENCE = 2;

    private static final int SAMPLE_RATE = 44100;
    private static final int FRAME_SAMPLES = 1024;
    private static final int FRAME_BYTES = FRAME_SAMPLES * 2;
    private static final long STATUS_INTERVAL_MS = 2000;
    private static final int PREBUFFER_FRAMES = 2;
    /** About one second of audio per sender; older frames are dropped (counted as loss). */
    private static final int MAX_QUEUED_FRAMES = 43;
    private static final int MAX_MESSAGE_BYTES = 1024;
    private static final int MAX_MESSAGES_PER_SECOND = 30;
    private static final int MAX_MESSAGE_BYTES_PER_SECOND = 8192;

    private static final int ERR_NOT_IN_ROOM = -1;
    private static final int ERR_NOT_ANCHOR = -2;
    private static final int ERR_INVALID_ARGUMENT = -3;
    private static final int ERR_ROOM_NAME_EMPTY = -1001;
    private static final int ERR_SDK_APP_ID = -1002;
    private static final int ERR_ROLE = -1003;
    private static final int ERR_ALREADY_IN_ROOM = -1004;
    private static final int ERR_CDN_URL = -1101;
    private static final int ERR_CDN_URL_IN_USE = -1102;
    private static final int ERR_NOT_PUBLISHING = -1103;
    private static final int ERR_MIX_CONFIG = -1201;
    private static final int ERR_MESSAGE_RATE = -1301;
    private static final int ERR_MEDIA_SOURCE = -1401;
    private static final int ERR_LINK_NO_ANCHOR = -102033;
    private static final int ERR_LINK_STATE = -102034;
    private static final int ERR_LINK_BUSY = -102044;
    private static final int ERR_LINK_NONE = -102046;

    private static final int WARN_NETWORK_LOST = 12001;
    private static final int WARN_MICROPHONE = 1401;
    private static final int EVT_NETWORK_BACK = 13001;
    private static final int EVT_FIRST_AUDIO_PLAYED = 13011;

    private static final int REASON_LEFT = 0;
    private static final int REASON_AUDIENCE = 1;
    private static final int REASON_KICKED = 2;
    private static final int REASON_LINK_ENDED = 3;

    private interface RoomCall {
        void on(TXILiveRoomDelegateAdapter d);
    }

    private interface AudioCall {
        void on(TXILiveRoomAudioDelegateAdapter d);
    }

    /**
     * What this client receives from one remote anchor.
     */
    private static final class Inbound {
        final OneSecAdapter sender;
        final ArrayDeque<byte[]> audio = new ArrayDeque<byte[]>();
        boolean audioStarted;
        boolean firstAudioPlayed;
        boolean hasVideo;
        boolean playing;
        long audioBytes;
        long videoBytes;
        long periodAudioBytes;
        long periodVideoBytes;
        int periodVideoFrames;
        int width;
        int height;
        int periodUnderruns;
        int periodExpandBlocks;
        int periodArrived;
        int periodLost;
        int blockFrames;
        int blockUnderruns;
        long latencySum;
        int latencyCount;
        double sumSquares;
        long samples;
        long lastSmallFrameAt = -1;

        Inbound(OneSecAdapter sender) {
            this.sender = sender;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final long mConfigUserId;
    private final TXILiveRoomDelegateAdapter mDelegate;
    private volatile TXILiveRoomAudioDelegateAdapter mAudioDelegate;
    private volatile String mLogPath;

    // Everything below is guarded by OneSecRoom.LOCK.
    private boolean mDestroyed;
    private OneSecRoom mRoom;
    private String mRoomName = "";
    private long mUserId;
    private int mRole = ROLE_ANCHOR;
    private OneSecAdapter mLink;
    private boolean mConnected = true;
    private boolean mPaused;
    private boolean mLocalAudioMuted;
    private boolean mLocalVideoMuted;
    private boolean mAllRemoteAudioMuted;
    private boolean mAllRemoteVideoMuted;
    private final Set<Long> mMutedRemoteAudio = new HashSet<Long>();
    private final Set<Long> mMutedRemoteVideo = new HashSet<Long>();
    private boolean mAudioMessageEnabled = true;
    private final Map<Long, Inbound> mInbound = new HashMap<Long, Inbound>();
    private final Map<Long, TXILiveRoomVideoRenderDelegate> mRenderDelegates = new HashMap<Long, TXILiveRoomVideoRenderDelegate>();
    private final Map<Long, SurfaceView> mRemoteViews = new HashMap<Long, SurfaceView>();
    private final Set<Long> mRenderStarted = new HashSet<Long>();
    private final Map<Long, Integer> mRemoteStreamTypes = new HashMap<Long, Integer>();
    private int mPriorStreamType;
    private boolean mSmallStream;
    private int mSmallWidth;
    private int mSmallHeight;
    private int mSmallFps;
    private int mCustomWidth;
    private int mCustomHeight;
    private int mVideoTargetKbps;
    private final Set<Long> mLocalMixUsers = new HashSet<Long>();
    private float mMicVolume = 1f;
    private float mPlaybackVolume = 1f;
    private int mExpandThreshold = 1;
    private int mExpandCountPerBlock = MAX_QUEUED_FRAMES;
    private int mVolumeInterval;
    private String mPendingCdnUrl;
    private String mCdnUrl;
    private boolean mTexturesSent;
    private AudioRecord mMic;

    private long mAudioClockStart;
    private long mAudioFrameIndex;
    private long mPeriodStart;
    private long[] mPrevCpuTicks;

    private long mAudioCaptureBytes;
    private long mAudioSentBytes;
    private long mVideoSentBytes;
    private long mVideoSentFrames;
    private long mPeriodAudioSent;
    private long mPeriodVideoSent;
    private int mPeriodVideoFrames;
    private int mLastWidth;
    private int mLastHeight;
    private double mSentSumSquares;
    private long mSentSamples;
    private long mAudioRecvBytes;
    private long mVideoRecvBytes;
    private long mVideoRecvFrames;
    private int mAudioSendKbps;
    private int mVideoSendKbps;
    private int mVideoSendFps;
    private int mAudioRecvKbps;
    private int mVideoRecvKbps;
    private int mQosFps;
    private int mQosKbps;

    private long mMsgWindowStart = -1;
    private int mMsgCount;
    private int mMsgBytes;
    private int mMsgMissed;

    private MediaPlayer mMusic;
    private boolean mMusicPrepared;
    private float mMusicVolume = 1f;
    private int mMusicPitch;
    private final Map<Integer, MediaPlayer> mEffects = new HashMap<Integer, MediaPlayer>();
    private final Map<Integer, Double> mEffectVolumes = new HashMap<Integer, Double>();
    private double mEffectsVolume = 100;

    private final Runnable mAudioTick = () -> audioTick();
    private final Runnable mStatusTick = () -> statusTick();
    private final Runnable mVolumeTick = () -> volumeTick();

    private OneSecAdapter(Context context, TXILiveRoomDefine.TXILiveConfig config, TXILiveRoomDelegateAdapter delegate) {
        mContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mConfigUserId = config == null ? 0 : config.userId;
        mUserId = mConfigUserId;
        mDelegate = delegate;
        log("create sdkAppId " + (config == null ? 0 : config.sdkAppId) + " userId " + mConfigUserId
                + " libraryPath " + TXLiveBase.getLibraryPath());
    }

    public static OneSecAdapter create(Context context, TXILiveRoomDefine.TXILiveConfig config, TXILiveRoomDelegateAdapter delegate) {
        return new OneSecAdapter(context, config, delegate);
    }

    // ---------------------------------------------------------------- room

    public void joinRoom(OneSecAdapterParams params, TXILiveRoomDefine.TXILiveRoomConfig config) {
        final String name = params == null || params.roomName == null ? "" : params.roomName;
        int err = 0;
        String msg = "";
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            // Only the shape of the parameters is checked here; no app id or user credentials are
            // verified, which the SDK does against its servers when entering a room.
            if (params == null || config == null) {
                err = ERR_INVALID_ARGUMENT;
                msg = "no enter-room parameters";
            } else if (name.isEmpty()) {
                err = ERR_ROOM_NAME_EMPTY;
                msg = "room name is empty";
            } else if (params.sdkAppId < 0) {
                err = ERR_SDK_APP_ID;
                msg = "invalid sdkAppId " + params.sdkAppId;
            } else if (params.roomRole != ROLE_ANCHOR && params.roomRole != ROLE_AUDIENCE) {
                err = ERR_ROLE;
                msg = "invalid role " + params.roomRole;
            } else if (mRoom != null) {
                err = ERR_ALREADY_IN_ROOM;
                msg = "already in room " + mRoom.name;
            } else {
                enterLocked(name, params, config);
            }
        }
        if (err != 0) {
            log("joinRoom " + name + " refused " + err + " " + msg);
            final int code = err;
            final String text = msg;
            raise(d -> d.onJoinRoomFailed(name, code, text));
        }
    }

    private void enterLocked(final String name, OneSecAdapterParams params, TXILiveRoomDefine.TXILiveRoomConfig config) {
        OneSecRoom room = OneSecRoom.obtain(name);
        final long userId = params.userId;
        OneSecAdapter old = room.members.get(userId);
        if (old != null) {
            old.raise(d -> d.onKickOut(name, userId));
            old.leaveLocked(REASON_KICKED);
            room = OneSecRoom.obtain(name);
        }
        mRoom = room;
        mRoomName = name;
        mUserId = userId;
        mRole = params.roomRole;
        mVideoTargetKbps = config.videoBitrate;
        mConnected = true;
        resetCountersLocked();
        room.members.put(userId, this);
        log("joinRoom " + name + " userId " + userId + " role " + mRole);
        raise(d -> d.onJoinRoomSuccess(name));
        for (OneSecAdapter anchor : visibleAnchorsLocked()) {
            tellAboutLocked(anchor);
        }
        if (mRole == ROLE_ANCHOR) {
            announceInLocked();
            openMicLocked();
        }
        startClocksLocked();
        if (mPendingCdnUrl != null && mRole == ROLE_ANCHOR) {
            startCdnLocked(mPendingCdnUrl);
        }
    }

    public void quitRoom() {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            if (mRoom == null) {
                final String name = mRoomName;
                raise(d -> d.onQuitRoomFailed(name, ERR_NOT_IN_ROOM, "not in a room"));
                return;
            }
            final String name = mRoom.name;
            leaveLocked(REASON_LEFT);
            log("quitRoom " + name);
            raise(d -> d.onQuitRoomSuccess(name));
        }
    }

    /**
     * Leaves the room if in one, stops the clocks, the microphone, the music and the effects. The
     * callbacks already posted are still delivered; nothing new is raised afterwards and every
     * call does nothing.
     */
    public void destroy() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            if (mRoom != null) {
                leaveLocked(REASON_LEFT);
            }
            mPendingCdnUrl = null;
            mDestroyed = true;
            if (mMusic != null) {
                players.add(mMusic);
                mMusic = null;
            }
            players.addAll(mEffects.values());
            mEffects.clear();
        }
        for (MediaPlayer p : players) {
            p.release();
        }
        log("destroy");
    }

    private void leaveLocked(int reason) {
        if (mRoom == null) {
            return;
        }
        if (mLink != null) {
            unlinkLocked();
        }
        if (mRole == ROLE_ANCHOR) {
            announceOutLocked(reason);
        }
        for (Long id : new ArrayList<Long>(mRenderStarted)) {
            stopRenderLocked(id);
        }
        mInbound.clear();
        mRenderDelegates.clear();
        mRemoteViews.clear();
        if (mCdnUrl != null) {
            OneSecRoom.releaseCdn(mCdnUrl, this);
            mCdnUrl = null;
        }
        mPendingCdnUrl = null;
        stopClocksLocked();
        closeMicLocked();
        mRoom.remove(this, mUserId);
        mRoom = null;
        if (mTexturesSent) {
            mTexturesSent = false;
            raise(d -> d.onTextureDestoryed());
        }
    }

    /**
     * 1 anchor (sends), 2 audience (only receives). The result comes through onRoomRoleChanged.
     */
    public void switchRole(final int role) {
        int err = 0;
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            final String name = mRoomName;
            if (mRoom == null) {
                err = ERR_NOT_IN_ROOM;
            } else if (role != ROLE_ANCHOR && role != ROLE_AUDIENCE) {
                err = ERR_ROLE;
            } else if (role != mRole) {
                if (role == ROLE_ANCHOR) {
                    mRole = role;
                    announceInLocked();
                    openMicLocked();
                    if (mPendingCdnUrl != null) {
                        startCdnLocked(mPendingCdnUrl);
                    }
                } else {
                    if (mLink != null) {
                        unlinkLocked();
                    }
                    announceOutLocked(REASON_AUDIENCE);
                    closeMicLocked();
                    mRole = role;
                }
            }
            log("switchRole " + role + " result " + err);
            final int code = err;
            raise(d -> d.onRoomRoleChanged(name, role, code));
        }
    }

    // ---------------------------------------------------------------- members seen

    /**
     * The clients that receive this client's media and events: the other members of its room and,
     * across a link, the members of the linked anchor's room.
     */
    private List<OneSecAdapter> viewersLocked() {
        List<OneSecAdapter> list = new ArrayList<OneSecAdapter>();
        if (mRoom == null) {
            return list;
        }
        for (OneSecAdapter m : mRoom.members.values()) {
            if (m != this) {
                list.add(m);
            }
        }
        if (mLink != null && mLink.mRoom != null) {
            list.addAll(mLink.mRoom.members.values());
        }
        return list;
    }

    /**
     * The anchors this client sees: the other anchors of its room and the anchors linked to a
     * member of its room.
     */
    private List<OneSecAdapter> visibleAnchorsLocked() {
        List<OneSecAdapter> list = new ArrayList<OneSecAdapter>();
        if (mRoom == null) {
            return list;
        }
        for (OneSecAdapter m : mRoom.members.values()) {
            if (m != this && m.mRole == ROLE_ANCHOR) {
                list.add(m);
            }
        }
        for (OneSecAdapter m : mRoom.members.values()) {
            if (m.mLink != null && m.mLink.mRoom != null) {
                list.add(m.mLink);
            }
        }
        return list;
    }

    private boolean seesLocked(OneSecAdapter sender) {
        return visibleAnchorsLocked().contains(sender);
    }

    private void tellAboutLocked(OneSecAdapter anchor) {
        final String from = anchor.mRoom.name;
        final long id = anchor.mUserId;
        final boolean audioMuted = anchor.mLocalAudioMuted;
        final boolean videoMuted = anchor.mLocalVideoMuted;
        raise(d -> {
            d.onRoomBroadcasterIn(from, id);
            if (audioMuted) {
                d.onRoomAudioMuted(from, id, true);
            }
            if (videoMuted) {
                d.onRoomVideoMuted(from, id, true);
            }
        });
    }

    private void announceInLocked() {
        for (OneSecAdapter v : viewersLocked()) {
            v.tellAboutLocked(this);
        }
    }

    private void announceOutLocked(final int reason) {
        final String from = mRoom.name;
        final long id = mUserId;
        for (OneSecAdapter v : viewersLocked()) {
            v.forgetSenderLocked(this);
            v.raise(d -> d.onRoomBroadcasterOut(from, id, reason));
        }
    }

    private void forgetSenderLocked(OneSecAdapter sender) {
        Inbound in = mInbound.get(sender.mUserId);
        if (in != null && in.sender == sender) {
            mInbound.remove(sender.mUserId);
            stopRenderLocked(sender.mUserId);
        }
    }

    private void stopRenderLocked(long userId) {
        if (mRenderStarted.remove(userId)) {
            final TXILiveRoomVideoRenderDelegate rd = mRenderDelegates.get(userId);
            if (rd != null) {
                mHandler.post(() -> rd.onRenderStop());
            }
        }
    }

    private Inbound inboundLocked(OneSecAdapter sender) {
        Inbound in = mInbound.get(sender.mUserId);
        if (in == null || in.sender != sender) {
            in = new Inbound(sender);
            mInbound.put(sender.mUserId, in);
        }
        return in;
    }

    private boolean mutesAudioOfLocked(long userId) {
        return mAllRemoteAudioMuted || mMutedRemoteAudio.contains(userId);
    }

    private boolean mutesVideoOfLocked(long userId) {
        return mAllRemoteVideoMuted || mMutedRemoteVideo.contains(userId);
    }

    private boolean sendsAudioLocked() {
        return mRoom != null && mRole == ROLE_ANCHOR && !mLocalAudioMuted && !mPaused && mConnected;
    }

    // ---------------------------------------------------------------- cross-room link

    public void connectOtherRoom(String roomId, final long userId) {
        int err = 0;
        String msg = "";
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            OneSecRoom other = roomId == null ? null : OneSecRoom.find(roomId);
            OneSecAdapter peer = other == null ? null : other.members.get(userId);
            if (mRoom == null || mRole != ROLE_ANCHOR) {
                err = ERR_LINK_STATE;
                msg = "not an anchor in a room";
            } else if (mLink != null) {
                err = ERR_LINK_BUSY;
                msg = "already linked to " + mLink.mUserId;
            } else if (other == null || other == mRoom || peer == null || peer.mRole != ROLE_ANCHOR) {
                err = ERR_LINK_NO_ANCHOR;
                msg = "no anchor " + userId + " in room " + roomId;
            } else if (peer.mLink != null) {
                err = ERR_LINK_BUSY;
                msg = "anchor " + userId + " is already linked";
            } else {
                mLink = peer;
                peer.mLink = this;
                for (OneSecAdapter m : mRoom.members.values()) {
                    m.tellAboutLocked(peer);
                }
                for (OneSecAdapter m : other.members.values()) {
                    m.tellAboutLocked(this);
                }
            }
            log("connectOtherRoom " + roomId + " " + userId + " result " + err);
            final int code = err;
            final String text = msg;
            final long self = mUserId;
            raise(d -> {
                d.onConnectOtherRoom(userId, code, text);
                if (code != 0) {
                    d.onError(self, code, text);
                }
            });
        }
    }

    public void disconnectOtherRoom() {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            final int code = mLink == null ? ERR_LINK_NONE : 0;
            if (mLink != null) {
                unlinkLocked();
            }
            raise(d -> d.onDisconnectOtherRoom(code, code == 0 ? "" : "no cross-room link"));
        }
    }

    private void unlinkLocked() {
        final OneSecAdapter peer = mLink;
        if (mRoom != null) {
            for (OneSecAdapter m : mRoom.members.values()) {
                m.forgetLinkedLocked(peer);
            }
        }
        if (peer.mRoom != null) {
            for (OneSecAdapter m : peer.mRoom.members.values()) {
                m.forgetLinkedLocked(this);
            }
        }
        peer.mLink = null;
        mLink = null;
    }

    private void forgetLinkedLocked(OneSecAdapter anchor) {
        final String from = anchor.mRoom.name;
        final long id = anchor.mUserId;
        forgetSenderLocked(anchor);
        raise(d -> d.onRoomBroadcasterOut(from, id, REASON_LINK_ENDED));
    }

    // ---------------------------------------------------------------- mute, pause

    public void muteLocalAudio(boolean mute) {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed || mLocalAudioMuted == mute) {
                return;
            }
            mLocalAudioMuted = mute;
            if (mRoom != null && mRole == ROLE_ANCHOR) {
                tellMuteLocked(true, mute);
            }
        }
    }

    public void muteLocalVideo(boolean mute) {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed || mLocalVideoMuted == mute) {
                return;
            }
            mLocalVideoMuted = mute;
            if (mRoom != null && mRole == ROLE_ANCHOR) {
                for (OneSecAdapter v : viewersLocked()) {
                    Inbound in = v.mInbound.get(mUserId);
                    if (in != null && in.sender == this) {
                        in.hasVideo = false;
                        in.playing = false;
                    }
                }
                tellMuteLocked(false, mute);
            }
        }
    }

    private void tellMuteLocked(final boolean audio, final boolean mute) {
        final String from = mRoom.name;
        final long id = mUserId;
        for (OneSecAdapter v : viewersLocked()) {
            v.raise(d -> {
                if (audio) {
                    d.onRoomAudioMuted(from, id, mute);
                } else {
                    d.onRoomVideoMuted(from, id, mute);
                }
            });
        }
    }

    public void muteRemoteAudio(long userId, boolean mute) {
        synchronized (OneSecRoom.LOCK) {
            if (mute) {
                mMutedRemoteAudio.add(userId);
                dropAudioLocked(userId);
            } else {
                mMutedRemoteAudio.remove(userId);
            }
        }
    }

    public void muteAllRemoteAudio(boolean mute) {
        synchronized (OneSecRoom.LOCK) {
            mAllRemoteAudioMuted = mute;
            if (mute) {
                for (Long id : mInbound.keySet()) {
                    dropAudioLocked(id);
                }
            }
        }
    }

    private void dropAudioLocked(long userId) {
        Inbound in = mInbound.get(userId);
        if (in != null) {
            in.audio.clear();
            in.audioStarted = false;
        }
    }

    public void muteRemoteVideo(long userId, boolean mute) {
        synchronized (OneSecRoom.LOCK) {
            if (mute) {
                mMutedRemoteVideo.add(userId);
            } else {
                mMutedRemoteVideo.remove(userId);
            }
            resetVideoLocked(userId);
        }
    }

    public void muteAllRemoteVideo(boolean mute) {
        synchronized (OneSecRoom.LOCK) {
            mAllRemoteVideoMuted = mute;
            for (Long id : mInbound.keySet()) {
                resetVideoLocked(id);
            }
        }
    }

    private void resetVideoLocked(long userId) {
        Inbound in = mInbound.get(userId);
        if (in != null) {
            in.hasVideo = false;
            in.playing = false;
        }
    }

    /**
     * Going to the background: nothing is sent until resume().
     */
    public void pause() {
        synchronized (OneSecRoom.LOCK) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (OneSecRoom.LOCK) {
            mPaused = false;
        }
    }

    // ---------------------------------------------------------------- video

    /**
     * Sends one texture frame to the members who see this client. 0 when taken (also while local
     * video is muted, paused or the network is down: the frame is then dropped), else the refusal
     * code.
     */
    public int sendCustomVideoTexture(int textureId, int format, int width, int height, int rotation, boolean mirror, Object eglContext) {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed || mRoom == null) {
                return ERR_NOT_IN_ROOM;
            }
            if (mRole != ROLE_ANCHOR) {
                return ERR_NOT_ANCHOR;
            }
            if (textureId <= 0 || width <= 0 || height <= 0) {
                return ERR_INVALID_ARGUMENT;
            }
            if (mLocalVideoMuted || mPaused || !mConnected) {
                return 0;
            }
        }
        // Receivers are handed this texture id (as returned by onTextureCustomProcess) and the
        // sender's eglContext object unchanged, so a receiver's render delegate gets the sender's
        // own GL texture; the SDK instead decodes remote video into frames of the receiving side.
        int texture = mDelegate == null ? textureId : mDelegate.onTextureCustomProcess(textureId, width, height);
        long now = SystemClock.uptimeMillis();
        synchronized (OneSecRoom.LOCK) {
            if (mRoom == null || mRole != ROLE_ANCHOR) {
                return ERR_NOT_IN_ROOM;
            }
            mTexturesSent = true;
            boolean quarterTurn = ((rotation % 360) + 360) % 180 == 90;
            int w = mCustomWidth > 0 ? mCustomWidth : quarterTurn ? height : width;
            int h = mCustomHeight > 0 ? mCustomHeight : quarterTurn ? width : height;
            long bytes = (long) w * h * 3 / 2;
            mVideoSentBytes += bytes;
            mVideoSentFrames++;
            mPeriodVideoSent += bytes;
            mPeriodVideoFrames++;
            mLastWidth = w;
            mLastHeight = h;
            for (OneSecAdapter r : viewersLocked()) {
                r.receiveVideoLocked(this, texture, w, h, now, eglContext);
            }
        }
        return 0;
    }

    private void receiveVideoLocked(final OneSecAdapter sender, final int texture, int width, int height, final long sentAt, final Object eglContext) {
        if (!mConnected || mutesVideoOfLocked(sender.mUserId)) {
            return;
        }
        Inbound in = inboundLocked(sender);
        Integer type = mRemoteStreamTypes.get(sender.mUserId);
        // The small stream is not a second encoding here: frames keep the sender's texture, only
        // the reported size becomes the small size, and frames closer together than 1000 /
        // mSmallFps ms are skipped, e.g. at 15 fps the gap is 66 ms, so a frame 40 ms after the
        // last one passed is dropped. The SDK encodes and sends a separate low-resolution stream.
        if (sender.mSmallStream && (type != null ? type : mPriorStreamType) == 1) {
            if (in.lastSmallFrameAt >= 0 && sentAt - in.lastSmallFrameAt < 1000 / sender.mSmallFps) {
                return;
            }
            in.lastSmallFrameAt = sentAt;
            width = sender.mSmallWidth;
            height = sender.mSmallHeight;
        }
        final int w = width;
        final int h = height;
        mHandler.post(() -> onVideoFrame(sender, texture, w, h, sentAt, eglContext));
    }

    private void onVideoFrame(OneSecAdapter sender, int texture, int width, int height, long sentAt, Object eglContext) {
        final TXILiveRoomVideoRenderDelegate rd;
        final boolean first;
        final boolean play;
        final boolean start;
        final String from;
        final long id;
        synchronized (OneSecRoom.LOCK) {
            if (mRoom == null || !mConnected || !seesLocked(sender) || mutesVideoOfLocked(sender.mUserId)) {
                return;
            }
            id = sender.mUserId;
            from = sender.mRoom.name;
            long bytes = (long) width * height * 3 / 2;
            Inbound in = inboundLocked(sender);
            in.videoBytes += bytes;
            in.periodVideoBytes += bytes;
            in.periodVideoFrames++;
            in.width = width;
            in.height = height;
            in.latencySum += SystemClock.uptimeMillis() - sentAt;
            in.latencyCount++;
            mVideoRecvBytes += bytes;
            mVideoRecvFrames++;
            first = !in.hasVideo;
            in.hasVideo = true;
            rd = mRenderDelegates.get(id);
            boolean target = rd != null || mRemoteViews.containsKey(id);
            play = target && !in.playing;
            if (target) {
                in.playing = true;
            }
            start = rd != null && mRenderStarted.add(id);
        }
        if (first && mDelegate != null) {
            mDelegate.onRoomHasVideo(from, id);
        }
        if (rd != null) {
            if (start) {
                rd.onRenderStart(eglContext instanceof EGLContext ? (EGLContext) eglContext : null);
            }
            rd.onPreRenderTextureFrame(texture, width, height);
        }
        if (play && mDelegate != null) {
            mDelegate.onVideoPlay(from, id);
        }
    }

    /**
     * Frames sent after this are counted at this size (the size the SDK would scale them to); a
     * null size keeps the texture's own size. The bitrate (kbit/s) is kept as the asked-for rate.
     */
    public void setCustomVideoParam(TXILiveRoomDefine.TXILiveSize size, int bitrate) {
        synchronized (OneSecRoom.LOCK) {
            if (size != null && size.width > 0 && size.height > 0) {
                mCustomWidth = size.width;
                mCustomHeight = size.height;
            }
            mVideoTargetKbps = bitrate;
        }
    }

    /**
     * With the small stream on, members who asked for stream type 1 get this client's frames at
     * the small size and at most fps frames a second.
     */
    public int enableEncSmallVideoStream(boolean enable, TXILiveRoomDefine.TXILiveSize size, int fps, int bitrate) {
        if (enable && (size == null || size.width <= 0 || size.height <= 0 || fps <= 0 || bitrate <= 0)) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (OneSecRoom.LOCK) {
            mSmallStream = enable;
            if (enable) {
                mSmallWidth = size.width;
                mSmallHeight = size.height;
                mSmallFps = fps;
            }
        }
        return 0;
    }

    /**
     * 0 big, 1 small: the stream asked for from every remote anchor without its own choice.
     */
    public int setPriorRemoteVideoStreamType(int type) {
        if (type != 0 && type != 1) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (OneSecRoom.LOCK) {
            mPriorStreamType = type;
        }
        return 0;
    }

    public int setRemoteVideoStreamType(String userId, int type) {
        if (type != 0 && type != 1 || userId == null) {
            return ERR_INVALID_ARGUMENT;
        }
        long id;
        try {
            id = Long.parseLong(userId.trim());
        } catch (NumberFormatException e) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (OneSecRoom.LOCK) {
            mRemoteStreamTypes.put(id, type);
        }
        return 0;
    }

    public void setVideoRenderDelegate(long userId, TXILiveRoomVideoRenderDelegate delegate) {
        synchronized (OneSecRoom.LOCK) {
            if (mRenderDelegates.get(userId) != delegate) {
                stopRenderLocked(userId);
            }
            if (delegate == null) {
                mRenderDelegates.remove(userId);
            } else {
                mRenderDelegates.put(userId, delegate);
            }
        }
    }

    public void startRemoteRender(long userId, SurfaceView view) {
        synchronized (OneSecRoom.LOCK) {
            if (view != null) {
                mRemoteViews.put(userId, view);
            }
        }
    }

    /**
     * Ends rendering of that user: its view and render delegate are dropped (the delegate gets
     * onRenderStop if it had started).
     */
    public void stopRemoteRender(long userId) {
        synchronized (OneSecRoom.LOCK) {
            stopRenderLocked(userId);
            mRenderDelegates.remove(userId);
            mRemoteViews.remove(userId);
            Inbound in = mInbound.get(userId);
            if (in != null) {
                in.playing = false;
            }
        }
    }

    /**
     * Nothing is drawn, so the view size changes nothing.
     */
    public void setSurfaceSize(long userId, int width, int height) {
    }

    // ---------------------------------------------------------------- audio

    public void setAudioDelegate(TXILiveRoomAudioDelegateAdapter delegate) {
        mAudioDelegate = delegate;
    }

    /**
     * Linear gain on the microphone PCM (clipped), e.g. 1.3 makes it 1.3 times as loud.
     */
    public void setMicVolume(float v) {
        synchronized (OneSecRoom.LOCK) {
            mMicVolume = Math.max(0f, v);
        }
    }

    public void setPlaybackVolume(float v) {
        synchronized (OneSecRoom.LOCK) {
            mPlaybackVolume = Math.max(0f, v);
        }
    }

    /**
     * Interval of onReportAudioVolumeIndicationOfSpeakers in ms; 0 or less stops it.
     */
    public void setAudioVolumeIndication(int interval) {
        synchronized (OneSecRoom.LOCK) {
            mVolumeInterval = interval;
            mHandler.removeCallbacks(mVolumeTick);
            if (mRoom != null && interval > 0) {
                mSentSumSquares = 0;
                mSentSamples = 0;
                mHandler.postAtTime(mVolumeTick, SystemClock.uptimeMillis() + interval);
            }
        }
    }

    /**
     * A block is this many audio ticks of a remote anchor (43, about a second, at first); a block
     * with at least the threshold (1 at first) of empty ticks counts in audioExpandBlockCnt.
     */
    public void setAudioExpandCountPerBlock(int count) {
        if (count > 0) {
            synchronized (OneSecRoom.LOCK) {
                mExpandCountPerBlock = count;
            }
        }
    }

    public void setAudioExpandBlockThreshold(int th) {
        if (th > 0) {
            synchronized (OneSecRoom.LOCK) {
                mExpandThreshold = th;
            }
        }
    }

    /**
     * 0 speaker, 1 earpiece (AudioManager.setSpeakerphoneOn).
     */
    public void setAudioMode(int mode) {
        AudioManager am = audioManager();
        if (am != null && (mode == 0 || mode == 1)) {
            am.setSpeakerphoneOn(mode == 0);
        }
    }

    /**
     * 0 VoIP (AudioManager.MODE_IN_COMMUNICATION), 1 media (MODE_NORMAL).
     */
    public void setVolumeType(int type) {
        AudioManager am = audioManager();
        if (am != null && (type == 0 || type == 1)) {
            am.setMode(type == 0 ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        }
    }

    private AudioManager audioManager() {
        return mContext == null ? null : (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Mixes the audio received from these remote users into what this client sends.
     */
    public void setLocalMixConfig(TXILiveRoomDefine.TXILiveRoomLocalMixConfig config) {
        synchronized (OneSecRoom.LOCK) {
            mLocalMixUsers.clear();
            if (config != null && config.mixUsers != null) {
                for (TXILiveRoomDefine.TXILiveRoomLocalMixUser u : config.mixUsers) {
                    if (u != null && u.userId != mUserId) {
                        mLocalMixUsers.add(u.userId);
                    }
                }
            }
        }
    }

    public void clearLocalMixConfig() {
        synchronized (OneSecRoom.LOCK) {
            mLocalMixUsers.clear();
        }
    }

    private void openMicLocked() {
        if (mMic != null) {
            return;
        }
        AudioRecord mic = null;
        try {
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, FRAME_BYTES * 4));
            if (mic.getState() == AudioRecord.STATE_INITIALIZED) {
                mic.startRecording();
                mMic = mic;
                return;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "microphone: " + e);
        }
        if (mic != null) {
            mic.release();
        }
        final long id = mUserId;
        raise(d -> d.onWarning(id, WARN_MICROPHONE, "microphone could not be opened, sending silence"));
    }

    private void closeMicLocked() {
        if (mMic != null) {
            try {
                mMic.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "microphone: " + e);
            }
            mMic.release();
            mMic = null;
        }
    }

    // ---------------------------------------------------------------- clocks

    private void resetCountersLocked() {
        mAudioCaptureBytes = 0;
        mAudioSentBytes = 0;
        mVideoSentBytes = 0;
        mVideoSentFrames = 0;
        mPeriodAudioSent = 0;
        mPeriodVideoSent = 0;
        mPeriodVideoFrames = 0;
        mLastWidth = 0;
        mLastHeight = 0;
        mSentSumSquares = 0;
        mSentSamples = 0;
        mAudioRecvBytes = 0;
        mVideoRecvBytes = 0;
        mVideoRecvFrames = 0;
        mAudioSendKbps = 0;
        mVideoSendKbps = 0;
        mVideoSendFps = 0;
        mAudioRecvKbps = 0;
        mVideoRecvKbps = 0;
        mQosFps = 0;
        mQosKbps = 0;
        mMsgWindowStart = -1;
        mMsgMissed = 0;
    }

    private void startClocksLocked() {
        long now = SystemClock.uptimeMillis();
        mAudioClockStart = now;
        mAudioFrameIndex = 0;
        mPeriodStart = now;
        mPrevCpuTicks = readCpuTicks();
        mHandler.postAtTime(mAudioTick, audioTickTime(1));
        mHandler.postAtTime(mStatusTick, now + STATUS_INTERVAL_MS);
        if (mVolumeInterval > 0) {
            mHandler.postAtTime(mVolumeTick, now + mVolumeInterval);
        }
    }

    private void stopClocksLocked() {
        mHandler.removeCallbacks(mAudioTick);
        mHandler.removeCallbacks(mStatusTick);
        mHandler.removeCallbacks(mVolumeTick);
    }

    private long audioTickTime(long index) {
        return mAudioClockStart + index * FRAME_SAMPLES * 1000L / SAMPLE_RATE;
    }

    /**
     * One audio tick: play one frame of every remote anchor, then (anchors) capture, hand to the
     * audio delegate and send one frame.
     */
    private void audioTick() {
        final TXILiveRoomAudioDelegateAdapter ad = mAudioDelegate;
        final List<Long> ids = new ArrayList<Long>();
        final List<byte[]> played = new ArrayList<byte[]>();
        final List<Long> firstPlayed = new ArrayList<Long>();
        final boolean capture;
        final float playbackVolume;
        synchronized (OneSecRoom.LOCK) {
            if (mRoom == null) {
                return;
            }
            mAudioFrameIndex++;
            mHandler.postAtTime(mAudioTick, audioTickTime(mAudioFrameIndex + 1));
            for (Inbound in : mInbound.values()) {
                long id = in.sender.mUserId;
                if (mutesAudioOfLocked(id)) {
                    continue;
                }
                boolean live = in.firstAudioPlayed && in.sender.sendsAudioLocked();
                if (!in.audioStarted && in.audio.size() >= PREBUFFER_FRAMES) {
                    in.audioStarted = true;
                }
                byte[] frame = in.audioStarted ? in.audio.poll() : null;
                if (frame == null) {
                    in.audioStarted = false;
                    countTickLocked(in, live, true);
                    continue;
                }
                countTickLocked(in, live, false);
                double sum = sumSquares(frame);
                in.sumSquares += sum;
                in.samples += frame.length / 2;
                if (!in.firstAudioPlayed) {
                    in.firstAudioPlayed = true;
                    firstPlayed.add(id);
                }
                ids.add(id);
                played.add(frame);
            }
            capture = mRole == ROLE_ANCHOR;
            playbackVolume = mPlaybackVolume;
        }
        if (ad != null) {
            byte[] mix = new byte[FRAME_BYTES];
            for (int i = 0; i < ids.size(); i++) {
                ad.onPlayPcmData(ids.get(i), audioFrame(played.get(i).clone()));
                mixInto(mix, played.get(i), playbackVolume);
            }
            ad.onPlaybackAudioFrame(audioFrame(mix));
        }
        for (final Long id : firstPlayed) {
            if (mDelegate != null) {
                mDelegate.onEvent(id, EVT_FIRST_AUDIO_PLAYED, "first audio frame played");
            }
        }
        if (capture) {
            captureAndSend(ad, ids, played);
        }
    }

    private void countTickLocked(Inbound in, boolean live, boolean empty) {
        if (!live) {
            return;
        }
        if (empty) {
            in.periodUnderruns++;
            in.blockUnderruns++;
        }
        if (++in.blockFrames >= mExpandCountPerBlock) {
            if (in.blockUnderruns >= mExpandThreshold) {
                in.periodExpandBlocks++;
            }
            in.blockFrames = 0;
            in.blockUnderruns = 0;
        }
    }

    private void captureAndSend(TXILiveRoomAudioDelegateAdapter ad, List<Long> ids, List<byte[]> played) {
        byte[] pcm = new byte[FRAME_BYTES];
        AudioRecord mic;
        float gain;
        Set<Long> localMix;
        synchronized (OneSecRoom.LOCK) {
            mic = mMic;
            gain = mMicVolume;
            localMix = new HashSet<Long>(mLocalMixUsers);
            mAudioCaptureBytes += FRAME_BYTES;
        }
        if (mic != null) {
            try {
                mic.read(pcm, 0, FRAME_BYTES, AudioRecord.READ_NON_BLOCKING);
            } catch (IllegalStateException e) {
                Log.w(TAG, "microphone: " + e);
            }
        }
        scale(pcm, gain);
        TXILiveRoomDefine.TXILiveRoomAudioFrame frame = audioFrame(pcm);
        if (ad != null) {
            ad.onRecordAudioFrame(frame);
        }
        byte[] out = frame.audioData != null ? frame.audioData : pcm;
        for (int i = 0; i < ids.size(); i++) {
            if (localMix.contains(ids.get(i))) {
                mixInto(out, played.get(i), 1f);
            }
        }
        synchronized (OneSecRoom.LOCK) {
            if (!sendsAudioLocked()) {
                return;
            }
            // What is sent and counted is raw PCM, not encoded audio: 2048 bytes per tick at about
            // 43.07 ticks a second, so an anchor sending the whole period reports 44100 * 2 * 8 =
            // 705600 bit/s, 706 kbit/s. The SDK's figures would be of compressed audio.
            mAudioSentBytes += out.length;
            mPeriodAudioSent += out.length;
            mSentSumSquares += sumSquares(out);
            mSentSamples += out.length / 2;
            for (OneSecAdapter r : viewersLocked()) {
                r.receiveAudioLocked(this, out);
            }
        }
    }

    private void receiveAudioLocked(OneSecAdapter sender, byte[] pcm) {
        if (!mConnected || mutesAudioOfLocked(sender.mUserId)) {
            return;
        }
        Inbound in = inboundLocked(sender);
        in.periodArrived++;
        if (in.audio.size() >= MAX_QUEUED_FRAMES) {
            in.audio.poll();
            in.periodLost++;
        }
        in.audio.add(pcm.clone());
        in.audioBytes += pcm.length;
        in.periodAudioBytes += pcm.length;
        mAudioRecvBytes += pcm.length;
    }

    private void statusTick() {
        final boolean up = networkUp();
        final long[] cpu = readCpuTicks();
        final ArrayList<TXILiveRoomDefine.TXILiveRoomStatus> list = new ArrayList<TXILiveRoomDefine.TXILiveRoomStatus>();
        final String name;
        final long self;
        final boolean warn;
        final boolean back;
        boolean qos = false;
        final int fps;
        final int kbps;
        synchronized (OneSecRoom.LOCK) {
            if (mRoom == null) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            mHandler.postAtTime(mStatusTick, now + STATUS_INTERVAL_MS);
            double secs = Math.max(1, now - mPeriodStart) / 1000.0;
            mPeriodStart = now;
            name = mRoom.name;
            self = mUserId;
            warn = !up;
            back = up && !mConnected;
            mConnected = up;
            if (!up) {
                for (Inbound in : mInbound.values()) {
                    in.audio.clear();
                    in.audioStarted = false;
                }
            }

            TXILiveRoomDefine.TXILiveRoomStatus own = new TXILiveRoomDefine.TXILiveRoomStatus();
            own.userId = mUserId;
            if (cpu != null && mPrevCpuTicks != null && cpu[1] > mPrevCpuTicks[1]) {
                long total = cpu[1] - mPrevCpuTicks[1];
                own.appCpu = (int) (100 * (cpu[0] - mPrevCpuTicks[0]) / total);
                own.sysCpu = (int) (100 * (total - (cpu[2] - mPrevCpuTicks[2])) / total);
            }
            mPrevCpuTicks = cpu;
            mAudioSendKbps = kbps(mPeriodAudioSent, secs);
            mVideoSendKbps = kbps(mPeriodVideoSent, secs);
            mVideoSendFps = (int) Math.round(mPeriodVideoFrames / secs);
            own.audioBitrate = mAudioSendKbps;
            own.videoBitrate = mVideoSendKbps;
            own.videoFps = mVideoSendFps;
            // Every frame is sent whole, so a group of pictures is one frame.
            own.videoGop = mPeriodVideoFrames > 0 ? 1 : 0;
            own.videoWidth = mLastWidth;
            own.videoHeight = mLastHeight;
            own.audioCaptureBytes = mAudioCaptureBytes;
            // With no encoder, the encode and total counts are the same raw bytes sent, about
            // 88200 bytes a second of audio for an anchor that sends throughout.
            own.audioEncodeBytes = mAudioSentBytes;
            own.videoEncodeBytes = mVideoSentBytes;
            own.audioTotalBytes = mAudioSentBytes;
            own.videoTotalBytes = mVideoSentBytes;
            list.add(own);
            fps = mVideoSendFps;
            kbps = mVideoSendKbps;
            if (mRole == ROLE_ANCHOR && (fps != mQosFps || kbps != mQosKbps)) {
                qos = true;
                mQosFps = fps;
                mQosKbps = kbps;
            }
            mPeriodAudioSent = 0;
            mPeriodVideoSent = 0;
            mPeriodVideoFrames = 0;

            long audioRecv = 0;
            long videoRecv = 0;
            for (OneSecAdapter anchor : visibleAnchorsLocked()) {
                TXILiveRoomDefine.TXILiveRoomStatus s = new TXILiveRoomDefine.TXILiveRoomStatus();
                s.userId = anchor.mUserId;
                Inbound in = mInbound.get(anchor.mUserId);
                if (in != null && in.sender == anchor) {
                    audioRecv += in.periodAudioBytes;
                    videoRecv += in.periodVideoBytes;
                    s.audioBitrate = kbps(in.periodAudioBytes, secs);
                    s.videoBitrate = kbps(in.periodVideoBytes, secs);
                    s.videoFps = (int) Math.round(in.periodVideoFrames / secs);
                    s.videoWidth = in.width;
                    s.videoHeight = in.height;
                    s.audioCacheDuration = (int) (in.audio.size() * FRAME_SAMPLES * 1000L / SAMPLE_RATE);
                    s.videoCacheDuration = in.latencyCount > 0 ? (int) (in.latencySum / in.latencyCount) : 0;
                    s.audioBlockCount = in.periodUnderruns;
                    s.audioExpandBlockCnt = in.periodExpandBlocks;
                    // The only loss counted is frames this client dropped from its own full queue
                    // (over 43 per sender); no network loss can occur in process, whereas the SDK
                    // reports loss on the network path.
                    s.upLossRate = in.periodArrived > 0 ? in.periodLost * 100 / in.periodArrived : 0;
                    s.audioTotalBytes = in.audioBytes;
                    s.videoTotalBytes = in.videoBytes;
                    in.periodAudioBytes = 0;
                    in.periodVideoBytes = 0;
                    in.periodVideoFrames = 0;
                    in.latencySum = 0;
                    in.latencyCount = 0;
                    in.periodUnderruns = 0;
                    in.periodExpandBlocks = 0;
                    in.periodArrived = 0;
                    in.periodLost = 0;
                }
                list.add(s);
            }
            mAudioRecvKbps = kbps(audioRecv, secs);
            mVideoRecvKbps = kbps(videoRecv, secs);
        }
        TXILiveRoomDelegateAdapter d = mDelegate;
        if (d == null) {
            return;
        }
        d.onStatus(name, list);
        if (qos) {
            d.onRoomVideoQosChanged(name, fps, kbps);
        }
        if (warn) {
            d.onWarning(self, WARN_NETWORK_LOST, "network unavailable");
        }
        if (back) {
            d.onEvent(self, EVT_NETWORK_BACK, "network available again");
        }
    }

    private void volumeTick() {
        final List<TXIAudioVolumeInfo> speakers = new ArrayList<TXIAudioVolumeInfo>();
        synchronized (OneSecRoom.LOCK) {
            if (mRoom == null || mVolumeInterval <= 0) {
                return;
            }
            mHandler.postAtTime(mVolumeTick, SystemClock.uptimeMillis() + mVolumeInterval);
            addSpeaker(speakers, mUserId, mSentSumSquares, mSentSamples);
            mSentSumSquares = 0;
            mSentSamples = 0;
            for (Inbound in : mInbound.values()) {
                addSpeaker(speakers, in.sender.mUserId, in.sumSquares, in.samples);
                in.sumSquares = 0;
                in.samples = 0;
            }
        }
        TXILiveRoomAudioDelegateAdapter ad = mAudioDelegate;
        if (ad != null) {
            ad.onReportAudioVolumeIndicationOfSpeakers(speakers);
        }
    }

    private static void addSpeaker(List<TXIAudioVolumeInfo> speakers, long userId, double sumSquares, long samples) {
        if (samples <= 0) {
            return;
        }
        int volume = (int) Math.min(100, Math.round(Math.sqrt(sumSquares / samples) * 100 / 32768));
        if (volume > 0) {
            TXIAudioVolumeInfo info = new TXIAudioVolumeInfo();
            info.userId = userId;
            info.volume = volume;
            speakers.add(info);
        }
    }

    private boolean networkUp() {
        if (mContext == null) {
            return true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    /**
     * {process ticks, all ticks, idle ticks} from /proc, or null where /proc can't be read.
     */
    private static long[] readCpuTicks() {
        try {
            String self = firstLine("/proc/self/stat");
            String all = firstLine("/proc/stat");
            if (self == null || all == null) {
                return null;
            }
            // Fields after the command name start with the state (field 3); utime and stime are
            // fields 14 and 15.
            String[] f = self.substring(self.lastIndexOf(')') + 2).split(" ");
            long proc = Long.parseLong(f[11]) + Long.parseLong(f[12]);
            String[] c = all.trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < c.length && i <= 8; i++) {
                total += Long.parseLong(c[i]);
            }
            long idle = Long.parseLong(c[4]) + (c.length > 5 ? Long.parseLong(c[5]) : 0);
            return new long[]{proc, total, idle};
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String firstLine(String path) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(path));
        try {
            return r.readLine();
        } finally {
            r.close();
        }
    }

    private static int kbps(long bytes, double secs) {
        return (int) Math.round(bytes * 8 / secs / 1000);
    }

    // ---------------------------------------------------------------- messages

    /**
     * Reaches every member who sees this client (onRecvStreamMessage). Anchors only, at most 1024
     * bytes; over 30 messages or 8 KB in a second the message is dropped (false) and the receivers
     * get onStreamMessageError with the count missed since the last delivered one.
     */
    public boolean sendStreamMessage(final int streamId, byte[] data, boolean reliable, boolean ordered) {
        synchronized (OneSecRoom.LOCK) {
            // The reliable and ordered flags are not read: every delivered message is posted to
            // each receiver's main-looper Handler in send order, whereas the SDK uses them to
            // choose how the message travels.
            if (mDestroyed || mRoom == null || mRole != ROLE_ANCHOR || !mConnected || data == null || data.length == 0 || data.length > MAX_MESSAGE_BYTES) {
                return false;
            }
            final String from = mRoom.name;
            final long id = mUserId;
            long now = SystemClock.uptimeMillis();
            if (mMsgWindowStart < 0 || now - mMsgWindowStart >= 1000) {
                mMsgWindowStart = now;
                mMsgCount = 0;
                mMsgBytes = 0;
            }
            if (mMsgCount >= MAX_MESSAGES_PER_SECOND || mMsgBytes + data.length > MAX_MESSAGE_BYTES_PER_SECOND) {
                final int missed = ++mMsgMissed;
                for (OneSecAdapter r : viewersLocked()) {
                    r.raise(d -> d.onStreamMessageError(from, id, streamId, ERR_MESSAGE_RATE, missed));
                }
                return false;
            }
            mMsgCount++;
            mMsgBytes += data.length;
            mMsgMissed = 0;
            for (OneSecAdapter r : viewersLocked()) {
                final byte[] copy = data.clone();
                r.raise(d -> d.onRecvStreamMessage(from, id, streamId, copy));
            }
            return true;
        }
    }

    /**
     * Reaches every member who sees this client and receives audio messages (onRecvMessage).
     * Anchors only.
     */
    public boolean sendMessageEx(byte[] data) {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed || mRoom == null || mRole != ROLE_ANCHOR || !mConnected || data == null || data.length == 0) {
                return false;
            }
            final String from = mRoom.name;
            final long id = mUserId;
            for (OneSecAdapter r : viewersLocked()) {
                if (!r.mAudioMessageEnabled) {
                    continue;
                }
                final byte[] copy = data.clone();
                r.raise(d -> d.onRecvMessage(from, id, copy));
            }
            return true;
        }
    }

    /**
     * Whether this client receives the messages of sendMessageEx (on at creation).
     */
    public void enableAudioMessage(boolean enable) {
        synchronized (OneSecRoom.LOCK) {
            mAudioMessageEnabled = enable;
        }
    }

    // ---------------------------------------------------------------- CDN and cloud mix

    /**
     * Publishes this client's stream to an rtmp:// URL. Before joining, or as audience, the URL is
     * kept and published once the client is an anchor in a room. One client owns a URL at a time;
     * a new URL replaces this client's previous one.
     */
    public void startPublishCDNStream(String url) {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            if (url == null || !url.startsWith("rtmp://") || url.length() <= "rtmp://".length()) {
                log("startPublishCDNStream refused " + url);
                raise(d -> d.onStartPublishCDNStream(ERR_CDN_URL, "not an rtmp:// URL"));
                return;
            }
            if (mRoom == null || mRole != ROLE_ANCHOR) {
                mPendingCdnUrl = url;
                return;
            }
            startCdnLocked(url);
        }
    }

    private void startCdnLocked(String url) {
        mPendingCdnUrl = null;
        OneSecAdapter owner = OneSecRoom.cdnOwner(url);
        if (owner != null && owner != this) {
            log("startPublishCDNStream " + url + " in use");
            raise(d -> d.onStartPublishCDNStream(ERR_CDN_URL_IN_USE, "URL is published by another client"));
            return;
        }
        if (mCdnUrl != null && !mCdnUrl.equals(url)) {
            OneSecRoom.releaseCdn(mCdnUrl, this);
        }
        mCdnUrl = url;
        OneSecRoom.claimCdn(url, this);
        log("startPublishCDNStream " + url);
        raise(d -> d.onStartPublishCDNStream(0, ""));
    }

    public void stopPublishCDNStream() {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            final int code = mCdnUrl == null && mPendingCdnUrl == null ? ERR_NOT_PUBLISHING : 0;
            if (mCdnUrl != null) {
                OneSecRoom.releaseCdn(mCdnUrl, this);
                mCdnUrl = null;
            }
            mPendingCdnUrl = null;
            log("stopPublishCDNStream result " + code);
            raise(d -> d.onStopPublishCDNStream(code, code == 0 ? "" : "not publishing"));
        }
    }

    /**
     * Checks the layout (anchor in a room, canvas and every tile above 0, at least one tile) and
     * answers through onSetMixTranscodingConfig.
     */
    public void setMixTranscodingConfig(TXILiveRoomDefine.TXILiveRoomTranscodingConfig config) {
        int err = 0;
        String msg = "";
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            if (mRoom == null) {
                err = ERR_NOT_IN_ROOM;
                msg = "not in a room";
            } else if (mRole != ROLE_ANCHOR) {
                err = ERR_NOT_ANCHOR;
                msg = "not an anchor";
            } else if (config == null || config.videoWidth <= 0 || config.videoHeight <= 0) {
                err = ERR_MIX_CONFIG;
                msg = "canvas size must be above 0";
            } else if (config.mixUsers == null || config.mixUsers.isEmpty()) {
                err = ERR_MIX_CONFIG;
                msg = "no mix users";
            } else {
                // A layout that passes these checks only gets code 0: nothing is mixed or
                // published from it here, where the SDK would start a mixed stream on its servers.
                for (TXILiveRoomDefine.TXILiveRoomMixUser u : config.mixUsers) {
                    if (u == null || u.width <= 0 || u.height <= 0) {
                        err = ERR_MIX_CONFIG;
                        msg = "mix user size must be above 0";
                        break;
                    }
                }
            }
        }
        log("setMixTranscodingConfig result " + err + " " + msg);
        final int code = err;
        final String text = msg;
        raise(d -> d.onSetMixTranscodingConfig(code, text));
    }

    public void clearMixTranscodingConfig() {
        final int code;
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return;
            }
            code = mRoom == null ? ERR_NOT_IN_ROOM : 0;
        }
        raise(d -> d.onClearMixTranscodingConfig(code, code == 0 ? "" : "not in a room"));
    }

    // ---------------------------------------------------------------- statistics, log

    public TXILiveRoomDefine.TXILiveRoomAVStatistic getAVStatistic() {
        TXILiveRoomDefine.TXILiveRoomAVStatistic s = new TXILiveRoomDefine.TXILiveRoomAVStatistic();
        synchronized (OneSecRoom.LOCK) {
            s.audioSendBytes = mAudioSentBytes;
            s.videoSendBytes = mVideoSentBytes;
            s.videoSendFrames = mVideoSentFrames;
            s.audioRecvBytes = mAudioRecvBytes;
            s.videoRecvBytes = mVideoRecvBytes;
            s.videoRecvFrames = mVideoRecvFrames;
            s.audioSendKbps = mAudioSendKbps;
            s.videoSendKbps = mVideoSendKbps;
            s.videoSendFps = mVideoSendFps;
            s.audioRecvKbps = mAudioRecvKbps;
            s.videoRecvKbps = mVideoRecvKbps;
            s.videoSendWidth = mLastWidth;
            s.videoSendHeight = mLastHeight;
            s.videoTargetKbps = mVideoTargetKbps;
        }
        return s;
    }

    /**
     * The client's log lines are appended to this file (or to onesec.log in it when it is a
     * directory), besides android.util.Log.
     */
    public void setLogPath(String path) {
        mLogPath = path;
    }

    private void log(String line) {
        Log.i(TAG, "[" + mConfigUserId + "] " + line);
        String path = mLogPath;
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            file = new File(file, "onesec.log");
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            FileWriter w = new FileWriter(file, true);
            try {
                w.write(System.currentTimeMillis() + " [" + mConfigUserId + "] " + line + "\n");
            } finally {
                w.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "log file " + file + ": " + e);
        }
    }

    // ---------------------------------------------------------------- music and effects

    /**
     * Plays the music with android.media.MediaPlayer: onMusicPlayBegin once it starts,
     * onMusicPlayFinish when it completes (never when repeating), onMusicPlayError with the
     * player's error. The music is played locally; its samples are not decoded into the sent PCM.
     */
    public int playMusicWithUrl(String url, boolean repeat, int publish) {
        MediaPlayer old;
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return ERR_NOT_IN_ROOM;
            }
            old = mMusic;
            mMusic = null;
            mMusicPrepared = false;
        }
        if (old != null) {
            old.release();
        }
        final MediaPlayer player = openPlayer(url);
        if (player == null) {
            raiseAudio(d -> d.onMusicPlayError(ERR_MEDIA_SOURCE));
            return ERR_MEDIA_SOURCE;
        }
        player.setLooping(repeat);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (OneSecRoom.LOCK) {
                    if (mp != mMusic) {
                        return;
                    }
                    mMusicPrepared = true;
                    mp.setVolume(mMusicVolume, mMusicVolume);
                    applyPitch(mp, mMusicPitch);
                    mp.start();
                }
                raiseAudio(d -> d.onMusicPlayBegin());
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (OneSecRoom.LOCK) {
                    if (mp != mMusic) {
                        return;
                    }
                }
                raiseAudio(d -> d.onMusicPlayFinish());
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, final int what, int extra) {
                synchronized (OneSecRoom.LOCK) {
                    if (mp != mMusic) {
                        return true;
                    }
                    mMusic = null;
                    mMusicPrepared = false;
                }
                mp.release();
                raiseAudio(d -> d.onMusicPlayError(what));
                return true;
            }
        });
        synchronized (OneSecRoom.LOCK) {
            mMusic = player;
        }
        player.prepareAsync();
        return 0;
    }

    private static MediaPlayer openPlayer(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
            return player;
        } catch (IOException e) {
            Log.w(TAG, "media source " + source + ": " + e);
        } catch (RuntimeException e) {
            Log.w(TAG, "media source " + source + ": " + e);
        }
        player.release();
        return null;
    }

    private static void applyPitch(MediaPlayer player, int semitones) {
        if (semitones == 0) {
            return;
        }
        try {
            player.setPlaybackParams(new PlaybackParams().setPitch((float) Math.pow(2, semitones / 12.0)));
        } catch (RuntimeException e) {
            Log.w(TAG, "music pitch: " + e);
        }
    }

    public void pauseMusic() {
        synchronized (OneSecRoom.LOCK) {
            if (mMusic != null && mMusicPrepared && mMusic.isPlaying()) {
                mMusic.pause();
            }
        }
    }

    public void resumeMusic() {
        synchronized (OneSecRoom.LOCK) {
            if (mMusic != null && mMusicPrepared && !mMusic.isPlaying()) {
                mMusic.start();
            }
        }
    }

    public void stopMusic() {
        MediaPlayer player;
        synchronized (OneSecRoom.LOCK) {
            player = mMusic;
            mMusic = null;
            mMusicPrepared = false;
        }
        if (player != null) {
            player.release();
        }
    }

    /**
     * ms, 0 while no music is prepared.
     */
    public long getMusicDuration() {
        synchronized (OneSecRoom.LOCK) {
            return mMusic != null && mMusicPrepared ? Math.max(0, mMusic.getDuration()) : 0;
        }
    }

    public long getMusicCurrentPosition() {
        synchronized (OneSecRoom.LOCK) {
            return mMusic != null && mMusicPrepared ? Math.max(0, mMusic.getCurrentPosition()) : 0;
        }
    }

    /**
     * 0..1 (clipped), on the music player.
     */
    public void setMusicVolume(float v) {
        synchronized (OneSecRoom.LOCK) {
            mMusicVolume = Math.max(0f, Math.min(1f, v));
            if (mMusic != null) {
                mMusic.setVolume(mMusicVolume, mMusicVolume);
            }
        }
    }

    /**
     * Semitones, on the music player's playback parameters.
     */
    public void setMusicPitch(int pitch) {
        synchronized (OneSecRoom.LOCK) {
            mMusicPitch = pitch;
            if (mMusic != null && mMusicPrepared) {
                applyPitch(mMusic, pitch);
            }
        }
    }

    /**
     * Plays an effect file with its own android.media.MediaPlayer; 0, or -1401 when the file
     * can't be opened. Volumes are 0..100.
     */
    public int playEffectWithId(final int id, String path, boolean loop, boolean publish) {
        synchronized (OneSecRoom.LOCK) {
            if (mDestroyed) {
                return ERR_NOT_IN_ROOM;
            }
        }
        stopEffectWithId(id);
        MediaPlayer player = openPlayer(path);
        if (player == null) {
            return ERR_MEDIA_SOURCE;
        }
        player.setLooping(loop);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                synchronized (OneSecRoom.LOCK) {
                    if (mEffects.get(id) != mp) {
                        return;
                    }
                    float v = effectVolumeLocked(id);
                    mp.setVolume(v, v);
                    mp.start();
                }
            }
        });
        MediaPlayer.OnCompletionListener done = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (OneSecRoom.LOCK) {
                    if (mEffects.get(id) != mp) {
                        return;
                    }
                    mEffects.remove(id);
                }
                mp.release();
            }
        };
        player.setOnCompletionListener(done);
        synchronized (OneSecRoom.LOCK) {
            mEffects.put(id, player);
        }
        player.prepareAsync();
        return 0;
    }

    private float effectVolumeLocked(int id) {
        Double v = mEffectVolumes.get(id);
        return (float) (Math.min(100, v != null ? v : mEffectsVolume) / 100);
    }

    public void stopEffectWithId(int id) {
        MediaPlayer player;
        synchronized (OneSecRoom.LOCK) {
            player = mEffects.remove(id);
        }
        if (player != null) {
            player.release();
        }
    }

    public void stopAllEffect() {
        List<MediaPlayer> players;
        synchronized (OneSecRoom.LOCK) {
            players = new ArrayList<MediaPlayer>(mEffects.values());
            mEffects.clear();
        }
        for (MediaPlayer p : players) {
            p.release();
        }
    }

    public int setEffectsVolume(double volume) {
        if (volume < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (OneSecRoom.LOCK) {
            mEffectsVolume = volume;
            for (Iterator<Map.Entry<Integer, MediaPlayer>> it = mEffects.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Integer, MediaPlayer> e = it.next();
                float v = effectVolumeLocked(e.getKey());
                e.getValue().setVolume(v, v);
            }
        }
        return 0;
    }

    public int setVolumeOfEffect(int id, double volume) {
        if (volume < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        synchronized (OneSecRoom.LOCK) {
            mEffectVolumes.put(id, volume);
            MediaPlayer player = mEffects.get(id);
            if (player != null) {
                float v = effectVolumeLocked(id);
                player.setVolume(v, v);
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- helpers

    private void raise(final RoomCall call) {
        final TXILiveRoomDelegateAdapter d = mDelegate;
        if (d == null) {
            return;
        }
        mHandler.post(() -> call.on(d));
    }

    private void raiseAudio(final AudioCall call) {
        mHandler.post(() -> {
            TXILiveRoomAudioDelegateAdapter d = mAudioDelegate;
            if (d != null) {
                call.on(d);
            }
        });
    }

    private static TXILiveRoomDefine.TXILiveRoomAudioFrame audioFrame(byte[] pcm) {
        TXILiveRoomDefine.TXILiveRoomAudioFrame frame = new TXILiveRoomDefine.TXILiveRoomAudioFrame();
        frame.audioData = pcm;
        frame.audioSampleRate = SAMPLE_RATE;
        frame.audioChannels = 1;
        return frame;
    }

    private static double sumSquares(byte[] pcm) {
        double sum = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return sum;
    }

    private static void scale(byte[] pcm, float gain) {
        if (gain == 1f) {
            return;
        }
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            putSample(pcm, i, Math.round(s * gain));
        }
    }

    private static void mixInto(byte[] dst, byte[] src, float gain) {
        int n = Math.min(dst.length, src.length);
        for (int i = 0; i + 1 < n; i += 2) {
            int a = (short) ((dst[i] & 0xff) | (dst[i + 1] << 8));
            int b = (short) ((src[i] & 0xff) | (src[i + 1] << 8));
            putSample(dst, i, a + Math.round(b * gain));
        }
    }

    private static void putSample(byte[] pcm, int i, int s) {
        if (s > Short.MAX_VALUE) {
            s = Short.MAX_VALUE;
        } else if (s < Short.MIN_VALUE) {
            s = Short.MIN_VALUE;
        }
        pcm[i] = (byte) s;
        pcm[i + 1] = (byte) (s >> 8);
    }
}
