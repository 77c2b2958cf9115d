package com.wushuangtech.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the room SDK's servers (no counterpart in the SDK): the rooms live in this process,
 * in a static registry keyed by session (room) id. Members of a room are the {@link EnterConfApi}
 * client and any {@link RoomClient}s; what one member does reaches the others through the
 * callbacks the SDK defines. Every callback is posted to a Handler on the main looper, with the
 * callback object the member had when the event happened.
 */
final class Rooms {
    static final Object LOCK = new Object();

    /** Speak permission type passed to onGrantPermissionCallback. */
    static final int PERMISSION_SPEAK = 1;

    /** Anchor link / unlink result when the other anchor or room is not there. */
    static final int ANCHOR_NOT_FOUND = 1;

    private static final Map<Long, Room> ROOMS = new HashMap<Long, Room>();

    private static Handler sHandler;

    private Rooms() {
    }

    static final class Room {
        final long sessionId;
        final LinkedHashMap<Long, RoomMember> members = new LinkedHashMap<Long, RoomMember>();
        /** Uid of the chairman (a role 1 member), 0 when there is none. */
        long chairman;
        /** Audio parameters the chairman set for the room (setAudioMixerParams), 0 while unset. */
        int audioSampleRate;
        int audioBitrate;

        Room(long sessionId) {
            this.sessionId = sessionId;
        }
    }

    interface Event {
        void deliver(EnterConfApiCallback cb);
    }

    interface VideoEvent {
        void deliver(ExternalVideoModuleCallback cb);
    }

    static Handler handler() {
        synchronized (Rooms.class) {
            Looper main = Looper.getMainLooper();
            if (sHandler == null || sHandler.getLooper() != main) {
                sHandler = new Handler(main);
            }
            return sHandler;
        }
    }

    static void post(Runnable r) {
        handler().post(r);
    }

