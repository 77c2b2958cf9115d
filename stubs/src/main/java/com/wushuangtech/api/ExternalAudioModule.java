package com.wushuangtech.api;

import android.util.LongSparseArray;

import com.wushuangtech.audiocore.MyAudioApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the room SDK's audio sender (one per process, {@link #getInstance}). The audio
 * module it is given ({@link MyAudioApi}) records while the local {@link EnterConfApi} member's
 * audio is wanted by its room and hands the PCM back here; PCM of a member in a room who is not an
 * audience, not muted and with audio enabled is "encoded" (counted) and, while the link is up,
 * sent (counted, routed to the other members). Received PCM is counted per sender and played
 * through the audio module. Counters ({@link MediaCounters}) start again at each enterRoom.
 */
public class ExternalAudioModule extends MediaCounters {
    private static ExternalAudioModule sInstance;

    private MyAudioApi mCallback;
    private boolean mRecording;

    private long mEncodeBytes;

    public static ExternalAudioModule getInstance() {
        synchronized (Rooms.LOCK) {
            if (sInstance == null) {
                sInstance = new ExternalAudioModule();
            }
            return sInstance;
        }
    }

    public void setExternalAudioModuleCallback(MyAudioApi cb) {
        synchronized (Rooms.LOCK) {
            if (mRecording && mCallback != null && mCallback != cb) {
                mCallback.stopRecordingForRoom();
            }
            if (mRecording && cb != null && mCallback != cb) {
                cb.startRecordingForRoom();
            }
            mCallback = cb;
        }
    }

    public long getEncodeDataSize() {
        synchronized (Rooms.LOCK) {
            return mEncodeBytes;
        }
    }

    /**
     * Per sender: recvLength is what was received from it, fractionLost the share (over 256) of
     * its frames lost while the local link was down; the in-process link has no jitter buffer,
     * stalls or loss concealment, so the other fields stay 0.
     */
    public LongSparseArray<AudioStatistics> getAudioStatistics() {
        LongSparseArray<AudioStatistics> out = new LongSparseArray<AudioStatistics>();
        synchronized (Rooms.LOCK) {
            for (Map.Entry<Long, Received> e : mReceived.entrySet()) {
                AudioStatistics s = new AudioStatistics();
                Received r = e.getValue();
                s.recvLength = r.bytes;
                s.fractionLost = r.fractionLost(256);
                out.put(e.getKey(), s);
            }
        }
        return out;
    }

    /**
     * Called by the audio module for each recorded chunk (16-bit PCM) of the local member.
     */
    public void sendRecordedAudio(byte[] pcm, int size, int sampleRate, int channels) {
        synchronized (Rooms.LOCK) {
            EnterConfApi api = EnterConfApi.getInstance();
            if (pcm == null || size <= 0 || !api.sendsAudio()) {
                return;
            }
            byte[] copy = Arrays.copyOf(pcm, Math.min(size, pcm.length));
            mEncodeBytes += copy.length;
            if (!api.linkUp()) {
                return;
            }
            mSendBytes += copy.length;
            Rooms.sendAudio(api.mMember, copy, sampleRate, channels);
        }
    }

    /** The room wants the local member's audio (or no longer): starts or stops recording. */
    void setRecording(boolean recording) {
        if (recording == mRecording) {
            return;
        }
        mRecording = recording;
        if (mCallback != null) {
            if (recording) {
                mCallback.startRecordingForRoom();
            } else {
                mCallback.stopRecordingForRoom();
            }
        }
    }

    @Override
    void resetCounters() {
        super.resetCounters();
        mEncodeBytes = 0;
    }

    /** PCM routed to the local member (main looper). */
    void receive(RoomMember to, long fromUid, byte[] pcm, int sampleRate, int channels) {
        MyAudioApi player;
        synchronized (Rooms.LOCK) {
            if (!countReceived(fromUid, pcm.length)) {
                return;
            }
            player = mCallback;
        }
        Rooms.heardAudio(to, fromUid);
        if (player != null) {
            player.playReceivedAudio(fromUid, pcm, sampleRate, channels);
        }
    }

    /** Loss (percent) per sender since the previous call; the caller holds Rooms.LOCK. */
    ArrayList<EnterConfApiCallback.GSAudioStats> takeStats() {
        ArrayList<EnterConfApiCallback.GSAudioStats> list = new ArrayList<EnterConfApiCallback.GSAudioStats>();
        for (Map.Entry<Long, Received> e : mReceived.entrySet()) {
            Received r = e.getValue();
            EnterConfApiCallback.GSAudioStats s = new EnterConfApiCallback.GSAudioStats();
            s.userId = e.getKey();
            s.lossRate = r.windowFrames + r.windowLost == 0 ? 0 : r.windowLost * 100 / (r.windowFrames + r.windowLost);
            list.add(s);
            r.newWindow();
        }
        return list;
    }

    public static class AudioStatistics {
        public int bufferDuration;
        public int cartonCount;
        public int expandCount;
        public int expandCartonCount;
        public int fractionLost;
        public long recvLength;
    }
}
