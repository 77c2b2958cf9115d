package io.agora.rtc.internal;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import io.agora.rtc.IAudioFrameObserver;
import io.agora.rtc.IMetadataObserver;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngineEx;
import io.agora.rtc.live.LiveTranscoding;
import io.agora.rtc.video.AgoraVideoFrame;
import io.agora.rtc.video.ChannelMediaInfo;
import io.agora.rtc.video.ChannelMediaRelayConfiguration;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

/**
 * Stand-in for the engine of the RTC SDK of this package (not served; its servers can't be had).
 * Its channels live in this process ({@link Channel}): engines created with the same app id that
 * join the same channel name see each other, so a second engine (a second register, or one made
 * with {@code RtcEngine.create}) is a remote member.
 *
 * Threading: every event handler callback, and the metadata observer's onMetadataReceived, is
 * posted to the main looper; the microphone capture, the playback mix, the volume indication and
 * the 2 s statistics run as timed tasks on the main looper, so a Robolectric test drives them with
 * {@code ShadowLooper.idleMainLooper()} / {@code idleFor(...)}. onReadyToSendMetadata,
 * getMaxMetadataSize and onSendSEI are asked on the thread that pushes the video frame. A
 * destroyed engine raises nothing new (what it posted before, like onLeaveChannel, still arrives).
 *
 * What is sent is really counted: a pushed video frame weighs what the encoder would make of it
 * (its I420 size, at most the per-frame share of the target bitrate of setVideoProfile; a quarter
 * more for the low stream when dual stream is on); audio is the 16-bit PCM captured from the
 * microphone through android.media.AudioRecord, handed to onRecordFrame (with mode 1 or 2 what the
 * observer leaves in the buffer is sent), and mixed into the receivers' onPlaybackFrame; stream
 * messages weigh their bytes. Statistics, qualities and volumes are computed from these.
 *
 * Live profile (1): only broadcasters (role 1) are announced to the others (onUserJoined) and
 * send media; an audience member (role 2) is not. Other profiles: everyone is a broadcaster.
 * Media, metadata and messages only pass between members with the same encryption secret and
 * mode; a message that can't be decrypted gives the receiver onStreamMessageError (120).
 *
 * The network is what android.net.ConnectivityManager reports, checked every 2 s while in a
 * channel: without a network the engine gets onConnectionStateChanged(4, 2), nothing flows, and
 * after 10 s onConnectionLost and the others see it go offline (reason 1); when the network is
 * back it rejoins (onConnectionStateChanged(3, 1), onRejoinChannelSuccess).
 *
 * Tokens: {@link #buildToken} stands for the app's token server (it holds the app certificate). A
 * channel is joined without a token or with a token made for its app id, name and uid (uid 0
 * fits any); any other gives onConnectionStateChanged(5, 8), an expired one (5, 9). 30 s before
 * the token expires the engine gets onTokenPrivilegeWillExpire(token); when it expires,
 * onRequestToken and (5, 9), and it drops out of the channel. renewToken takes a token that fits.
 *
 * Audio mixing and effects play their files with android.media.MediaPlayer (a file it can't open
 * gives warning 701 and mixing state 714); they are heard locally, not mixed into what is sent.
 */
public class RtcEngineImpl extends RtcEngineEx {

    public static final String SDK_VERSION = "2.9.0.standin";

    // Return codes.
    static final int ERR_FAILED = -1;
    static final int ERR_INVALID_ARGUMENT = -2;
    static final int ERR_NOT_READY = -3;
    static final int ERR_REFUSED = -5;
    static final int ERR_NOT_INITIALIZED = -7;
    static final int ERR_TOO_OFTEN = -12;
    static final int ERR_JOIN_CHANNEL_REJECTED = -17;

    // Codes carried by callbacks.
    static final int ERR_ALREADY_IN_USE = 19;
    static final int ERR_DECRYPTION_FAILED = 120;
    static final int ERR_ADM_START_RECORDING = 1012;
    static final int WARN_AUDIO_MIXING_OPEN_ERROR = 701;
    static final int MIXING_PLAYING = 710;
    static final int MIXING_PAUSED = 711;
    static final int MIXING_STOPPED = 713;
    static final int MIXING_FAILED = 714;

    static final int CONNECTION_DISCONNECTED = 1;
    static final int CONNECTION_CONNECTING = 2;
    static final int CONNECTION_CONNECTED = 3;
    static final int CONNECTION_RECONNECTING = 4;
    static final int CONNECTION_FAILED = 5;
    static final int CONNECTION_REASON_CONNECTING = 0;
    static final int CONNECTION_REASON_JOIN_SUCCESS = 1;
    static final int CONNECTION_REASON_INTERRUPTED = 2;
    static final int CONNECTION_REASON_BANNED_BY_SERVER = 3;
    static final int CONNECTION_REASON_LEAVE_CHANNEL = 5;
    static final int CONNECTION_REASON_INVALID_TOKEN = 8;
    static final int CONNECTION_REASON_TOKEN_EXPIRED = 9;
    static final int TOKEN_WARNING_MS = 30000;

    static final int OFFLINE_QUIT = 0;
    static final int OFFLINE_DROPPED = 1;
    static final int OFFLINE_BECOME_AUDIENCE = 2;

    static final int STREAM_STOPPED = 0;
    static final int STREAM_STARTING = 1;
    static final int STREAM_DECODING = 2;
    static final int STREAM_REASON_INTERNAL = 0;
    static final int STREAM_REASON_LOCAL_MUTED = 3;
    static final int STREAM_REASON_REMOTE_MUTED = 5;
    static final int STREAM_REASON_REMOTE_OFFLINE = 7;

    static final int RELAY_STATE_IDLE = 0;
    static final int RELAY_STATE_CONNECTING = 1;
    static final int RELAY_STATE_RUNNING = 2;
    static final int RELAY_STATE_FAILURE = 3;
    static final int RELAY_ERROR_SERVER_ERROR_RESPONSE = 1;
    static final int RELAY_EVENT_NETWORK_CONNECTED = 1;
    static final int RELAY_EVENT_JOINED_SRC_CHANNEL = 2;
    static final int RELAY_EVENT_JOINED_DEST_CHANNEL = 3;
    static final int RELAY_EVENT_SENT_TO_DEST_CHANNEL = 4;
    static final int RELAY_EVENT_RECEIVED_VIDEO_FROM_SRC = 5;
    static final int RELAY_EVENT_RECEIVED_AUDIO_FROM_SRC = 6;

    static final int QUALITY_UNKNOWN = 0;
    static final int QUALITY_EXCELLENT = 1;
    static final int QUALITY_DOWN = 6;

    static final int FORMAT_I420 = 1;
    static final int FORMAT_TEXTURE_2D = 10;

    static final int STATS_INTERVAL_MS = 2000;
    static final int CONNECTION_LOST_MS = 10000;
    static final int FREEZE_MS = 200;
    static final int MAX_METADATA_SIZE = 1024;
    static final int MAX_MESSAGE_SIZE = 1024;
    static final int MAX_DATA_STREAMS = 5;
    static final int MESSAGES_PER_SECOND = 30;
    static final int MESSAGE_BYTES_PER_SECOND = 6 * 1024;
    static final int MAX_CHANNEL_NAME = 64;

    private static final List<RtcEngineImpl> ENGINES = new ArrayList<>();
    /** The engine whose leaveChannel was called last on a thread: the one RtcEngine.destroy() releases. */
    private static final ThreadLocal<RtcEngineImpl> LAST_LEFT = new ThreadLocal<>();
    private static final Random UIDS = new Random();

    private final Context context;
    private final String appId;
    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean destroyed;

    // Configuration.
    private int channelProfile = 0;
    private int clientRole = 2;
    private boolean audioEnabled = true;
    private boolean videoEnabled = false;
    private boolean externalVideoSource;
    private int targetFrameRate = 15;
    private int targetBitrate = 400;
    private boolean dualStream;
    private final Map<Integer, Integer> remoteStreamTypes = new HashMap<>();
    private int recordRate = 44100;
    private int recordChannels = 1;
    private int recordMode = 2;
    private int recordSamples = 1024;
    private int playRate = 44100;
    private int playChannels = 1;
    private int playSamples = 1024;
    private int recordingVolume = 100;
    private int playbackVolume = 100;
    private boolean defaultRouteToSpeaker;
    private final Map<Integer, Float> uidPlayoutVolume = new HashMap<>();
    private String encryptionSecret;
    private String encryptionMode;
    private IAudioFrameObserver audioObserver;
    private IMetadataObserver metadataObserver;
    private int indicationInterval;
    private int indicationSmooth = 3;
    private final Map<Integer, Boolean> dataStreams = new HashMap<>();
    private final ArrayDeque<long[]> sentMessages = new ArrayDeque<>();
    private final Set<String> publishedUrls = new HashSet<>();

    // Local mutes.
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private boolean allRemoteAudioMuted;
    private boolean allRemoteVideoMuted;
    private final Set<Integer> mutedRemoteAudio = new HashSet<>();
    private final Set<Integer> mutedRemoteVideo = new HashSet<>();

    // Session in a channel.
    private Channel.Member own;
    boolean networkUp = true;
    private boolean joinedOnce;
    private boolean banned;
    private long joinCallTime;
    private long networkDownSince;
    private boolean connectionLost;
    private String token;
    /** When the token of the session expires; 0 without one. */
    private long tokenExpiresAt;
    private boolean tokenWarned;
    private final List<Channel.Member> relays = new ArrayList<>();
    private boolean relaySentVideo;
    private boolean relaySentAudio;
    private final Map<Integer, Remote> remotes = new LinkedHashMap<>();
    private boolean firstLocalFrameSent;
    private boolean recorderFailed;
    private AudioRecord recorder;
    private int recorderRate;
    private int recorderChannels;

