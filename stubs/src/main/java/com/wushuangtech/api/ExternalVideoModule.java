package com.wushuangtech.api;

import android.os.SystemClock;
import android.util.LongSparseArray;

import com.wushuangtech.videocore.MyVideoApi;

import java.util.ArrayList;
import java.util.Map;

/**
 * Stand-in for the room SDK's external video module (one per process, {@link #getInstance}); it is
 * also the {@link VideoSender} handed to the capture callback. Encoded frames pushed by the app are
 * sent while the local {@link EnterConfApi} member is in a room, not an audience, uploads video
 * and has not muted it (dual-stream frames only with the dual stream enabled); the next main
 * frame carries the SEI inserted before it. Sent frames are counted and routed to the members
 * that take them; frames pushed while the link is down count as lost. Received frames are counted
 * per sender; without a decoder plugin they reach {@link ExternalVideoModuleCallback#receiveVideoData}
 * (a key frame's SPS / PPS first, as FRAMETYPE_SPS_PPS), with the plugin ({@link MyVideoApi}) the
 * SDK decodes them and raises onFirstRemoteVideoDecoded for each device's first frame. SEI reaches
 * {@link ExternalVideoModuleCallback#receiveH264Sei} either way. Counters ({@link MediaCounters})
 * start again at each enterRoom. Callbacks run on the main looper.
 */
public class ExternalVideoModule extends MediaCounters implements VideoSender {
    private static ExternalVideoModule sInstance;

    private ExternalVideoModuleCallback mCallback;
    private MyVideoApi mPlugin;
    private byte[] mPendingSei;

    /** Main stream sent since the last stats report. */
    private long mWindowBytes;
    private int mWindowFrames;
    private int mWindowLost;

    public static ExternalVideoModule getInstance() {
        synchronized (Rooms.LOCK) {
            if (sInstance == null) {
                sInstance = new ExternalVideoModule();
            }
            return sInstance;
        }
    }

    /** The new callback gets addVideoSender(this), the one it replaces removeVideoSender(this). */
    public void setExternalVideoModuleCallback(final ExternalVideoModuleCallback cb) {
        final ExternalVideoModuleCallback old;
        synchronized (Rooms.LOCK) {
            old = mCallback;
            mCallback = cb;
        }
        if (old == cb) {
            return;
        }
        final VideoSender sender = this;
        Rooms.post(new Runnable() {
            @Override
            public void run() {
                if (old != null) {
                    old.removeVideoSender(sender);
                }
                if (cb != null) {
                    cb.addVideoSender(sender);
                }
            }
        });
    }

    public void setExternalVideoDecoderPlugin(MyVideoApi plugin) {
        synchronized (Rooms.LOCK) {
            mPlugin = plugin;
        }
    }

    public void pushEncodedVideoData(java.util.ArrayList<byte[]> nals, ExternalVideoModuleCallback.VideoFrameType type, int width, int height) {
        send(nals, type, width, height, false);
    }

    public void pushDualEncodedVideoData(java.util.ArrayList<byte[]> nals, ExternalVideoModuleCallback.VideoFrameType type, int width, int height) {
        send(nals, type, width, height, true);
    }

    private void send(java.util.ArrayList<byte[]> nals, ExternalVideoModuleCallback.VideoFrameType type,
                      int width, int height, boolean dual) {
        synchronized (Rooms.LOCK) {
            EnterConfApi api = EnterConfApi.getInstance();
            if (nals == null || type == null || !api.sendsVideo(dual)) {
                return;
            }
            VideoFrame frame = new VideoFrame(nals, type, width, height, SystemClock.uptimeMillis(), dual);
            if (!api.linkUp()) {
                if (!dual) {
                    mWindowLost++;
                }
                return;
            }
            if (!dual) {
                frame.sei = mPendingSei;
                mPendingSei = null;
                mWindowBytes += frame.size;
                mWindowFrames++;
            }
            mSendBytes += frame.size;
            Rooms.sendVideo(api.mMember, frame);
        }
    }

