package com.wushuangtech.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the room SDK (no counterpart in the SDK): what the audio and the video
 * module ({@link ExternalAudioModule}, {@link ExternalVideoModule}) count of the local member's
 * media: the bytes sent and received, and per sender what arrived, in all and since the last
 * stats report, and what was lost while the local link was down. Guarded by {@link Rooms#LOCK}.
 */
abstract class MediaCounters {
    long mSendBytes;
    int mRecvBytes;
    final Map<Long, Received> mReceived = new LinkedHashMap<Long, Received>();

    /** Media received from one member. */
    static final class Received {
        long bytes;
        long windowBytes;
        int windowFrames;
        int windowLost;
        /** Video: frames per second over the last stats period. */
        int fps;
        long allFrames;
        long allLost;

        /** A new stats period starts. */
        void newWindow() {
            windowBytes = 0;
            windowFrames = 0;
            windowLost = 0;
        }

        /** Share (over {@code scale}) of all its frames lost. */
        int fractionLost(int scale) {
            return allFrames + allLost == 0 ? 0 : (int) (allLost * scale / (allFrames + allLost));
        }
    }

    public long getTotalSendBytes() {
        synchronized (Rooms.LOCK) {
            return mSendBytes;
        }
    }

    public int getTotalRecvBytes() {
        synchronized (Rooms.LOCK) {
            return mRecvBytes;
        }
    }

    /**
     * Counts one frame of {@code size} bytes from {@code fromUid}, or, while the local link is
     * down, one lost frame (false); the caller holds Rooms.LOCK.
     */
    boolean countReceived(long fromUid, int size) {
        Received r = mReceived.get(fromUid);
        if (r == null) {
            r = new Received();
            mReceived.put(fromUid, r);
        }
        if (!EnterConfApi.getInstance().linkUp()) {
            r.windowLost++;
            r.allLost++;
            return false;
        }
        r.bytes += size;
        r.windowBytes += size;
        r.windowFrames++;
        r.allFrames++;
        mRecvBytes += size;
        return true;
    }

    void resetCounters() {
        mSendBytes = 0;
        mRecvBytes = 0;
        mReceived.clear();
    }
}