    // Counters of the session (reset on join).
    private long txBytes;
    private long rxBytes;
    private long rxAudioBytes;
    private long rxVideoBytes;
    private int encodedFrames;
    private boolean lastFrameTexture;
    private long periodTx;
    private long periodRx;
    private long periodTxAudio;
    private long periodTxVideo;
    private long periodRxAudio;
    private long periodRxVideo;
    private int periodVideoFrames;
    private long lastStatsTime;
    private int reportedTargetBitrate = -1;
    private int reportedTargetFrameRate = -1;
    private long[] lastCpu;
    private int localPeak;
    private int mixPeak;
    private int smoothedLocalVolume;
    private int smoothedMixVolume;

    // Audio mixing and effects.
    private MediaPlayer mixingPlayer;
    private int mixingCyclesLeft;
    private boolean mixingPaused;
    private int mixingVolume = 100;
    private final Map<Integer, Effect> effects = new HashMap<>();
    private double effectsVolume = 100;

    private final Ticker statsTicker = new Ticker() {
        @Override
        void tick() {
            statsTick();
        }
    };
    private final Ticker captureTicker = new Ticker() {
        @Override
        void tick() {
            captureTick();
        }
    };
    private final Ticker playbackTicker = new Ticker() {
        @Override
        void tick() {
            playbackTick();
        }
    };
    private final Ticker indicationTicker = new Ticker() {
        @Override
        void tick() {
            indicationTick();
        }
    };