    /** Posts {@code e} to the member's callback as it is now; nothing if it has none. */
    static void raise(RoomMember m, final Event e) {
        final EnterConfApiCallback cb = m.callback();
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    e.deliver(cb);
                }
            });
        }
    }

    static void raiseVideo(RoomMember m, final VideoEvent e) {
        final ExternalVideoModuleCallback cb = m.videoCallback();
        if (cb != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    e.deliver(cb);
                }
            });
        }
    }

    static Room room(long sessionId) {
        return ROOMS.get(sessionId);
    }

    static RoomMember member(long sessionId, long uid) {
        Room room = ROOMS.get(sessionId);
        return room == null ? null : room.members.get(uid);
    }

    /** Members of the room other than {@code m}. */
    static List<RoomMember> others(RoomMember m) {
        List<RoomMember> list = new ArrayList<RoomMember>();
        Room room = ROOMS.get(m.sessionId);
        if (room != null) {
            for (RoomMember o : room.members.values()) {
                if (o != m) {
                    list.add(o);
                }
            }
        }
        return list;
    }

    /**
     * Whether {@code m} may enter: arguments the server refuses are a non-positive uid or room id,
     * a role outside 1..3, a member already in a room, or a uid already present in that room.
     */
    static boolean canEnter(RoomMember m, long uid, long sessionId, int role) {
        if (m.sessionId != 0 || uid <= 0 || sessionId <= 0 || role < 1 || role > 3) {
            return false;
        }
        Room room = ROOMS.get(sessionId);
        return room == null || !room.members.containsKey(uid);
    }

    /**
     * Puts {@code m} in the room (canEnter must have passed): the member gets onEnterRoom(0, role)
     * and onMemberEnter (with mute, dual-stream and SEI state) for everyone already there; everyone
     * already there gets the same about the new member, and the room's audio parameters
     * (onSetAudioCodecParams) once set. A role 1 member of a room without chairman becomes chairman
     * (onConfChairmanChanged to all).
     */
    static void enter(final RoomMember m, long uid, final long sessionId, final int role) {
        Room room = ROOMS.get(sessionId);
        if (room == null) {
            room = new Room(sessionId);
            ROOMS.put(sessionId, room);
        }
        m.resetRoomState();
        m.uid = uid;
        m.sessionId = sessionId;
        m.role = role;
        room.members.put(uid, m);
        raise(m, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onEnterRoom(0, role);
            }
        });
        for (RoomMember o : others(m)) {
            tellEntered(m, o);
            tellEntered(o, m);
            if (m.wantsVideo(o, false)) {
                requestIFrame(o, false);
            }
            if (o.wantsVideo(m, false)) {
                requestIFrame(m, false);
            }
        }
        if (room.audioSampleRate > 0) {
            final int rate = room.audioSampleRate;
            final int bitrate = room.audioBitrate;
            raise(m, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onSetAudioCodecParams(rate, bitrate);
                }
            });
        }
        if (role == 1 && room.chairman == 0) {
            setChairman(room, uid);
        }
    }

    /** Tells {@code to} that {@code who} is in the room, with its current state. */
    private static void tellEntered(RoomMember to, RoomMember who) {
        final long sessionId = who.sessionId;
        final long uid = who.uid;
        final String info = who.deviceInfo();
        final int role = who.role;
        final int speak = who.speak;
        raise(to, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onMemberEnter(sessionId, uid, info, role, speak);
            }
        });
        if (who.audioMuted) {
            raise(to, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAudioMuted(true, uid);
                }
            });
        }
        if (who.videoMuted) {
            raise(to, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onVideoMuted(true, uid);
                }
            });
        }
        if (who.dualEnabled) {
            raise(to, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onVideoaDualStreamEnabled(true, uid);
                }
            });
        }
        if (who.sei != null) {
            final String sei = who.sei;
            raise(to, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onSetSei(uid, sei);
                }
            });
        }
    }

    private static void setChairman(Room room, final long uid) {
        room.chairman = uid;
        final long sessionId = room.sessionId;
        for (RoomMember o : room.members.values()) {
            raise(o, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onConfChairmanChanged(sessionId, uid);
                }
            });
        }
    }

    /**
     * Takes {@code m} out of its room: the others get onMemberExit(session, uid, reason), linked
     * anchors get onAnchorExit. The member itself hears nothing here; the caller raises what its
     * way of leaving gives (onExitRoom, onKickedOut, onReconnectTimeout).
     */
    static void remove(final RoomMember m, final int reason) {
        Room room = ROOMS.get(m.sessionId);
        if (room == null) {
            return;
        }
        final long sessionId = m.sessionId;
        final long uid = m.uid;
        room.members.remove(uid);
        for (RoomMember o : room.members.values()) {
            raise(o, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onMemberExit(sessionId, uid, reason);
                }
            });
        }
        for (Map.Entry<Long, Long> a : m.anchors.entrySet()) {
            RoomMember anchor = member(a.getValue(), a.getKey());
            if (anchor != null) {
                anchor.anchors.remove(uid);
                raise(anchor, new Event() {
                    @Override
                    public void deliver(EnterConfApiCallback cb) {
                        cb.onAnchorExit(sessionId, uid);
                    }
                });
            }
        }
        if (room.chairman == uid) {
            room.chairman = 0;
        }
        if (room.members.isEmpty()) {
            ROOMS.remove(sessionId);
        }
        m.resetRoomState();
        m.left();
    }

    /** Outside a room nothing; else {@code m} gets onExitRoom, the others onMemberExit(room, uid, reason). */
    static void exit(RoomMember m, int reason) {
        if (m.sessionId == 0) {
            return;
        }
        remove(m, reason);
        raise(m, cb -> cb.onExitRoom());
    }

    /** The chairman {@code by} removes {@code uid}: it gets onKickedOut, the others onMemberExit. */
    static boolean kick(RoomMember by, final long uid, final int reason) {
        Room room = ROOMS.get(by.sessionId);
        if (room == null || room.chairman != by.uid || uid == by.uid) {
            return false;
        }
        RoomMember target = room.members.get(uid);
        if (target == null) {
            return false;
        }
        final long sessionId = room.sessionId;
        final long operator = by.uid;
        raise(target, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onKickedOut(sessionId, operator, uid, reason);
            }
        });
        remove(target, reason);
        return true;
    }

    /** Everyone in the room, {@code m} included, gets onUserRoleChanged; see {@link #enter}. */
    static void changeRole(RoomMember m, final int role) {
        Room room = ROOMS.get(m.sessionId);
        m.role = role;
        if (room == null) {
            return;
        }
        final long uid = m.uid;
        for (RoomMember o : room.members.values()) {
            raise(o, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onUserRoleChanged(uid, role);
                }
            });
        }
        if (role == 3 && m.speak != 0) {
            setSpeak(m, 0);
        }
        if (role == 1 && room.chairman != uid) {
            setChairman(room, uid);
        } else if (role != 1 && room.chairman == uid) {
            room.chairman = 0;
        }
    }

    private static void setSpeak(RoomMember m, final int status) {
        m.speak = status;
        final long uid = m.uid;
        raise(m, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onGrantPermissionCallback(uid, PERMISSION_SPEAK, status);
            }
        });
    }

    /**
     * Applying: the chairman (or anyone in a room without chairman) is granted at once; otherwise
     * the chairman gets onApplySpeakPermission and grants with grantSpeakPermission. Giving up
     * clears the permission. The applicant hears the outcome through onGrantPermissionCallback.
     */
    static void applySpeak(RoomMember m, boolean apply) {
        Room room = ROOMS.get(m.sessionId);
        if (room == null) {
            return;
        }
        if (!apply) {
            setSpeak(m, 0);
            return;
        }
        RoomMember chairman = room.members.get(room.chairman);
        if (chairman == null || chairman == m) {
            setSpeak(m, 1);
            return;
        }
        final long uid = m.uid;
        raise(chairman, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onApplySpeakPermission(uid);
            }
        });
    }

    /** Only the chairman grants. */
    static void grantSpeak(RoomMember by, long uid) {
        Room room = ROOMS.get(by.sessionId);
        if (room == null || room.chairman != by.uid) {
            return;
        }
        RoomMember target = room.members.get(uid);
        if (target != null) {
            setSpeak(target, 1);
        }
    }

    /** The others get onAudioMuted(mute, uid) when it changes; muted audio is not sent. */
    static void muteAudio(RoomMember m, final boolean mute) {
        if (m.audioMuted == mute) {
            return;
        }
        m.audioMuted = mute;
        final long uid = m.uid;
        toOthers(m, cb -> cb.onAudioMuted(mute, uid));
    }

    /** The others get onVideoMuted(mute, uid) when it changes; muted video is not sent. */
    static void muteVideo(RoomMember m, final boolean mute) {
        if (m.videoMuted == mute) {
            return;
        }
        m.videoMuted = mute;
        final long uid = m.uid;
        toOthers(m, cb -> cb.onVideoMuted(mute, uid));
    }

    /** The others get onVideoaDualStreamEnabled(enable, uid) when it changes; returns whether it did. */
    static boolean enableDual(RoomMember m, final boolean enable) {
        if (m.dualEnabled == enable) {
            return false;
        }
        m.dualEnabled = enable;
        final long uid = m.uid;
        toOthers(m, cb -> cb.onVideoaDualStreamEnabled(enable, uid));
        return true;
    }

    /** Raises {@code e} to every other member of {@code m}'s room. */
    static void toOthers(RoomMember m, Event e) {
        for (RoomMember o : others(m)) {
            raise(o, e);
        }
    }

    /** Raises {@code e} to every member of {@code m}'s room, {@code m} included. */
    static void toAll(RoomMember m, Event e) {
        Room room = ROOMS.get(m.sessionId);
        if (room != null) {
            for (RoomMember o : room.members.values()) {
                raise(o, e);
            }
        }
    }

    static void requestIFrame(RoomMember sender, final boolean dual) {
        raiseVideo(sender, new VideoEvent() {
            @Override
            public void deliver(ExternalVideoModuleCallback cb) {
                if (dual) {
                    cb.requestDualIFrame();
                } else {
                    cb.requestIFrame();
                }
            }
        });
    }

    /**
     * Who gets what {@code from} sends: the rest of its room, members of other rooms that
     * subscribed to it, and its linked anchors.
     */
    static Set<RoomMember> receivers(RoomMember from) {
        Set<RoomMember> set = new LinkedHashSet<RoomMember>(others(from));
        for (Room room : ROOMS.values()) {
            for (RoomMember o : room.members.values()) {
                if (o != from && o.subscribed.contains(from.sessionId)) {
                    set.add(o);
                }
            }
        }
        for (Map.Entry<Long, Long> a : from.anchors.entrySet()) {
            RoomMember anchor = member(a.getValue(), a.getKey());
            if (anchor != null) {
                set.add(anchor);
            }
        }
        return set;
    }

    /** Raises onMediaSending the first time a member sends media in a room. */
    static void mediaSent(RoomMember from) {
        if (!from.mediaSent) {
            from.mediaSent = true;
            raise(from, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onMediaSending();
                }
            });
        }
    }

    /** Routes one sent video frame to every receiver that takes it. */
    static void sendVideo(final RoomMember from, final VideoFrame frame) {
        mediaSent(from);
        for (final RoomMember r : receivers(from)) {
            if (r.wantsVideo(from, frame.dual)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        r.receiveVideo(from, frame);
                    }
                });
            }
        }
    }

    /** Routes sent PCM (16-bit little endian) and keeps its peak for the level reports. */
    static void sendAudio(final RoomMember from, final byte[] pcm, final int sampleRate, final int channels) {
        mediaSent(from);
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = Math.abs((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
            if (s > from.audioPeak) {
                from.audioPeak = Math.min(s, 32767);
            }
        }
        for (final RoomMember r : receivers(from)) {
            if (r.wantsAudio(from)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        r.receiveAudio(from, pcm, sampleRate, channels);
                    }
                });
            }
        }
    }

    /** Receiver side of the first audio frame from each sender: firstAudioFrameDecoded(uid). */
    static void heardAudio(RoomMember to, final long fromUid) {
        boolean first;
        synchronized (LOCK) {
            first = to.heardAudio.add(fromUid);
        }
        if (first) {
            raise(to, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.firstAudioFrameDecoded(fromUid);
                }
            });
        }
    }

    /** Receiver side of the first frame of each device: onFirstRemoteVideoDecoded(devId, w, h). */
    static void sawVideo(RoomMember to, final String devId, final int width, final int height) {
        boolean first;
        synchronized (LOCK) {
            first = to.seenVideo.add(devId);
        }
        if (first) {
            raise(to, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onFirstRemoteVideoDecoded(devId, width, height);
                }
            });
        }
    }

    /** Hands one routed frame to a video callback: its SEI first, then the frame's parts. */
    static void deliverFrame(ExternalVideoModuleCallback cb, long fromUid, String devId, VideoFrame frame) {
        if (cb == null) {
            return;
        }
        if (frame.sei != null) {
            cb.receiveH264Sei(frame.sei, fromUid, devId);
        }
        for (VideoFrame.Part part : frame.parts()) {
            cb.receiveVideoData(part.data, devId, frame.pts, frame.width, frame.height, part.type);
        }
    }

    /**
     * {@code m} links with anchor {@code uid} of room {@code roomId}: on success {@code m} gets
     * onAnchorLinkResponse and onAnchorEnter(roomId, uid, info, 0), the anchor gets
     * onAnchorEnter(m's room, m's uid, info, 0), and their media reach each other; otherwise
     * {@code m} gets onAnchorEnter(roomId, uid, "", ANCHOR_NOT_FOUND).
     */
    static void link(final RoomMember m, final long roomId, final long uid) {
        final RoomMember anchor = roomId == m.sessionId ? null : member(roomId, uid);
        if (anchor == null || m.sessionId == 0) {
            raise(m, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAnchorEnter(roomId, uid, "", ANCHOR_NOT_FOUND);
                }
            });
            return;
        }
        m.anchors.put(uid, roomId);
        anchor.anchors.put(m.uid, m.sessionId);
        final String anchorInfo = anchor.deviceInfo();
        final String ownInfo = m.deviceInfo();
        final long ownRoom = m.sessionId;
        final long ownUid = m.uid;
        raise(m, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onAnchorLinkResponse(roomId, uid);
                cb.onAnchorEnter(roomId, uid, anchorInfo, 0);
            }
        });
        raise(anchor, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onAnchorEnter(ownRoom, ownUid, ownInfo, 0);
            }
        });
    }

    /**
     * Ends a link: {@code m} gets onAnchorUnlinkResponse(roomId, uid, 0) and onAnchorExit, the
     * other anchor onAnchorUnlinkResponse(m's room, m's uid) and onAnchorExit; with no such link
     * {@code m} gets onAnchorUnlinkResponse(roomId, uid, ANCHOR_NOT_FOUND).
     */
    static void unlink(final RoomMember m, final long roomId, final long uid) {
        Long linkedRoom = m.anchors.get(uid);
        if (linkedRoom == null || linkedRoom != roomId) {
            raise(m, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAnchorUnlinkResponse(roomId, uid, ANCHOR_NOT_FOUND);
                }
            });
            return;
        }
        m.anchors.remove(uid);
        raise(m, new Event() {
            @Override
            public void deliver(EnterConfApiCallback cb) {
                cb.onAnchorUnlinkResponse(roomId, uid, 0);
                cb.onAnchorExit(roomId, uid);
            }
        });
        RoomMember anchor = member(roomId, uid);
        if (anchor != null) {
            anchor.anchors.remove(m.uid);
            final long ownRoom = m.sessionId;
            final long ownUid = m.uid;
            raise(anchor, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAnchorUnlinkResponse(ownRoom, ownUid);
                    cb.onAnchorExit(ownRoom, ownUid);
                }
            });
        }
    }

    /**
     * {@code m} receives the media of room {@code roomId}; its chairman is announced with
     * onAnchorEnter(roomId, chairman, info, 0), a room that is not there with ANCHOR_NOT_FOUND.
     */
    static void subscribe(RoomMember m, final long roomId) {
        Room room = ROOMS.get(roomId);
        if (room == null || m.sessionId == 0 || roomId == m.sessionId) {
            raise(m, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAnchorEnter(roomId, 0, "", ANCHOR_NOT_FOUND);
                }
            });
            return;
        }
        m.subscribed.add(roomId);
        final RoomMember chairman = room.members.get(room.chairman);
        if (chairman != null) {
            final long uid = chairman.uid;
            final String info = chairman.deviceInfo();
            raise(m, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAnchorEnter(roomId, uid, info, 0);
                }
            });
        }
    }

    static void unsubscribe(RoomMember m, final long roomId) {
        if (!m.subscribed.remove(roomId)) {
            return;
        }
        Room room = ROOMS.get(roomId);
        final RoomMember chairman = room == null ? null : room.members.get(room.chairman);
        if (chairman != null) {
            final long uid = chairman.uid;
            raise(m, new Event() {
                @Override
                public void deliver(EnterConfApiCallback cb) {
                    cb.onAnchorExit(roomId, uid);
                }
            });
        }
    }
}
