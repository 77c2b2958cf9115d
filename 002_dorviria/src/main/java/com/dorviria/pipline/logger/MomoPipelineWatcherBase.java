/*
 * Schedules periodic watch reports for one codec and turns that codec's event callbacks into log
 * lines. startWatch stores the codec and posts mWatchRunnable. Each run asks the codec's filter
 * for a report only while the codec is in START, then reposts itself until the count is reached.
 * The info, error and record callbacks keep only events whose source is the watched codec. They
 * pass a JSON-like record to writeLog, which prefixes the type and hands the line to the callback.
 */
package com.dorviria.pipline.logger;

import android.os.Handler;
import android.os.Looper;

import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.MomoCodec;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;

/**
 * Watches one codec: while it pushes, a watch report is taken every watch time (ms), at most
 * watch count times (0: no limit); its log records and the events it posts go to the log string
 * callback as one line each. Runs on the main thread.
 */
public class MomoPipelineWatcherBase implements IMomoPipelineWatcher, MomoEventHandler.OnInfoListener,
        MomoEventHandler.OnErrorListener, MomoEventHandler.OnRecordStateListener {

    /**
     * Gets the watcher's log lines.
     */
    public interface LogStringCallback {
        void onLogString(String log);
    }

    public static final int DEFAULT_WATCH_TIME = 10000;

    protected final String mId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile LogStringCallback mLogStringCallback;
    private volatile int mWatchTime = DEFAULT_WATCH_TIME;
    private volatile int mWatchCount;
    /** The codec watched; kept after the watch stops, so its last events are still logged. */
    private volatile MomoCodec mCodec;
    private volatile boolean mWatching;
    private int mWatchDone;

    /**
     * A run while the codec is not in START reports nothing and does not count. So with a count of
     * 3 and 10000 ms, polling goes on until three reports are taken, e.g. at 10 s, 20 s and 30 s
     * of pushing, and nothing is posted after the third.
     */
    private final Runnable mWatchRunnable = new Runnable() {
        @Override
        public void run() {
            MomoCodec codec = mCodec;
            // stopWatch clears mWatching, so a run that was already dequeued returns without
            // reposting.
            if (codec == null || !mWatching) {
                return;
            }
            if (codec.getPlayState() == MomoCodec.MomoCodecState.START && codec.getFilter() != null) {
                codec.getFilter().pushOrpullWatch();
                mWatchDone++;
            }
            if (mWatchCount <= 0 || mWatchDone < mWatchCount) {
                mHandler.postDelayed(this, mWatchTime);
            }
        }
    };

    public MomoPipelineWatcherBase(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public void startWatch(MomoCodec codec) {
        // Cancels any pending run first, so restarting never leaves two chains of posts.
        mHandler.removeCallbacks(mWatchRunnable);
        mCodec = codec;
        mWatching = codec != null;
        mWatchDone = 0;
        // A watch time of 0 or less posts nothing, but the codec is still kept and its events are
        // still logged.
        if (codec != null && mWatchTime > 0) {
            mHandler.postDelayed(mWatchRunnable, mWatchTime);
        }
    }

    @Override
    public void stopWatch() {
        mWatching = false;
        mHandler.removeCallbacks(mWatchRunnable);
    }

    @Override
    public void setLogStringCallback(LogStringCallback callback) {
        mLogStringCallback = callback;
    }

    @Override
    public void setWatchTime(int time) {
        mWatchTime = time;
        MomoCodec codec = mCodec;
        // A new time takes effect by restarting the watch, which also resets the done count to 0.
        if (codec != null && mWatching) {
            startWatch(codec);
        }
    }

    @Override
    public long getWatchTime() {
        return mWatchTime;
    }

    @Override
    public void setWatchCount(int count) {
        mWatchCount = count;
    }

    @Override
    public void writeLog(String type, String record) {
        LogStringCallback callback = mLogStringCallback;
        if (callback != null) {
            // Gives lines such as: info {"what":3,"extra":0}.
            callback.onLogString(type + " " + record);
        }
    }

    /**
     * Whether the event is about the watched codec.
     */
    protected boolean isMine(Object source) {
        MomoCodec codec = mCodec;
        // Compares by identity, not by equals.
        return codec != null && source == codec;
    }

    @Override
    public void onInfo(int what, int extra, Object source) {
        if (isMine(source)) {
            writeLog("info", "{\"what\":" + what + ",\"extra\":" + extra + "}");
        }
    }

    @Override
    public void onError(int what, int extra, Object source) {
        if (isMine(source)) {
            writeLog("error", "{\"what\":" + what + ",\"extra\":" + extra + "}");
        }
    }

    @Override
    public void onConnectError(int what, int extra, Object source) {
        if (isMine(source)) {
            writeLog("connectError", "{\"what\":" + what + ",\"extra\":" + extra + "}");
        }
    }

    @Override
    public void onQuicError(int what, int extra, Object source) {
        if (isMine(source)) {
            writeLog("quicError", "{\"what\":" + what + ",\"extra\":" + extra + "}");
        }
    }

    @Override
    public void onRecordPrepared(Object source) {
        if (isMine(source)) {
            writeLog("recordPrepared", "{}");
        }
    }

    @Override
    public void onRecordStop(Object source) {
        if (isMine(source)) {
            writeLog("recordStop", "{}");
        }
    }
}
