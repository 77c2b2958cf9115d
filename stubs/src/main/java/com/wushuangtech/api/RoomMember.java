package com.wushuangtech.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in for the room SDK's in-process server (no counterpart in the SDK): one
 * client's place in a room. The {@link EnterConfApi} member and every {@link RoomClient} are
 * members; {@link Rooms} keeps them and routes events and media between them. Fields are guarded
 * by {@link Rooms#LOCK}.
 */
abstract class RoomMember {
    long uid;
    /** Room the member is in, 0 while outside any room. */
    long sessionId;
    /** 1 chairman / host, 2 co-host, 3 audience. */
    int role;
    /** 1 while the member may speak, 0 otherwise. */
    int speak;
    boolean audioMuted;
    boolean videoMuted;
    boolean dualEnabled;
    /** Last SEI set for the server mixer, told to members that enter later. */
    String sei;
    /** Set once the member has sent media in the current room. */
    boolean mediaSent;
    /** Linked anchors of other rooms: uid to its room. */
    final Map<Long, Long> anchors = new HashMap<Long, Long>();
    /** Other rooms whose media this member receives. */
    final Set<Long> subscribed = new HashSet<Long>();
    /** Loudest sample of the PCM sent since the last audio level report. */
    int audioPeak;
    /** Receiver side: senders whose first audio frame arrived, devices whose first video arrived. */
    final Set<Long> heardAudio = new HashSet<Long>();
    final Set<String> seenVideo = new HashSet<String>();

    abstract EnterConfApiCallback callback();

    abstract ExternalVideoModuleCallback videoCallback();

    /** Whether video of {@code from} (main or dual stream) is delivered to this member. */
    abstract boolean wantsVideo(RoomMember from, boolean dual);

    /** Runs on the main looper for each frame routed to this member. */
    abstract void receiveVideo(RoomMember from, VideoFrame frame);

    abstract boolean wantsAudio(RoomMember from);

    /** Runs on the main looper for each PCM frame routed to this member. */
    abstract void receiveAudio(RoomMember from, byte[] pcm, int sampleRate, int channels);

    /** Called when the member left its room in any way (exit, kick, lost link). */
    void left() {
    }

    /** Device id of the main video: the uid as text; the dual stream adds ":1". */
    String deviceId(boolean dual) {
        return dual ? uid + ":1" : String.valueOf(uid);
    }

    /** Device description handed to onMemberEnter / onAnchorEnter; its root names the default device. */
    String deviceInfo() {
        return "<device defaultid=\"" + deviceId(false) + "\" dualid=\"" + deviceId(true) + "\"/>";
    }

    /** Clears what belongs to one stay in a room. */
    void resetRoomState() {
        sessionId = 0;
        speak = 0;
        mediaSent = false;
        audioPeak = 0;
        anchors.clear();
        subscribed.clear();
        heardAudio.clear();
        seenVideo.clear();
    }
}
