package com.wushuangtech.videocore;

import android.content.Context;
import android.graphics.SurfaceTexture;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the room SDK's built-in video module (one per process, {@link #getInstance}). Set
 * as the external video module's decoder plugin it makes the SDK decode received video itself
 * (the first frame of each device raises onFirstRemoteVideoDecoded); it keeps which view or texture
 * each remote device is shown on. Nothing is drawn.
 */
public class MyVideoApi {
    private static MyVideoApi sInstance;

    private final Map<String, Object> mTargets = new HashMap<String, Object>();

    public void setupRemoteVideo(Context context, RemoteSurfaceView view, String devId) {
        synchronized (mTargets) {
            mTargets.put(devId, view);
        }
    }

    public void setupRemoteVideo(Context context, SurfaceTexture texture, String devId) {
        synchronized (mTargets) {
            mTargets.put(devId, texture);
        }
    }

    public static synchronized MyVideoApi getInstance() {
        if (sInstance == null) {
            sInstance = new MyVideoApi();
        }
        return sInstance;
    }
}