    /** Goes out with the next main-stream frame that is sent. */
    public void insertH264SeiContent(byte[] sei) {
        synchronized (Rooms.LOCK) {
            mPendingSei = sei == null ? null : sei.clone();
        }
    }

    /**
     * Per sender: recvSize is what was received from it, recvFramerate its frames per second over
     * the last stats period (2 s), fractionLost the share (over 255) of its frames lost while the
     * local link was down; buffering and delay do not exist in process and stay 0.
     */
    public LongSparseArray<VideoStatistics> getVideoStatistics() {
        LongSparseArray<VideoStatistics> out = new LongSparseArray<VideoStatistics>();
        synchronized (Rooms.LOCK) {
            for (Map.Entry<Long, Received> e : mReceived.entrySet()) {
                Received r = e.getValue();
                VideoStatistics s = new VideoStatistics();
                s.recvSize = r.bytes;
                s.recvFramerate = r.fps;
                s.fractionLost = r.fractionLost(255);
                out.put(e.getKey(), s);
            }
        }
        return out;
    }

    ExternalVideoModuleCallback callback() {
        synchronized (Rooms.LOCK) {
            return mCallback;
        }
    }

    @Override
    void resetCounters() {
        super.resetCounters();
        mPendingSei = null;
        mWindowBytes = 0;
        mWindowFrames = 0;
        mWindowLost = 0;
    }

    /** A frame routed to the local member (main looper). */
    void receive(RoomMember to, RoomMember from, VideoFrame frame) {
        ExternalVideoModuleCallback cb;
        boolean decode;
        synchronized (Rooms.LOCK) {
            if (!countReceived(from.uid, frame.size)) {
                return;
            }
            cb = mCallback;
            decode = mPlugin != null;
        }
        String devId = from.deviceId(frame.dual);
        if (!decode) {
            Rooms.deliverFrame(cb, from.uid, devId, frame);
            return;
        }
        if (frame.sei != null && cb != null) {
            cb.receiveH264Sei(frame.sei, from.uid, devId);
        }
        Rooms.sawVideo(to, devId, frame.width, frame.height);
    }

    /**
     * Local (main stream) and per-sender stats for the period of {@code spanMs} that ends now; the
     * caller holds Rooms.LOCK. Index 0 of the result is the local one.
     */
    ArrayList<EnterConfApiCallback.GSVideoStats> takeStats(long uid, long spanMs) {
        ArrayList<EnterConfApiCallback.GSVideoStats> list = new ArrayList<EnterConfApiCallback.GSVideoStats>();
        list.add(stats(uid, mWindowBytes, mWindowFrames, spanMs));
        mWindowBytes = 0;
        mWindowFrames = 0;
        for (Map.Entry<Long, Received> e : mReceived.entrySet()) {
            Received r = e.getValue();
            r.fps = (int) (r.windowFrames * 1000L / spanMs);
            list.add(stats(e.getKey(), r.windowBytes, r.windowFrames, spanMs));
            r.newWindow();
        }
        return list;
    }

    /** Share (0..1) of the main-stream frames pushed since the last report that were lost. */
    float takeLossRate(int sentFrames) {
        float rate = sentFrames + mWindowLost == 0 ? 0.0f : mWindowLost / (float) (sentFrames + mWindowLost);
        mWindowLost = 0;
        return rate;
    }

    int windowFrames() {
        return mWindowFrames;
    }

    private static EnterConfApiCallback.GSVideoStats stats(long uid, long bytes, int frames, long spanMs) {
        EnterConfApiCallback.GSVideoStats s = new EnterConfApiCallback.GSVideoStats();
        s.userId = uid;
        s.bitrate = (int) (bytes * 8 / spanMs);
        s.fps = (int) (frames * 1000L / spanMs);
        return s;
    }

    public static class VideoStatistics {
        public int bufferDuration;
        public int delayMS;
        public int fractionLost;
        public int recvFramerate;
        public long recvSize;
    }
}
