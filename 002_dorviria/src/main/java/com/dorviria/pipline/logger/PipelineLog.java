/*
 * Uses one shared instance. The level only picks the android.util.Log method; the listener gets
 * the tag and message without the level.
 */
package com.dorviria.pipline.logger;

import android.util.Log;

/**
 * The pipeline's log: each line goes to android.util.Log and to the local log listener, if one
 * is set.
 */
public class PipelineLog {
    private static final PipelineLog sInstance = new PipelineLog();

    private volatile LogListener mLogListener;

    private PipelineLog() {
    }

    public static PipelineLog getInstance() {
        return sInstance;
    }

    public void setLogListener(LogListener listener) {
        mLogListener = listener;
    }

    public void v(String tag, String msg) {
        // String.valueOf turns a null message into "null" for Log, while the listener still gets
        // the message as passed.
        Log.v(tag, String.valueOf(msg));
        toListener(tag, msg);
    }

    public void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
        toListener(tag, msg);
    }

    public void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toListener(tag, msg);
    }

    private void toListener(String tag, String msg) {
        // Read once into a local, so a listener cleared from another thread after the check is not
        // then called as null.
        LogListener listener = mLogListener;
        if (listener != null) {
            listener.onLog(tag, msg);
        }
    }
}
