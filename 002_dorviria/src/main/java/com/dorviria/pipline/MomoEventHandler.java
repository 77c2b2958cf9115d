package com.dorviria.pipline;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Takes the events the codecs post, from whatever thread they run on, and hands them to the
 * pipeline's listeners on the main thread, in the order they were posted. Errors (4353, 8448) go
 * to onError, connection errors (8449, 12545) to onConnectError, the record-state events to the
 * record-state listeners and every other code to onInfo. The source is the object that posted the
 * event, usually the codec.
 */
public class MomoEventHandler extends Handler {

    /**
     * A codec has started pushing.
     */
    public static final int RECORD_PREPARED = -1;
    /**
     * A codec has stopped pushing.
     */
    public static final int RECORD_STOP = -2;

    /**
     * Where the codecs post their events.
     */
    public interface IMomoPostEvent {
        void postEventFromNative(int what, int arg1, int arg2, Object source);

        void postEventFromNativeMomoCodec(int what, int arg1, int arg2, Object source);

        /**
         * As postEventFromNative, handed on after delay ms.
         */
        void postEventFromNativeMomoCodecDelay(int what, int arg1, int arg2, Object source, long delay);
    }

    public interface OnInfoListener {
        void onInfo(int what, int extra, Object source);
    }

    public interface OnErrorListener {
        void onError(int what, int extra, Object source);

        void onConnectError(int what, int extra, Object source);

        void onQuicError(int what, int extra, Object source);
    }

    public interface OnRecordStateListener {
        void onRecordPrepared(Object source);

        void onRecordStop(Object source);
    }

    private final List<OnInfoListener> mInfoListeners = new CopyOnWriteArrayList<>();
    private final List<OnErrorListener> mErrorListeners = new CopyOnWriteArrayList<>();
    private final List<OnRecordStateListener> mRecordStateListeners = new CopyOnWriteArrayList<>();

    public MomoEventHandler() {
        super(Looper.getMainLooper());
    }

    /**
     * Fatal errors of a codec.
     */
    public static boolean isError(int what) {
        return what == 4353 || what == 8448;
    }

    /**
     * Network and connection errors of a codec.
     */
    public static boolean isConnectError(int what) {
        return what == 8449 || what == 12545;
    }

    public void addOnInfoListener(OnInfoListener listener) {
        if (listener != null && !mInfoListeners.contains(listener)) {
            mInfoListeners.add(listener);
        }
    }

    public void addOnErrorListener(OnErrorListener listener) {
        if (listener != null && !mErrorListeners.contains(listener)) {
            mErrorListeners.add(listener);
        }
    }

    public void addRecordStateListener(OnRecordStateListener listener) {
        if (listener != null && !mRecordStateListeners.contains(listener)) {
            mRecordStateListeners.add(listener);
        }
    }

    public void removeListeners(Object listener) {
        mInfoListeners.remove(listener);
        mErrorListeners.remove(listener);
        mRecordStateListeners.remove(listener);
    }

    private final IMomoPostEvent mPostEvent = new IMomoPostEvent() {
        @Override
        public void postEventFromNative(int what, int arg1, int arg2, Object source) {
            sendMessage(obtainMessage(what, arg1, arg2, source));
        }

        @Override
        public void postEventFromNativeMomoCodec(int what, int arg1, int arg2, Object source) {
            postEventFromNative(what, arg1, arg2, source);
        }

        @Override
        public void postEventFromNativeMomoCodecDelay(int what, int arg1, int arg2, Object source, long delay) {
            sendMessageDelayed(obtainMessage(what, arg1, arg2, source), delay);
        }
    };

    /**
     * What the codecs post through.
     */
    public IMomoPostEvent getPostEvent() {
        return mPostEvent;
    }

    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        int extra = msg.arg1;
        Object source = msg.obj;
        if (what == RECORD_PREPARED) {
            for (OnRecordStateListener listener : mRecordStateListeners) {
                listener.onRecordPrepared(source);
            }
        } else if (what == RECORD_STOP) {
            for (OnRecordStateListener listener : mRecordStateListeners) {
                listener.onRecordStop(source);
            }
        } else if (isError(what)) {
            for (OnErrorListener listener : mErrorListeners) {
                listener.onError(what, extra, source);
            }
        } else if (isConnectError(what)) {
            for (OnErrorListener listener : mErrorListeners) {
                listener.onConnectError(what, extra, source);
            }
        } else {
            for (OnInfoListener listener : mInfoListeners) {
                listener.onInfo(what, extra, source);
            }
        }
    }
}