    public RtcEngineImpl(Context context, String appId, IRtcEngineEventHandler handler) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.appId = appId;
        this.handler = handler;
        List<MediaPlayer> players = new ArrayList<>();
        synchronized (Channel.LOCK) {
            // An engine made under another Application belongs to an earlier run of the app in
            // this process (each Robolectric test has its own Application): it is gone.
            List<RtcEngineImpl> stale = new ArrayList<>();
            for (RtcEngineImpl e : ENGINES) {
                if (e.context != this.context) {
                    e.destroyed = true;
                    stale.add(e);
                }
            }
            for (RtcEngineImpl e : stale) {
                players.addAll(e.releaseLocked());
            }
            ENGINES.add(this);
        }
        for (MediaPlayer p : players) {
            p.release();
        }
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onMediaEngineLoadSuccess();
            }
        });
    }

    /** RtcEngine.destroy(): see {@link io.agora.rtc.RtcEngine}. */
    public static void destroyEngines() {
        RtcEngineImpl target = LAST_LEFT.get();
        LAST_LEFT.remove();
        List<RtcEngineImpl> victims = new ArrayList<>();
        synchronized (Channel.LOCK) {
            if (target != null) {
                if (!target.destroyed) {
                    victims.add(target);
                }
            } else {
                victims.addAll(ENGINES);
            }
        }
        for (RtcEngineImpl e : victims) {
            e.release();
        }
    }

    private void release() {
        List<MediaPlayer> players;
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return;
            }
            destroyed = true;
            players = releaseLocked();
        }
        for (MediaPlayer p : players) {
            p.release();
        }
    }

    /** Leaves the channel without a word (the others see this user go) and frees the devices. */
    private List<MediaPlayer> releaseLocked() {
        List<MediaPlayer> players = new ArrayList<>();
        if (own != null) {
            leaveLocked();
        }
        ENGINES.remove(this);
        if (mixingPlayer != null) {
            players.add(mixingPlayer);
            mixingPlayer = null;
        }
        for (Effect e : effects.values()) {
            players.add(e.player);
        }
        effects.clear();
        return players;
    }

    // ------------------------------------------------------------------ channel

    @Override
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (TextUtils.isEmpty(channelName) || channelName.length() > MAX_CHANNEL_NAME) {
                return ERR_INVALID_ARGUMENT;
            }
            if (own != null) {
                return ERR_JOIN_CHANNEL_REJECTED;
            }
            long expiresAt = tokenExpiry(token, channelName, optionalUid);
            if (expiresAt <= SystemClock.elapsedRealtime()) {
                postConnectionState(CONNECTION_FAILED, expiresAt < 0 ? CONNECTION_REASON_INVALID_TOKEN : CONNECTION_REASON_TOKEN_EXPIRED);
                return 0;
            }
            Channel channel = Channel.obtain(appId, channelName);
            int uid = optionalUid;
            if (uid == 0) {
                do {
                    uid = 1 + UIDS.nextInt(Integer.MAX_VALUE - 1);
                } while (channel.find(uid) != null);
            } else {
                Channel.Member old = channel.find(uid);
                if (old != null && old.relay) {
                    return ERR_JOIN_CHANNEL_REJECTED;
                }
                if (old != null) {
                    old.engine.banLocked(CONNECTION_REASON_BANNED_BY_SERVER);
                }
            }
            own = new Channel.Member(channel, this, uid, false);
            this.token = token;
            tokenExpiresAt = TextUtils.isEmpty(token) ? 0 : expiresAt;
            tokenWarned = false;
            channel.members.add(own);
            joinCallTime = SystemClock.elapsedRealtime();
            joinedOnce = false;
            banned = false;
            connectionLost = false;
            firstLocalFrameSent = false;
            recorderFailed = false;
            resetCounters();
            postConnectionState(CONNECTION_CONNECTING, CONNECTION_REASON_CONNECTING);
            networkUp = isNetworkAvailable();
            networkDownSince = networkUp ? 0 : joinCallTime;
            if (networkUp) {
                connectLocked();
            }
            statsTicker.start(STATS_INTERVAL_MS);
            return 0;
        }
    }

    /** Makes the own membership reachable: first join or rejoin. */
    private void connectLocked() {
        own.connected = true;
        connectionLost = false;
        final String name = own.channel.name;
        final int uid = own.uid;
        final int elapsed = elapsed();
        postConnectionState(CONNECTION_CONNECTED, CONNECTION_REASON_JOIN_SUCCESS);
        if (!joinedOnce) {
            joinedOnce = true;
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onJoinChannelSuccess(name, uid, elapsed);
                }
            });
            if (defaultRouteToSpeaker) {
                setSpeakerphone(true);
            }
        } else {
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRejoinChannelSuccess(name, uid, elapsed);
                }
            });
        }
        sync(own.channel, OFFLINE_QUIT);
        syncRelays(OFFLINE_QUIT);
        startMediaTickers();
    }

    /**
     * The channel keeps one user per uid: when another engine joins with this uid, this one is
     * banned (onConnectionStateChanged(5, 3)) and drops out until it leaves; so does one whose
     * token expired (5, 9).
     */
    private void banLocked(int reason) {
        own.channel.members.remove(own);
        banned = true;
        postConnectionState(CONNECTION_FAILED, reason);
        disconnectLocked();
    }

    /** A token of the app's server for uid in channel of appId, valid for the given seconds. */
    public static String buildToken(String appId, String channel, int uid, int seconds) {
        return appId + "/" + channel + "/" + uid + "/" + (SystemClock.elapsedRealtime() + seconds * 1000L);
    }

    /** When the token expires if it lets uid into channel, Long.MAX_VALUE without a token, else -1. */
    private long tokenExpiry(String token, String channel, int uid) {
        if (TextUtils.isEmpty(token)) {
            return Long.MAX_VALUE;
        }
        String[] f = token.split("/");
        boolean fits = f.length == 4 && f[0].equals(appId) && f[1].equals(channel)
                && (f[2].equals("0") || f[2].equals(String.valueOf(uid)));
        return fits ? Long.parseLong(f[3]) : -1;
    }

    private void checkTokenLocked(long now) {
        if (tokenExpiresAt == 0 || banned) {
            return;
        }
        final String current = token;
        if (now >= tokenExpiresAt) {
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRequestToken();
                }
            });
            banLocked(CONNECTION_REASON_TOKEN_EXPIRED);
        } else if (!tokenWarned && now >= tokenExpiresAt - TOKEN_WARNING_MS) {
            tokenWarned = true;
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onTokenPrivilegeWillExpire(current);
                }
            });
        }
    }

    /** Takes the own membership out of reach (connection lost, banned). */
    private void disconnectLocked() {
        own.connected = false;
        clearRemotesLocked();
        sync(own.channel, OFFLINE_DROPPED);
        syncRelays(OFFLINE_DROPPED);
    }

    private void startMediaTickers() {
        captureTicker.start(recordSamples * 1000.0 / recordRate);
        playbackTicker.start(playSamples * 1000.0 / playRate);
        if (indicationInterval > 0) {
            indicationTicker.start(indicationInterval);
        }
    }

    @Override
    public int leaveChannel() {
        LAST_LEFT.set(this);
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (own == null) {
                return 0;
            }
            final IRtcEngineEventHandler.RtcStats stats = buildRtcStats(SystemClock.elapsedRealtime());
            leaveLocked();
            postConnectionState(CONNECTION_DISCONNECTED, CONNECTION_REASON_LEAVE_CHANNEL);
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onLeaveChannel(stats);
                }
            });
            return 0;
        }
    }

    private void leaveLocked() {
        stopRelaysLocked(false);
        for (String url : publishedUrls) {
            Channel.PUBLISHED_URLS.remove(url);
        }
        publishedUrls.clear();
        Channel channel = own.channel;
        channel.members.remove(own);
        own.connected = false;
        sync(channel, OFFLINE_QUIT);
        channel.dropIfEmpty();
        own = null;
        clearRemotesLocked();
        statsTicker.stop();
        captureTicker.stop();
        playbackTicker.stop();
        indicationTicker.stop();
        stopRecorder();
    }

    @Override
    public int renewToken(String token) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (TextUtils.isEmpty(token)) {
                return ERR_INVALID_ARGUMENT;
            }
            if (own != null && !banned) {
                long expiresAt = tokenExpiry(token, own.channel.name, own.uid);
                if (expiresAt <= SystemClock.elapsedRealtime()) {
                    return ERR_INVALID_ARGUMENT;
                }
                this.token = token;
                tokenExpiresAt = expiresAt;
                tokenWarned = false;
            }
            return 0;
        }
    }

    @Override
    public int setChannelProfile(int profile) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (profile < 0 || profile > 2) {
                return ERR_INVALID_ARGUMENT;
            }
            if (own != null) {
                return ERR_REFUSED;
            }
            channelProfile = profile;
            return 0;
        }
    }

    @Override
    public int setClientRole(int role) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (role != 1 && role != 2) {
                return ERR_INVALID_ARGUMENT;
            }
            final int old = clientRole;
            clientRole = role;
            if (own != null && old != role) {
                post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        h.onClientRoleChanged(old, role);
                    }
                });
                sync(own.channel, OFFLINE_BECOME_AUDIENCE);
                syncRelays(OFFLINE_BECOME_AUDIENCE);
            }
            return 0;
        }
    }

    private boolean isBroadcaster() {
        return channelProfile != 1 || clientRole == 1;
    }

    /** Whether the others see this member (own or relay) as a publisher. */
    boolean publishes(Channel.Member m) {
        if (destroyed || own == null || !own.connected || !isBroadcaster()) {
            return false;
        }
        return m == own || relays.contains(m);
    }

    private boolean sendsAudio() {
        return own != null && own.connected && networkUp && isBroadcaster() && audioEnabled && !localAudioMuted;
    }

    private boolean sendsVideo() {
        return own != null && own.connected && networkUp && isBroadcaster() && videoEnabled && !localVideoMuted;
    }

    /**
     * Brings every receiver of the channel up to date with who publishes there: users that
     * appeared are announced with onUserJoined (and their mutes), users that are gone with
     * onUserOffline(uid, reason).
     */
    private static void sync(Channel channel, int reason) {
        for (Channel.Member rm : channel.members) {
            if (rm.relay || !rm.connected) {
                continue;
            }
            RtcEngineImpl r = rm.engine;
            Iterator<Remote> it = r.remotes.values().iterator();
            while (it.hasNext()) {
                Remote x = it.next();
                if (channel.find(x.uid) != x.member || !x.member.isPublishing()) {
                    it.remove();
                    r.postRemoteGone(x, reason);
                }
            }
            for (Channel.Member m : channel.members) {
                if (m == rm || m.engine == r || r.remotes.containsKey(m.uid) || !m.isPublishing()) {
                    continue;
                }
                Remote x = new Remote(m, r);
                r.remotes.put(m.uid, x);
                final int uid = m.uid;
                final int elapsed = r.elapsed();
                r.post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        h.onUserJoined(uid, elapsed);
                    }
                });
                if (m.engine.localAudioMuted) {
                    r.postUserMuteAudio(uid, true);
                }
                if (m.engine.localVideoMuted) {
                    r.postUserMuteVideo(uid, true);
                }
            }
        }
    }

    private void syncRelays(int reason) {
        for (Channel.Member m : relays) {
            sync(m.channel, reason);
        }
    }

    private void postRemoteGone(Remote x, final int reason) {
        final int uid = x.uid;
        final int elapsed = elapsed();
        if (x.videoStarted && x.videoStopReason < 0) {
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRemoteVideoStateChanged(uid, STREAM_STOPPED, STREAM_REASON_REMOTE_OFFLINE, elapsed);
                }
            });
        }
        if (x.audioStarted && !x.audioStopped) {
            postRemoteAudioState(uid, STREAM_STOPPED);
        }
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onUserOffline(uid, reason);
            }
        });
    }

    private void clearRemotesLocked() {
        remotes.clear();
    }

    private int elapsed() {
        return (int) (SystemClock.elapsedRealtime() - joinCallTime);
    }

    // ------------------------------------------------------------------ network

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return true;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    private void checkNetworkLocked(long now) {
        boolean up = isNetworkAvailable();
        if (up == networkUp) {
            if (!up && !connectionLost && own.connected && now - networkDownSince >= CONNECTION_LOST_MS) {
                connectionLost = true;
                post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        h.onConnectionLost();
                    }
                });
                disconnectLocked();
            }
            return;
        }
        networkUp = up;
        if (!up) {
            networkDownSince = now;
            if (own.connected) {
                postConnectionState(CONNECTION_RECONNECTING, CONNECTION_REASON_INTERRUPTED);
            }
            return;
        }
        networkDownSince = 0;
        if (banned) {
            return;
        }
        if (own.connected) {
            final String name = own.channel.name;
            final int uid = own.uid;
            final int elapsed = elapsed();
            postConnectionState(CONNECTION_CONNECTED, CONNECTION_REASON_JOIN_SUCCESS);
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRejoinChannelSuccess(name, uid, elapsed);
                }
            });
        } else {
            connectLocked();
        }
    }

    private void postConnectionState(final int state, final int reason) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onConnectionStateChanged(state, reason);
            }
        });
    }

    // ------------------------------------------------------------------ audio / video switches

    @Override
    public int enableAudio() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            audioEnabled = true;
            return 0;
        }
    }

    @Override
    public int disableAudio() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            audioEnabled = false;
            stopRecorder();
            return 0;
        }
    }

    @Override
    public int enableVideo() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            videoEnabled = true;
            return 0;
        }
    }

    @Override
    public int disableVideo() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            videoEnabled = false;
            return 0;
        }
    }

    @Override
    public int setVideoProfile(int width, int height, int frameRate, int bitrate) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (width <= 0 || height <= 0 || frameRate <= 0 || bitrate <= 0) {
                return ERR_INVALID_ARGUMENT;
            }
            targetFrameRate = frameRate;
            targetBitrate = bitrate;
            return 0;
        }
    }

    /**
     * Only a null configuration is refused, and the configuration is then dropped. The frame-size
     * budget and the reported target bitrate and frame rate keep coming from setVideoProfile. The
     * SDK applies the configuration's dimensions, frame rate and bitrate to its encoder.
     */
    @Override
    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (config == null) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    /**
     * Profile and scenario are range-checked and then ignored, so nothing about the captured or
     * sent audio changes. The SDK switches its audio encoding and processing to the chosen profile
     * and scenario.
     */
    @Override
    public int setAudioProfile(int profile, int scenario) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (profile < 0 || profile > 5 || scenario < 0 || scenario > 5) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    @Override
    public int enableDualStreamMode(boolean enabled) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            dualStream = enabled;
            return 0;
        }
    }

    @Override
    public int setRemoteVideoStreamType(int uid, int streamType) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (streamType != 0 && streamType != 1) {
                return ERR_INVALID_ARGUMENT;
            }
            remoteStreamTypes.put(uid, streamType);
            return 0;
        }
    }

    /**
     * The option is range-checked and ignored, so remote streams never fall back here. The SDK can
     * drop a remote stream to the low video stream, or to audio only, when the downlink gets
     * worse.
     */
    @Override
    public int setRemoteSubscribeFallbackOption(int option) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (option < 0 || option > 2) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    /**
     * The flag is ignored in this stub. The SDK uses it to turn interoperability with Web SDK
     * users on or off.
     */
    @Override
    public int enableWebSdkInteroperability(boolean enabled) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            return 0;
        }
    }

    /** True when the device has a video/avc encoder that takes its input from a surface. */
    @Override
    public boolean isTextureEncodeSupported() {
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!"video/avc".equalsIgnoreCase(type)) {
                        continue;
                    }
                    for (int format : info.getCapabilitiesForType(type).colorFormats) {
                        if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface) {
                            return true;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            return false;
        }
        return false;
    }

    // ------------------------------------------------------------------ video

    @Override
    public void setExternalVideoSource(boolean enable, boolean useTexture, boolean pushMode) {
        synchronized (Channel.LOCK) {
            externalVideoSource = enable && pushMode;
        }
    }

    /**
     * Accepts a frame from the external source (false if the source is off or the frame is not a
     * valid I420 buffer or 2D texture); while this user sends video, the frame goes to the others.
     */
    @Override
    public boolean pushExternalVideoFrame(AgoraVideoFrame frame) {
        final int width;
        final int height;
        final long raw;
        final IMetadataObserver mo;
        final IRtcEngineEventHandler h = handler;
        synchronized (Channel.LOCK) {
            if (destroyed || !externalVideoSource || frame == null || frame.stride <= 0 || frame.height <= 0) {
                return false;
            }
            raw = (long) frame.stride * frame.height * 3 / 2;
            if (frame.format == FORMAT_I420) {
                if (frame.buf == null || frame.buf.length < raw) {
                    return false;
                }
            } else if (frame.format == FORMAT_TEXTURE_2D) {
                if (frame.textureID <= 0) {
                    return false;
                }
            } else {
                return false;
            }
            boolean rotated = frame.rotation == 90 || frame.rotation == 270;
            width = rotated ? frame.height : frame.stride;
            height = rotated ? frame.stride : frame.height;
            if (!sendsVideo()) {
                return true;
            }
            mo = metadataObserver;
        }
        byte[] metadata = null;
        if (mo != null && mo.getMaxMetadataSize() > 0) {
            metadata = mo.onReadyToSendMetadata(frame.timeStamp);
            if (metadata != null && (metadata.length == 0 || metadata.length > MAX_METADATA_SIZE)) {
                metadata = null;
            }
        }
        byte[] sei = h != null ? h.onSendSEI() : null;
        synchronized (Channel.LOCK) {
            if (destroyed || !sendsVideo()) {
                return true;
            }
            long budget = (long) targetBitrate * 1000 / 8 / targetFrameRate;
            long encoded = Math.max(1, Math.min(raw, budget));
            long sent = dualStream ? encoded + encoded / 4 : encoded;
            txBytes += sent;
            periodTx += sent;
            periodTxVideo += sent;
            periodVideoFrames++;
            encodedFrames++;
            lastFrameTexture = frame.format == FORMAT_TEXTURE_2D;
            if (!firstLocalFrameSent) {
                firstLocalFrameSent = true;
                final int elapsed = elapsed();
                post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        h.onFirstLocalVideoFrame(width, height, elapsed);
                    }
                });
            }
            for (Channel.Member from : sendingMembers()) {
                if (from.relay) {
                    relayed(true);
                }
                for (Channel.Member to : from.channel.members) {
                    if (to.engine != this && to.receives()) {
                        to.engine.receiveVideo(from, width, height, encoded, metadata, sei, frame.timeStamp);
                    }
                }
            }
        }
        return true;
    }

    private List<Channel.Member> sendingMembers() {
        List<Channel.Member> list = new ArrayList<>();
        list.add(own);
        for (Channel.Member m : relays) {
            if (m.isPublishing()) {
                list.add(m);
            }
        }
        return list;
    }

    private void relayed(boolean video) {
        if (!relaySentVideo && !relaySentAudio) {
            postRelayEvent(RELAY_EVENT_SENT_TO_DEST_CHANNEL);
        }
        if (video && !relaySentVideo) {
            relaySentVideo = true;
            postRelayEvent(RELAY_EVENT_RECEIVED_VIDEO_FROM_SRC);
        } else if (!video && !relaySentAudio) {
            relaySentAudio = true;
            postRelayEvent(RELAY_EVENT_RECEIVED_AUDIO_FROM_SRC);
        }
    }

    private void receiveVideo(Channel.Member from, int width, int height, long encoded, final byte[] metadata,
                              byte[] sei, final long timeStamp) {
        final Remote r = remotes.get(from.uid);
        if (r == null || r.member != from || !sameEncryption(from.engine)) {
            return;
        }
        if (allRemoteVideoMuted || mutedRemoteVideo.contains(from.uid)) {
            return;
        }
        Integer wanted = remoteStreamTypes.get(from.uid);
        boolean low = wanted != null && wanted == 1 && from.engine.dualStream;
        long bytes = low ? Math.max(1, encoded / 4) : encoded;
        r.width = low ? width / 2 : width;
        r.height = low ? height / 2 : height;
        r.streamType = low ? 1 : 0;
        r.rxVideoBytes += bytes;
        r.periodVideoBytes += bytes;
        r.periodVideoFrames++;
        rxBytes += bytes;
        rxVideoBytes += bytes;
        periodRx += bytes;
        periodRxVideo += bytes;
        final int uid = from.uid;
        final int elapsed = elapsed();
        if (!r.videoStarted) {
            r.videoStarted = true;
            r.videoStopReason = -1;
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRemoteVideoStateChanged(uid, STREAM_STARTING, STREAM_REASON_INTERNAL, elapsed);
                    h.onRemoteVideoStateChanged(uid, STREAM_DECODING, STREAM_REASON_INTERNAL, elapsed);
                }
            });
        } else if (r.videoStopReason >= 0) {
            final int reason = r.videoStopReason + 1;
            r.videoStopReason = -1;
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRemoteVideoStateChanged(uid, STREAM_DECODING, reason, elapsed);
                }
            });
        }
        final IMetadataObserver mo = metadataObserver;
        if (metadata != null && mo != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    mo.onMetadataReceived(metadata, uid, timeStamp);
                }
            });
        }
        if (sei != null) {
            final String text = new String(sei);
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onReceiveSEI(text);
                }
            });
        }
    }

    /**
     * The canvas is only null-checked: no view is attached and nothing is ever drawn. The SDK
     * renders the remote user's video into the canvas's view.
     */
    @Override
    public int setupRemoteVideo(VideoCanvas remote) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (remote == null) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    // ------------------------------------------------------------------ mutes

    @Override
    public int muteLocalAudioStream(boolean muted) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (localAudioMuted == muted) {
                return 0;
            }
            localAudioMuted = muted;
            for (Remote r : remotesSeeingMe()) {
                r.owner.postUserMuteAudio(r.uid, muted);
                if (muted && r.audioStarted && !r.audioStopped) {
                    r.audioStopped = true;
                    r.owner.postRemoteAudioState(r.uid, STREAM_STOPPED);
                }
            }
            return 0;
        }
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (localVideoMuted == muted) {
                return 0;
            }
            localVideoMuted = muted;
            for (Remote r : remotesSeeingMe()) {
                r.owner.postUserMuteVideo(r.uid, muted);
                if (muted) {
                    r.owner.stopRemoteVideo(r, STREAM_REASON_REMOTE_MUTED);
                }
            }
            return 0;
        }
    }

    /** The records the other members keep of this engine's own user and relays. */
    private List<Remote> remotesSeeingMe() {
        List<Remote> list = new ArrayList<>();
        if (own == null) {
            return list;
        }
        List<Channel.Member> mine = new ArrayList<>(relays);
        mine.add(own);
        for (Channel.Member m : mine) {
            for (Channel.Member to : m.channel.members) {
                if (to.relay || to.engine == this) {
                    continue;
                }
                Remote r = to.engine.remotes.get(m.uid);
                if (r != null && r.member == m) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    private void stopRemoteVideo(Remote r, final int reason) {
        if (!r.videoStarted || r.videoStopReason >= 0) {
            return;
        }
        r.videoStopReason = reason;
        final int uid = r.uid;
        final int elapsed = elapsed();
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onRemoteVideoStateChanged(uid, STREAM_STOPPED, reason, elapsed);
            }
        });
    }

    @Override
    public int muteRemoteAudioStream(int uid, boolean muted) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (muted) {
                mutedRemoteAudio.add(uid);
                stopRemoteAudio(remotes.get(uid));
            } else {
                mutedRemoteAudio.remove(uid);
            }
            return 0;
        }
    }

    @Override
    public int muteRemoteVideoStream(int uid, boolean muted) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (muted) {
                mutedRemoteVideo.add(uid);
                Remote r = remotes.get(uid);
                if (r != null) {
                    stopRemoteVideo(r, STREAM_REASON_LOCAL_MUTED);
                }
            } else {
                mutedRemoteVideo.remove(uid);
            }
            return 0;
        }
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean muted) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            allRemoteAudioMuted = muted;
            if (muted) {
                for (Remote r : remotes.values()) {
                    stopRemoteAudio(r);
                }
            }
            return 0;
        }
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean muted) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            allRemoteVideoMuted = muted;
            if (muted) {
                for (Remote r : remotes.values()) {
                    stopRemoteVideo(r, STREAM_REASON_LOCAL_MUTED);
                }
            }
            return 0;
        }
    }

    private void stopRemoteAudio(Remote r) {
        if (r != null && r.audioStarted && !r.audioStopped) {
            r.audioStopped = true;
            r.queue.clear();
            r.playing = false;
            postRemoteAudioState(r.uid, STREAM_STOPPED);
        }
    }

    private void postUserMuteAudio(final int uid, final boolean muted) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onUserMuteAudio(uid, muted);
            }
        });
    }

    private void postUserMuteVideo(final int uid, final boolean muted) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onUserMuteVideo(uid, muted);
            }
        });
    }

    private void postRemoteAudioState(final int uid, final int state) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onRemoteAudioStateChanged(uid, state);
            }
        });
    }

    // ------------------------------------------------------------------ audio

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            audioObserver = observer;
            return 0;
        }
    }

    @Override
    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (!validAudioFormat(sampleRate, channel, mode, samplesPerCall)) {
                return ERR_INVALID_ARGUMENT;
            }
            recordRate = sampleRate;
            recordChannels = channel;
            recordMode = mode;
            recordSamples = samplesPerCall;
            if (own != null) {
                captureTicker.start(recordSamples * 1000.0 / recordRate);
            }
            return 0;
        }
    }

    @Override
    public int setPlaybackAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (!validAudioFormat(sampleRate, channel, mode, samplesPerCall)) {
                return ERR_INVALID_ARGUMENT;
            }
            boolean changed = sampleRate != playRate || channel != playChannels;
            playRate = sampleRate;
            playChannels = channel;
            playSamples = samplesPerCall;
            if (changed) {
                for (Remote r : remotes.values()) {
                    r.queue.clear();
                    r.playing = false;
                }
            }
            if (own != null) {
                playbackTicker.start(playSamples * 1000.0 / playRate);
            }
            return 0;
        }
    }

    private static boolean validAudioFormat(int sampleRate, int channel, int mode, int samplesPerCall) {
        boolean rate = sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000
                || sampleRate == 44100 || sampleRate == 48000;
        return rate && (channel == 1 || channel == 2) && mode >= 0 && mode <= 2 && samplesPerCall > 0;
    }

    @Override
    public int registerMediaMetadataObserver(IMetadataObserver observer, int type) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (type != 0) {
                return ERR_INVALID_ARGUMENT;
            }
            metadataObserver = observer;
            return 0;
        }
    }

    @Override
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (smooth < 0 || smooth > 10) {
                return ERR_INVALID_ARGUMENT;
            }
            indicationInterval = Math.max(0, interval);
            indicationSmooth = smooth;
            if (indicationInterval == 0) {
                indicationTicker.stop();
            } else if (own != null && own.connected) {
                indicationTicker.start(indicationInterval);
            }
            return 0;
        }
    }

    @Override
    public int adjustRecordingSignalVolume(int volume) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (volume < 0 || volume > 400) {
                return ERR_INVALID_ARGUMENT;
            }
            recordingVolume = volume;
            return 0;
        }
    }

    @Override
    public int adjustPlaybackSignalVolume(int volume) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (volume < 0 || volume > 400) {
                return ERR_INVALID_ARGUMENT;
            }
            playbackVolume = volume;
            return 0;
        }
    }

    @Override
    public int setEnableSpeakerphone(boolean enabled) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
        }
        return setSpeakerphone(enabled) ? 0 : ERR_FAILED;
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            defaultRouteToSpeaker = defaultToSpeaker;
            return 0;
        }
    }

    private boolean setSpeakerphone(boolean on) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        am.setSpeakerphoneOn(on);
        return true;
    }

    /** Reads one frame from the microphone, hands it to the observer and sends it. */
    private void captureTick() {
        final short[] pcm;
        final int rate;
        final int channels;
        final int mode;
        final IAudioFrameObserver observer;
        synchronized (Channel.LOCK) {
            if (destroyed || own == null || !own.connected || !audioEnabled || !isBroadcaster()) {
                stopRecorder();
                return;
            }
            AudioRecord rec = openRecorder();
            if (rec == null) {
                return;
            }
            rate = recordRate;
            channels = recordChannels;
            mode = recordMode;
            short[] buf = new short[recordSamples * channels];
            int n = rec.read(buf, 0, buf.length, AudioRecord.READ_NON_BLOCKING);
            n -= n % channels;
            if (n <= 0) {
                return;
            }
            pcm = n == buf.length ? buf : java.util.Arrays.copyOf(buf, n);
            if (recordingVolume != 100) {
                for (int i = 0; i < pcm.length; i++) {
                    pcm[i] = clip(pcm[i] * recordingVolume / 100);
                }
            }
            observer = audioObserver;
        }
        short[] frame = pcm;
        if (observer != null) {
            byte[] bytes = toBytes(pcm, pcm.length);
            observer.onRecordFrame(bytes, pcm.length / channels, 2, channels, rate);
            if (mode != 0) {
                frame = toShorts(bytes);
            }
        }
        synchronized (Channel.LOCK) {
            if (destroyed || own == null) {
                return;
            }
            localPeak = Math.max(localPeak, peak(frame, frame.length));
            if (!sendsAudio()) {
                return;
            }
            long bytes = frame.length * 2L;
            txBytes += bytes;
            periodTx += bytes;
            periodTxAudio += bytes;
            for (Channel.Member from : sendingMembers()) {
                if (from.relay) {
                    relayed(false);
                }
                for (Channel.Member to : from.channel.members) {
                    if (to.engine != this && to.receives()) {
                        to.engine.receiveAudio(from, frame, channels, rate);
                    }
                }
            }
        }
    }

    private AudioRecord openRecorder() {
        if (recorder != null && recorderRate == recordRate && recorderChannels == recordChannels) {
            return recorder;
        }
        stopRecorder();
        if (recorderFailed) {
            return null;
        }
        int config = recordChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int size = Math.max(AudioRecord.getMinBufferSize(recordRate, config, AudioFormat.ENCODING_PCM_16BIT),
                recordSamples * recordChannels * 2 * 4);
        AudioRecord rec = null;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, recordRate, config, AudioFormat.ENCODING_PCM_16BIT, size);
            if (rec.getState() == AudioRecord.STATE_INITIALIZED) {
                rec.startRecording();
                if (rec.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    recorder = rec;
                    recorderRate = recordRate;
                    recorderChannels = recordChannels;
                    return rec;
                }
            }
        } catch (RuntimeException e) {
            // no permission or no microphone: reported below
        }
        if (rec != null) {
            rec.release();
        }
        recorderFailed = true;
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onError(ERR_ADM_START_RECORDING);
            }
        });
        return null;
    }

    private void stopRecorder() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                // already stopped
            }
            recorder.release();
            recorder = null;
        }
    }

    private void receiveAudio(Channel.Member from, short[] pcm, int channels, int rate) {
        Remote r = remotes.get(from.uid);
        if (r == null || r.member != from || !sameEncryption(from.engine) || !audioEnabled) {
            return;
        }
        if (allRemoteAudioMuted || mutedRemoteAudio.contains(from.uid)) {
            return;
        }
        long bytes = pcm.length * 2L;
        r.rxAudioBytes += bytes;
        r.periodAudioBytes += bytes;
        rxBytes += bytes;
        rxAudioBytes += bytes;
        periodRx += bytes;
        periodRxAudio += bytes;
        short[] converted = r.convert(pcm, channels, rate, playChannels, playRate);
        r.queue.push(converted, playRate * playChannels);
        if (!r.audioStarted) {
            r.audioStarted = true;
            postRemoteAudioState(r.uid, STREAM_STARTING);
            postRemoteAudioState(r.uid, STREAM_DECODING);
        } else if (r.audioStopped) {
            r.audioStopped = false;
            postRemoteAudioState(r.uid, STREAM_DECODING);
        }
    }

    /** Mixes one playback frame from what the remote users sent and hands it to the observer. */
    private void playbackTick() {
        final byte[] out;
        final int samples;
        final int channels;
        final int rate;
        final IAudioFrameObserver observer;
        synchronized (Channel.LOCK) {
            if (destroyed || own == null || !own.connected || !networkUp || !audioEnabled) {
                return;
            }
            samples = playSamples;
            channels = playChannels;
            rate = playRate;
            int need = samples * channels;
            int[] mix = new int[need];
            short[] part = new short[need];
            double frameMs = samples * 1000.0 / rate;
            for (Remote r : remotes.values()) {
                boolean flowing = r.member.engine.sendsAudio() && !allRemoteAudioMuted
                        && !mutedRemoteAudio.contains(r.uid) && sameEncryption(r.member.engine);
                if (!r.playing) {
                    if (r.queue.size() < 2 * need) {
                        if (flowing && r.everPlayed) {
                            r.concealed(frameMs);
                        }
                        continue;
                    }
                    r.playing = true;
                    r.everPlayed = true;
                }
                int got = r.queue.pop(part, need);
                Float scale = uidPlayoutVolume.get(r.uid);
                float s = scale != null ? scale : 1f;
                for (int i = 0; i < got; i++) {
                    mix[i] += (int) (part[i] * s);
                }
                r.indicationPeak = Math.max(r.indicationPeak, peak(part, got) * (int) (s * 100) / 100);
                r.heard = true;
                r.playedFrames++;
                if (got < need) {
                    r.playing = false;
                    if (flowing) {
                        r.concealed(frameMs);
                    }
                } else {
                    r.concealRunMs = 0;
                }
            }
            short[] mixed = new short[need];
            for (int i = 0; i < need; i++) {
                mixed[i] = clip(mix[i] * playbackVolume / 100);
            }
            mixPeak = Math.max(mixPeak, peak(mixed, need));
            out = toBytes(mixed, need);
            observer = audioObserver;
        }
        if (observer != null) {
            observer.onPlaybackFrame(out, samples, 2, channels, rate);
        }
    }

    /**
     * Reports the local volume, and the remote users heard in the interval, 0..255; while others
     * are in the channel but none is heard, the remote report is an empty array, as the SDK's.
     */
    private void indicationTick() {
        final IRtcEngineEventHandler.AudioVolumeInfo[] local = new IRtcEngineEventHandler.AudioVolumeInfo[1];
        final List<IRtcEngineEventHandler.AudioVolumeInfo> heard = new ArrayList<>();
        final int localVolume;
        final int total;
        final boolean others;
        synchronized (Channel.LOCK) {
            if (destroyed || own == null || !own.connected) {
                return;
            }
            others = !remotes.isEmpty();
            smoothedLocalVolume = smooth(smoothedLocalVolume, toVolume(localPeak));
            localVolume = smoothedLocalVolume;
            localPeak = 0;
            local[0] = new IRtcEngineEventHandler.AudioVolumeInfo();
            local[0].uid = 0;
            local[0].volume = localVolume;
            for (Remote r : remotes.values()) {
                if (!r.heard) {
                    continue;
                }
                r.volume = smooth(r.volume, toVolume(r.indicationPeak));
                IRtcEngineEventHandler.AudioVolumeInfo info = new IRtcEngineEventHandler.AudioVolumeInfo();
                info.uid = r.uid;
                info.volume = r.volume;
                heard.add(info);
                r.heard = false;
                r.indicationPeak = 0;
            }
            smoothedMixVolume = smooth(smoothedMixVolume, toVolume(mixPeak));
            total = smoothedMixVolume;
            mixPeak = 0;
        }
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onAudioVolumeIndication(local, localVolume);
            }
        });
        if (others) {
            Collections.sort(heard, new java.util.Comparator<IRtcEngineEventHandler.AudioVolumeInfo>() {
                @Override
                public int compare(IRtcEngineEventHandler.AudioVolumeInfo a, IRtcEngineEventHandler.AudioVolumeInfo b) {
                    return b.volume - a.volume;
                }
            });
            final IRtcEngineEventHandler.AudioVolumeInfo[] speakers =
                    heard.toArray(new IRtcEngineEventHandler.AudioVolumeInfo[heard.size()]);
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onAudioVolumeIndication(speakers, total);
                }
            });
        }
    }

    private int smooth(int previous, int current) {
        return (previous * indicationSmooth + current * (10 - indicationSmooth)) / 10;
    }

    private static int toVolume(int peak) {
        return Math.min(255, peak * 255 / 32767);
    }

    private static int peak(short[] pcm, int n) {
        int p = 0;
        for (int i = 0; i < n; i++) {
            p = Math.max(p, Math.abs((int) pcm[i]));
        }
        return p;
    }

    private static short clip(int v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
    }

    private static byte[] toBytes(short[] pcm, int n) {
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            b[2 * i] = (byte) pcm[i];
            b[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        return b;
    }

    private static short[] toShorts(byte[] b) {
        short[] s = new short[b.length / 2];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
        }
        return s;
    }

    // ------------------------------------------------------------------ statistics

    private void statsTick() {
        synchronized (Channel.LOCK) {
            if (destroyed || own == null) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            checkNetworkLocked(now);
            checkTokenLocked(now);
            if (!own.connected) {
                return;
            }
            double seconds = Math.max(0.001, (now - lastStatsTime) / 1000.0);
            final IRtcEngineEventHandler.RtcStats stats = buildRtcStats(now);
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRtcStats(stats);
                }
            });
            // Qualities here take only three values: excellent, unknown when nothing went out or
            // came in during the period, or down without a network. The SDK grades each direction
            // over its whole scale from measured loss, delay and bandwidth.
            final int txQuality = !networkUp ? QUALITY_DOWN : periodTx > 0 ? QUALITY_EXCELLENT : QUALITY_UNKNOWN;
            final int rxQuality = !networkUp ? QUALITY_DOWN : periodRx > 0 ? QUALITY_EXCELLENT : QUALITY_UNKNOWN;
            postNetworkQuality(0, txQuality, rxQuality);
            if (isBroadcaster() && videoEnabled) {
                final IRtcEngineEventHandler.LocalVideoStats local = new IRtcEngineEventHandler.LocalVideoStats();
                local.sentBitrate = kbps(periodTxVideo, seconds);
                local.sentFrameRate = (int) Math.round(periodVideoFrames / seconds);
                local.targetBitrate = targetBitrate;
                local.targetFrameRate = targetFrameRate;
                local.codecType = lastFrameTexture ? 1 : 0;
                local.encodedFrameCount = encodedFrames;
                final boolean targetChanged = targetBitrate != reportedTargetBitrate || targetFrameRate != reportedTargetFrameRate;
                reportedTargetBitrate = targetBitrate;
                reportedTargetFrameRate = targetFrameRate;
                post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        if (targetChanged) {
                            h.onLocalVideoStates(local);
                        }
                        h.onLocalVideoStats(local);
                    }
                });
            }
            for (Remote r : remotes.values()) {
                reportRemote(r, seconds);
            }
            periodTx = 0;
            periodRx = 0;
            periodTxAudio = 0;
            periodTxVideo = 0;
            periodRxAudio = 0;
            periodRxVideo = 0;
            periodVideoFrames = 0;
            lastStatsTime = now;
        }
    }

    private void reportRemote(Remote r, double seconds) {
        final int uid = r.uid;
        final int remoteTx = !networkUp ? QUALITY_DOWN
                : r.periodVideoBytes + r.periodAudioBytes > 0 ? QUALITY_EXCELLENT : QUALITY_UNKNOWN;
        final int remoteRx = !r.member.engine.networkUp ? QUALITY_DOWN
                : r.member.engine.periodRx > 0 ? QUALITY_EXCELLENT : QUALITY_UNKNOWN;
        postNetworkQuality(uid, remoteTx, remoteRx);
        if (r.videoStarted) {
            final IRtcEngineEventHandler.RemoteVideoStats video = new IRtcEngineEventHandler.RemoteVideoStats();
            video.uid = uid;
            // Delay and packet loss are fixed at 0 in this stub, because frames go straight
            // between engines in the process. The SDK reports the values it measures on the
            // received stream.
            video.delay = 0;
            video.width = r.width;
            video.height = r.height;
            video.receivedBitrate = kbps(r.periodVideoBytes, seconds);
            video.rendererOutputFrameRate = (int) Math.round(r.periodVideoFrames / seconds);
            video.packetLossRate = 0;
            video.rxStreamType = r.streamType;
            video.rxVideoBytes = (int) r.rxVideoBytes;
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRemoteVideoStats(video);
                    h.onRemoteVideoTransportStats(uid, video.delay, video.packetLossRate, video.receivedBitrate);
                }
            });
        }
        if (r.audioStarted) {
            final IRtcEngineEventHandler.RemoteAudioStats audio = new IRtcEngineEventHandler.RemoteAudioStats();
            audio.uid = uid;
            audio.receivedBitrate = kbps(r.periodAudioBytes, seconds);
            audio.totalReceivedBytes = (int) r.rxAudioBytes;
            audio.freezeCnt = r.freezes;
            audio.freezeCnt2 = r.concealRuns;
            audio.plcCnt = r.concealedFrames;
            int frames = r.playedFrames + r.concealedFrames;
            final int lossPercent = frames == 0 ? 0 : r.concealedFrames * 100 / frames;
            final int quality = lossPercent == 0 ? 1 : lossPercent < 5 ? 2 : lossPercent < 10 ? 3
                    : lossPercent < 20 ? 4 : lossPercent < 40 ? 5 : 6;
            final short delay = (short) (r.queue.size() * 1000L / (playRate * playChannels));
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onRemoteAudioStats(audio);
                    h.onAudioQuality(uid, quality, delay, (short) lossPercent);
                }
            });
        }
        r.periodVideoBytes = 0;
        r.periodAudioBytes = 0;
        r.periodVideoFrames = 0;
        r.freezes = 0;
        r.concealRuns = 0;
        r.concealedFrames = 0;
        r.playedFrames = 0;
    }

    private void postNetworkQuality(final int uid, final int tx, final int rx) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onNetworkQuality(uid, tx, rx);
            }
        });
    }

    private IRtcEngineEventHandler.RtcStats buildRtcStats(long now) {
        double seconds = Math.max(0.001, (now - lastStatsTime) / 1000.0);
        IRtcEngineEventHandler.RtcStats s = new IRtcEngineEventHandler.RtcStats();
        s.totalDuration = (int) ((now - joinCallTime) / 1000);
        s.txBytes = (int) txBytes;
        s.rxBytes = (int) rxBytes;
        s.rxAudioBytes = (int) rxAudioBytes;
        s.rxVideoBytes = (int) rxVideoBytes;
        s.txKBitRate = kbps(periodTx, seconds);
        s.rxKBitRate = kbps(periodRx, seconds);
        s.txAudioKBitRate = kbps(periodTxAudio, seconds);
        s.rxAudioKBitRate = kbps(periodRxAudio, seconds);
        s.txVideoKBitRate = kbps(periodTxVideo, seconds);
        s.rxVideoKBitRate = kbps(periodRxVideo, seconds);
        s.users = own != null ? own.channel.connectedCount() : 0;
        long[] cpu = readCpu();
        if (cpu != null && lastCpu != null && cpu[0] > lastCpu[0]) {
            double total = cpu[0] - lastCpu[0];
            s.cpuTotalUsage = 100.0 * (total - (cpu[1] - lastCpu[1])) / total;
            s.cpuAppUsage = 100.0 * (cpu[2] - lastCpu[2]) / total;
        }
        if (cpu != null) {
            lastCpu = cpu;
        }
        return s;
    }

    private static int kbps(long bytes, double seconds) {
        return (int) Math.round(bytes * 8 / 1000.0 / seconds);
    }

    /** {total jiffies, idle jiffies, this process's jiffies} from /proc, or null where unreadable. */
    private static long[] readCpu() {
        try {
            String[] all = firstLine("/proc/stat").trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < all.length; i++) {
                total += Long.parseLong(all[i]);
            }
            long idle = Long.parseLong(all[4]) + (all.length > 5 ? Long.parseLong(all[5]) : 0);
            String self = firstLine("/proc/self/stat");
            String[] f = self.substring(self.lastIndexOf(')') + 2).split("\\s+");
            long proc = Long.parseLong(f[11]) + Long.parseLong(f[12]);
            return new long[]{total, idle, proc};
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static String firstLine(String path) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(path));
        try {
            String line = reader.readLine();
            if (line == null) {
                throw new IOException(path);
            }
            return line;
        } finally {
            reader.close();
        }
    }

    private void resetCounters() {
        txBytes = 0;
        rxBytes = 0;
        rxAudioBytes = 0;
        rxVideoBytes = 0;
        encodedFrames = 0;
        periodTx = 0;
        periodRx = 0;
        periodTxAudio = 0;
        periodTxVideo = 0;
        periodRxAudio = 0;
        periodRxVideo = 0;
        periodVideoFrames = 0;
        lastStatsTime = SystemClock.elapsedRealtime();
        reportedTargetBitrate = -1;
        reportedTargetFrameRate = -1;
        lastCpu = readCpu();
        localPeak = 0;
        mixPeak = 0;
        relaySentAudio = false;
        relaySentVideo = false;
    }

    // ------------------------------------------------------------------ messages and metadata

    @Override
    public int createDataStream(boolean reliable, boolean ordered) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (dataStreams.size() >= MAX_DATA_STREAMS) {
                return ERR_FAILED;
            }
            int id = dataStreams.size() + 1;
            dataStreams.put(id, reliable && ordered);
            return id;
        }
    }

    /**
     * Sends a message on a stream made by createDataStream to everyone else in the channel (at
     * most 1 KB a message, 30 messages and 6 KB a second).
     */
    @Override
    public int sendStreamMessage(final int streamId, byte[] message) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (!dataStreams.containsKey(streamId) || message == null || message.length == 0
                    || message.length > MAX_MESSAGE_SIZE) {
                return ERR_INVALID_ARGUMENT;
            }
            if (own == null || !own.connected || !networkUp) {
                return ERR_NOT_READY;
            }
            long now = SystemClock.elapsedRealtime();
            while (!sentMessages.isEmpty() && now - sentMessages.peekFirst()[0] >= 1000) {
                sentMessages.pollFirst();
            }
            long window = 0;
            for (long[] m : sentMessages) {
                window += m[1];
            }
            if (sentMessages.size() >= MESSAGES_PER_SECOND || window + message.length > MESSAGE_BYTES_PER_SECOND) {
                return ERR_TOO_OFTEN;
            }
            sentMessages.addLast(new long[]{now, message.length});
            txBytes += message.length;
            periodTx += message.length;
            final int uid = own.uid;
            for (Channel.Member to : own.channel.members) {
                if (to.engine == this || !to.receives()) {
                    continue;
                }
                RtcEngineImpl r = to.engine;
                if (!sameEncryption(r)) {
                    r.post(new Event() {
                        @Override
                        public void raise(IRtcEngineEventHandler h) {
                            h.onStreamMessageError(uid, streamId, ERR_DECRYPTION_FAILED, 1, 0);
                        }
                    });
                    continue;
                }
                r.rxBytes += message.length;
                r.periodRx += message.length;
                final byte[] data = message.clone();
                r.post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        h.onStreamMessage(uid, streamId, data);
                    }
                });
            }
            return 0;
        }
    }

    private boolean sameEncryption(RtcEngineImpl other) {
        String a = TextUtils.isEmpty(encryptionSecret) ? "" : encryptionSecret;
        String b = TextUtils.isEmpty(other.encryptionSecret) ? "" : other.encryptionSecret;
        if (!a.equals(b)) {
            return false;
        }
        if (a.isEmpty()) {
            return true;
        }
        String ma = encryptionMode == null ? "" : encryptionMode;
        String mb = other.encryptionMode == null ? "" : other.encryptionMode;
        return ma.equals(mb);
    }

    // ------------------------------------------------------------------ CDN publishing

    @Override
    public int setLiveTranscoding(LiveTranscoding transcoding) {
        // The layout is only null-checked and kept nowhere, so nothing it describes reaches any
        // pushed stream. The SDK uses it to compose the stream it sends to the CDN.
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (transcoding == null) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    /**
     * Publishes this user's stream to an RTMP URL of the in-process CDN ingest (no transcoding
     * layout is applied); onStreamPublished(url, 0), or error 19 when the URL is in use.
     */
    @Override
    public int addPublishStreamUrl(final String url, boolean transcodingEnabled) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (!validPushUrl(url)) {
                return ERR_INVALID_ARGUMENT;
            }
            if (own == null || !own.connected) {
                return ERR_NOT_READY;
            }
            if (!isBroadcaster()) {
                return ERR_REFUSED;
            }
            final int error;
            if (Channel.PUBLISHED_URLS.containsKey(url)) {
                error = ERR_ALREADY_IN_USE;
            } else {
                Channel.PUBLISHED_URLS.put(url, this);
                publishedUrls.add(url);
                error = 0;
            }
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onStreamPublished(url, error);
                }
            });
            return 0;
        }
    }

    @Override
    public int removePublishStreamUrl(final String url) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (TextUtils.isEmpty(url)) {
                return ERR_INVALID_ARGUMENT;
            }
            if (publishedUrls.remove(url)) {
                Channel.PUBLISHED_URLS.remove(url);
                post(new Event() {
                    @Override
                    public void raise(IRtcEngineEventHandler h) {
                        h.onStreamUnpublished(url);
                    }
                });
            }
            return 0;
        }
    }

    private static boolean validPushUrl(String url) {
        return url != null && url.length() <= 1024 && url.toLowerCase(java.util.Locale.ROOT).startsWith("rtmp://")
                && url.length() > "rtmp://".length();
    }

    // ------------------------------------------------------------------ channel media relay

    /**
     * Relays this user's media into the destination channels, where it appears as a broadcaster
     * under the destination uid (this user's uid when 0).
     */
    @Override
    public int startChannelMediaRelay(ChannelMediaRelayConfiguration config) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (config == null || config.getSrcChannelMediaInfo() == null || config.getDestChannelMediaInfos().isEmpty()) {
                return ERR_INVALID_ARGUMENT;
            }
            for (Map.Entry<String, ChannelMediaInfo> e : config.getDestChannelMediaInfos().entrySet()) {
                if (TextUtils.isEmpty(e.getKey()) || e.getValue() == null || e.getKey().length() > MAX_CHANNEL_NAME) {
                    return ERR_INVALID_ARGUMENT;
                }
            }
            if (own == null || !own.connected) {
                return ERR_NOT_READY;
            }
            if (!relays.isEmpty()) {
                return ERR_REFUSED;
            }
            for (String name : config.getDestChannelMediaInfos().keySet()) {
                if (name.equals(own.channel.name)) {
                    return ERR_INVALID_ARGUMENT;
                }
            }
            postRelayState(RELAY_STATE_CONNECTING, 0);
            postRelayEvent(RELAY_EVENT_NETWORK_CONNECTED);
            postRelayEvent(RELAY_EVENT_JOINED_SRC_CHANNEL);
            for (Map.Entry<String, ChannelMediaInfo> e : config.getDestChannelMediaInfos().entrySet()) {
                Channel dest = Channel.obtain(appId, e.getKey());
                int uid = e.getValue().uid != 0 ? e.getValue().uid : own.uid;
                if (dest.find(uid) != null) {
                    dest.dropIfEmpty();
                    stopRelaysLocked(false);
                    postRelayState(RELAY_STATE_FAILURE, RELAY_ERROR_SERVER_ERROR_RESPONSE);
                    return 0;
                }
                Channel.Member relay = new Channel.Member(dest, this, uid, true);
                dest.members.add(relay);
                relays.add(relay);
            }
            relaySentAudio = false;
            relaySentVideo = false;
            for (Channel.Member m : relays) {
                sync(m.channel, OFFLINE_QUIT);
            }
            postRelayEvent(RELAY_EVENT_JOINED_DEST_CHANNEL);
            postRelayState(RELAY_STATE_RUNNING, 0);
            return 0;
        }
    }

    @Override
    public int stopChannelMediaRelay() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (!relays.isEmpty()) {
                stopRelaysLocked(true);
            }
            return 0;
        }
    }

    private void stopRelaysLocked(boolean report) {
        if (relays.isEmpty()) {
            return;
        }
        List<Channel.Member> gone = new ArrayList<>(relays);
        relays.clear();
        for (Channel.Member m : gone) {
            m.channel.members.remove(m);
            sync(m.channel, OFFLINE_QUIT);
            m.channel.dropIfEmpty();
        }
        if (report) {
            postRelayState(RELAY_STATE_IDLE, 0);
        }
    }

    private void postRelayState(final int state, final int code) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onChannelMediaRelayStateChanged(state, code);
            }
        });
    }

    private void postRelayEvent(final int code) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onChannelMediaRelayEvent(code);
            }
        });
    }

    // ------------------------------------------------------------------ audio mixing

    /**
     * Plays a music file (cycle times, -1 for ever) with MediaPlayer: mixing state 710 when it
     * plays, 713 when it stops or has played all its cycles, 714 and warning 701 when it can't
     * be opened.
     */
    @Override
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
        }
        if (TextUtils.isEmpty(filePath) || cycle == 0 || cycle < -1) {
            return ERR_INVALID_ARGUMENT;
        }
        stopAudioMixing();
        final MediaPlayer player = openPlayer(filePath);
        if (player == null) {
            postMixingState(MIXING_FAILED, WARN_AUDIO_MIXING_OPEN_ERROR);
            post(new Event() {
                @Override
                public void raise(IRtcEngineEventHandler h) {
                    h.onWarning(WARN_AUDIO_MIXING_OPEN_ERROR);
                }
            });
            return 0;
        }
        synchronized (Channel.LOCK) {
            mixingPlayer = player;
            mixingCyclesLeft = cycle;
            mixingPaused = false;
            float v = mixingVolume / 100f;
            player.setVolume(v, v);
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                boolean again;
                synchronized (Channel.LOCK) {
                    if (mixingPlayer != mp) {
                        return;
                    }
                    if (mixingCyclesLeft > 0) {
                        mixingCyclesLeft--;
                    }
                    again = mixingCyclesLeft != 0;
                    if (!again) {
                        mixingPlayer = null;
                    }
                }
                if (again) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    mp.release();
                    postMixingState(MIXING_STOPPED, 0);
                }
            }
        });
        player.start();
        postMixingState(MIXING_PLAYING, 0);
        return 0;
    }

    @Override
    public int stopAudioMixing() {
        MediaPlayer player;
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            player = mixingPlayer;
            mixingPlayer = null;
        }
        if (player != null) {
            player.stop();
            player.release();
            postMixingState(MIXING_STOPPED, 0);
        }
        return 0;
    }

    @Override
    public int pauseAudioMixing() {
        return setMixingPaused(true);
    }

    @Override
    public int resumeAudioMixing() {
        return setMixingPaused(false);
    }

    private int setMixingPaused(boolean paused) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (mixingPlayer == null) {
                return ERR_NOT_READY;
            }
            if (mixingPaused != paused) {
                mixingPaused = paused;
                if (paused) {
                    mixingPlayer.pause();
                } else {
                    mixingPlayer.start();
                }
                postMixingState(paused ? MIXING_PAUSED : MIXING_PLAYING, 0);
            }
            return 0;
        }
    }

    @Override
    public int adjustAudioMixingVolume(int volume) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (volume < 0 || volume > 100) {
                return ERR_INVALID_ARGUMENT;
            }
            mixingVolume = volume;
            if (mixingPlayer != null) {
                mixingPlayer.setVolume(volume / 100f, volume / 100f);
            }
            return 0;
        }
    }

    /**
     * The pitch is range-checked and ignored, so the MediaPlayer keeps the file's own pitch. The
     * SDK shifts the mixing pitch by the given number of semitones.
     */
    @Override
    public int setAudioMixingPitch(int pitch) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (pitch < -12 || pitch > 12) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    @Override
    public int setAudioMixingPosition(int pos) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (pos < 0) {
                return ERR_INVALID_ARGUMENT;
            }
            if (mixingPlayer == null) {
                return ERR_NOT_READY;
            }
            mixingPlayer.seekTo(pos);
            return 0;
        }
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            return mixingPlayer != null ? mixingPlayer.getCurrentPosition() : ERR_NOT_READY;
        }
    }

    @Override
    public int getAudioMixingDuration() {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            return mixingPlayer != null ? mixingPlayer.getDuration() : ERR_NOT_READY;
        }
    }

    private void postMixingState(final int state, final int error) {
        post(new Event() {
            @Override
            public void raise(IRtcEngineEventHandler h) {
                h.onAudioMixingStateChanged(state, error);
            }
        });
    }

    private static MediaPlayer openPlayer(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player;
        } catch (IOException | RuntimeException e) {
            player.release();
            return null;
        }
    }

    // ------------------------------------------------------------------ effects

    /**
     * Plays an effect file with MediaPlayer, loopCount more times after the first (-1 for ever);
     * gain 0..100 scaled by the effects volume, pan -1 (left) .. 1 (right). Returns -1 when the
     * file can't be opened.
     */
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
        }
        if (TextUtils.isEmpty(filePath) || loopCount < -1 || pitch < 0.5 || pitch > 2.0
                || pan < -1 || pan > 1 || gain < 0 || gain > 100) {
            return ERR_INVALID_ARGUMENT;
        }
        stopEffect(soundId);
        MediaPlayer player = openPlayer(filePath);
        if (player == null) {
            return ERR_FAILED;
        }
        // The pitch and publish arguments go no further than the checks above, so the effect plays
        // at its own pitch whatever publish says. The SDK applies the pitch, and with publish true
        // it lets remote users hear the effect.
        final Effect effect = new Effect(soundId, player, loopCount, pan, gain);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                boolean again;
                synchronized (Channel.LOCK) {
                    if (effects.get(effect.soundId) != effect) {
                        return;
                    }
                    again = effect.loopsLeft != 0;
                    if (effect.loopsLeft > 0) {
                        effect.loopsLeft--;
                    }
                    if (!again) {
                        effects.remove(effect.soundId);
                    }
                }
                if (again) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    mp.release();
                }
            }
        });
        synchronized (Channel.LOCK) {
            effects.put(soundId, effect);
            effect.applyVolume(effectsVolume);
        }
        player.start();
        return 0;
    }

    public int stopEffect(int soundId) {
        Effect effect;
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            effect = effects.remove(soundId);
        }
        if (effect == null) {
            return ERR_INVALID_ARGUMENT;
        }
        effect.player.stop();
        effect.player.release();
        return 0;
    }

    public int pauseEffect(int soundId) {
        return setEffectPaused(soundId, true);
    }

    public int resumeEffect(int soundId) {
        return setEffectPaused(soundId, false);
    }

    private int setEffectPaused(int soundId, boolean paused) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            Effect effect = effects.get(soundId);
            if (effect == null) {
                return ERR_INVALID_ARGUMENT;
            }
            effect.setPaused(paused);
            return 0;
        }
    }

    public int pauseAllEffects() {
        return setAllEffectsPaused(true);
    }

    public int resumeAllEffects() {
        return setAllEffectsPaused(false);
    }

    private int setAllEffectsPaused(boolean paused) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            for (Effect effect : effects.values()) {
                effect.setPaused(paused);
            }
            return 0;
        }
    }

    public int stopAllEffects() {
        List<Effect> all;
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            all = new ArrayList<>(effects.values());
            effects.clear();
        }
        for (Effect effect : all) {
            effect.player.stop();
            effect.player.release();
        }
        return 0;
    }

    public int setVolumeOfEffect(int soundId, double volume) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (volume < 0 || volume > 100) {
                return ERR_INVALID_ARGUMENT;
            }
            Effect effect = effects.get(soundId);
            if (effect == null) {
                return ERR_INVALID_ARGUMENT;
            }
            effect.gain = volume;
            effect.applyVolume(effectsVolume);
            return 0;
        }
    }

    public int setEffectsVolume(double volume) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (volume < 0 || volume > 100) {
                return ERR_INVALID_ARGUMENT;
            }
            effectsVolume = volume;
            for (Effect effect : effects.values()) {
                effect.applyVolume(effectsVolume);
            }
            return 0;
        }
    }

    /** The effects volume, 0..100. */
    public double getEffectsVolume() {
        synchronized (Channel.LOCK) {
            return effectsVolume;
        }
    }

    // ------------------------------------------------------------------ settings

    @Override
    public int setEncryptionSecret(String secret) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            encryptionSecret = secret;
            return 0;
        }
    }

    @Override
    public int setEncryptionMode(String encryptionMode) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (encryptionMode == null) {
                return ERR_INVALID_ARGUMENT;
            }
            this.encryptionMode = encryptionMode;
            return 0;
        }
    }

    /**
     * Takes a JSON object of engine parameters. The engine acts on
     * {@code "che.audio.playout.uid.volume": {"uid":u,"volume":scale}} (playback gain of one
     * remote user); the others change nothing.
     */
    @Override
    public int setParameters(String parameters) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (parameters == null) {
                return ERR_INVALID_ARGUMENT;
            }
            JSONObject json;
            try {
                json = new JSONObject(parameters);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = json.get(key);
                    if ("che.audio.playout.uid.volume".equals(key)) {
                        JSONObject v = (JSONObject) value;
                        double scale = v.getDouble("volume");
                        if (scale < 0) {
                            return ERR_INVALID_ARGUMENT;
                        }
                        uidPlayoutVolume.put(v.getInt("uid"), (float) scale);
                    }
                }
            } catch (JSONException | ClassCastException e) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    /**
     * Only an empty path is refused, and no log file is ever written. The SDK writes its log to
     * the given file.
     */
    @Override
    public int setLogFile(String filePath) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            if (TextUtils.isEmpty(filePath)) {
                return ERR_INVALID_ARGUMENT;
            }
            return 0;
        }
    }

    /**
     * The filter is ignored in this stub. The SDK uses it to choose which log levels it writes.
     */
    @Override
    public int setLogFilter(int filter) {
        synchronized (Channel.LOCK) {
            if (destroyed) {
                return ERR_NOT_INITIALIZED;
            }
            return 0;
        }
    }

    // ------------------------------------------------------------------ plumbing

    private interface Event {
        void raise(IRtcEngineEventHandler h);
    }

    /**
     * Raises the event on the main looper. A destroyed engine raises nothing new; what it posted
     * before (e.g. onLeaveChannel right before destroy) is still delivered.
     */
    private void post(final Event event) {
        final IRtcEngineEventHandler h = handler;
        if (h == null || destroyed) {
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                event.raise(h);
            }
        });
    }

    /** A task repeated on the main looper every period (ms), on an absolute schedule. */
    private abstract class Ticker implements Runnable {
        private double period;
        private long start;
        private long count;
        private boolean running;

        void start(double periodMs) {
            main.removeCallbacks(this);
            period = periodMs;
            start = SystemClock.uptimeMillis();
            count = 0;
            running = true;
            main.postAtTime(this, start + Math.round(period));
        }

        void stop() {
            running = false;
            main.removeCallbacks(this);
        }

        abstract void tick();

        @Override
        public void run() {
            if (!running) {
                return;
            }
            count++;
            tick();
            if (running) {
                main.postAtTime(this, start + Math.round((count + 1) * period));
            }
        }
    }

    /** What a receiver keeps of a remote user it was told about. */
    private static final class Remote {
        final Channel.Member member;
        final RtcEngineImpl owner;
        final int uid;
        boolean videoStarted;
        /** -1 while video flows, else why it stopped. */
        int videoStopReason = -1;
        boolean audioStarted;
        boolean audioStopped;
        int width;
        int height;
        int streamType;
        long rxVideoBytes;
        long rxAudioBytes;
        long periodVideoBytes;
        long periodAudioBytes;
        int periodVideoFrames;
        final PcmQueue queue = new PcmQueue();
        boolean playing;
        boolean everPlayed;
        int playedFrames;
        int concealedFrames;
        int concealRuns;
        int freezes;
        double concealRunMs;
        int indicationPeak;
        boolean heard;
        int volume;
        private double resamplePos;

        Remote(Channel.Member member, RtcEngineImpl owner) {
            this.member = member;
            this.owner = owner;
            this.uid = member.uid;
        }

        void concealed(double frameMs) {
            concealedFrames++;
            if (concealRunMs == 0) {
                concealRuns++;
            }
            double before = concealRunMs;
            concealRunMs += frameMs;
            if (before < FREEZE_MS && concealRunMs >= FREEZE_MS) {
                freezes++;
            }
        }

        /** Converts interleaved PCM to the receiver's channel count and rate (linear interpolation). */
        short[] convert(short[] in, int inChannels, int inRate, int outChannels, int outRate) {
            int frames = in.length / inChannels;
            short[] mono = null;
            if (inChannels != outChannels || inRate != outRate) {
                mono = new short[frames * outChannels];
                for (int i = 0; i < frames; i++) {
                    if (outChannels == 1) {
                        mono[i] = inChannels == 1 ? in[i] : (short) ((in[2 * i] + in[2 * i + 1]) / 2);
                    } else {
                        short l = in[i * inChannels];
                        short r = inChannels == 1 ? l : in[2 * i + 1];
                        mono[2 * i] = l;
                        mono[2 * i + 1] = r;
                    }
                }
            }
            if (inRate == outRate) {
                return mono != null ? mono : in.clone();
            }
            double step = (double) inRate / outRate;
            int count = Math.max(0, (int) Math.ceil((frames - resamplePos) / step));
            short[] result = new short[count * outChannels];
            for (int k = 0; k < count; k++) {
                double p = resamplePos + k * step;
                int i = Math.min((int) p, frames - 1);
                double f = p - i;
                for (int c = 0; c < outChannels; c++) {
                    int a = mono[i * outChannels + c];
                    int b = i + 1 < frames ? mono[(i + 1) * outChannels + c] : a;
                    result[k * outChannels + c] = (short) Math.round(a + (b - a) * f);
                }
            }
            resamplePos = resamplePos + count * step - frames;
            return result;
        }
    }

    /** A FIFO of PCM samples holding at most what push is given as the limit. */
    private static final class PcmQueue {
        private short[] data = new short[0];
        private int size;

        int size() {
            return size;
        }

        void clear() {
            size = 0;
        }

        void push(short[] pcm, int limit) {
            if (size + pcm.length > data.length) {
                data = java.util.Arrays.copyOf(data, Math.max(size + pcm.length, data.length * 2));
            }
            System.arraycopy(pcm, 0, data, size, pcm.length);
            size += pcm.length;
            if (size > limit) {
                int drop = size - limit;
                System.arraycopy(data, drop, data, 0, limit);
                size = limit;
            }
        }

        int pop(short[] dst, int n) {
            int got = Math.min(n, size);
            System.arraycopy(data, 0, dst, 0, got);
            for (int i = got; i < n; i++) {
                dst[i] = 0;
            }
            System.arraycopy(data, got, data, 0, size - got);
            size -= got;
            return got;
        }
    }

    /** An effect being played. */
    private static final class Effect {
        final int soundId;
        final MediaPlayer player;
        int loopsLeft;
        final double pan;
        double gain;
        boolean paused;

        Effect(int soundId, MediaPlayer player, int loopCount, double pan, double gain) {
            this.soundId = soundId;
            this.player = player;
            this.loopsLeft = loopCount;
            this.pan = pan;
            this.gain = gain;
        }

        void applyVolume(double effectsVolume) {
            float g = (float) (gain / 100 * effectsVolume / 100);
            float left = (float) (pan > 0 ? g * (1 - pan) : g);
            float right = (float) (pan < 0 ? g * (1 + pan) : g);
            player.setVolume(left, right);
        }

        void setPaused(boolean pause) {
            if (paused == pause) {
                return;
            }
            paused = pause;
            if (pause) {
                player.pause();
            } else {
                player.start();
            }
        }
    }
}
