package io.agora.rtc.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the RTC SDK of this package: what its servers would hold, kept in this
 * process. Channels are found by app id and name (two app ids never share a channel); a channel
 * holds its members, which are the engines that joined it and the relays other engines run into
 * it. The CDN ingest maps each push URL to the engine publishing to it.
 *
 * Everything here, and all engine state, is guarded by {@link #LOCK}.
 */
final class Channel {

    static final Object LOCK = new Object();

    private static final Map<String, Channel> CHANNELS = new HashMap<>();

    /** CDN ingest: push URL -> the engine whose stream is published there. */
    static final Map<String, RtcEngineImpl> PUBLISHED_URLS = new HashMap<>();

    final String appId;
    final String name;
    final List<Member> members = new ArrayList<>();

    private Channel(String appId, String name) {
        this.appId = appId;
        this.name = name;
    }

    static Channel obtain(String appId, String name) {
        String key = appId + "\n" + name;
        Channel c = CHANNELS.get(key);
        if (c == null) {
            c = new Channel(appId, name);
            CHANNELS.put(key, c);
        }
        return c;
    }

    /** Forgets the channel once nobody is in it. */
    void dropIfEmpty() {
        if (members.isEmpty()) {
            CHANNELS.remove(appId + "\n" + name);
        }
    }

    Member find(int uid) {
        for (Member m : members) {
            if (m.uid == uid) {
                return m;
            }
        }
        return null;
    }

    /** Members the others see as publishers, i.e. broadcasters that are connected. */
    int connectedCount() {
        int n = 0;
        for (Member m : members) {
            if (m.relay ? m.isPublishing() : m.connected) {
                n++;
            }
        }
        return n;
    }

    /**
     * A user in a channel: an engine's own membership, or the relay an engine runs into another
     * channel (its media appear there under the relay's uid).
     */
    static final class Member {
        final Channel channel;
        final RtcEngineImpl engine;
        final int uid;
        final boolean relay;
        /**
         * Own membership only: reachable by the channel (joined, and not dropped for a lost
         * connection or a ban).
         */
        boolean connected;

        Member(Channel channel, RtcEngineImpl engine, int uid, boolean relay) {
            this.channel = channel;
            this.engine = engine;
            this.uid = uid;
            this.relay = relay;
        }

        /** Whether the others in the channel see this user as a publisher. */
        boolean isPublishing() {
            return engine.publishes(this);
        }

        /** Whether media and messages reach this member. */
        boolean receives() {
            return !relay && connected && engine.networkUp;
        }
    }
}
