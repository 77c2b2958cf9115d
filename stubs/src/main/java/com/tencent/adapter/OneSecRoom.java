package com.tencent.adapter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the live-room SDK: its rooms, kept in this process because the SDK's
 * servers can't be had. A room exists while it has members; OneSecAdapter clients that join the
 * same room name are its members and see each other. CDN stream URLs are owned by one publishing
 * client at a time. All state of the stand-in is guarded by LOCK.
 */
final class OneSecRoom {
    static final Object LOCK = new Object();

    private static final Map<String, OneSecRoom> ROOMS = new HashMap<String, OneSecRoom>();
    private static final Map<String, OneSecAdapter> CDN_STREAMS = new HashMap<String, OneSecAdapter>();

    final String name;
    /** Members by user id, in joining order. */
    final Map<Long, OneSecAdapter> members = new LinkedHashMap<Long, OneSecAdapter>();

    private OneSecRoom(String name) {
        this.name = name;
    }

    static OneSecRoom find(String name) {
        return ROOMS.get(name);
    }

    static OneSecRoom obtain(String name) {
        OneSecRoom room = ROOMS.get(name);
        if (room == null) {
            room = new OneSecRoom(name);
            ROOMS.put(name, room);
        }
        return room;
    }

    void remove(OneSecAdapter member, long userId) {
        if (members.get(userId) == member) {
            members.remove(userId);
        }
        if (members.isEmpty()) {
            ROOMS.remove(name);
        }
    }

    static OneSecAdapter cdnOwner(String url) {
        return CDN_STREAMS.get(url);
    }

    static void claimCdn(String url, OneSecAdapter owner) {
        CDN_STREAMS.put(url, owner);
    }

    static void releaseCdn(String url, OneSecAdapter owner) {
        if (CDN_STREAMS.get(url) == owner) {
            CDN_STREAMS.remove(url);
        }
    }
}
