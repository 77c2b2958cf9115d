package com.immomo.mediacore.sink;

import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's link-mic glue (com.immomo.mediacore.sink, not served). The parameters
 * that getPara answers are held, hidden, inside the maker's native library; this stand-in holds
 * none, so every parameter reads as "" (the Agora push filter then stops with its "NEED TO use
 * your vendor key" error, as without a key). It keeps the render surface of each remote user and
 * the YUV-callback setting.
 */
public class CongressUtil {
    private final Map<Integer, Surface> mSurfaces = new HashMap<Integer, Surface>();
    private int mYuvCallback;

    public CongressUtil() {
    }

    public String getPara(byte[] key) {
        return "";
    }

    /** No PCM callback can be registered on this stand-in, so there is nothing to clear. */
    public void clearPcmCallback() {
    }

    public synchronized void setVideoSurface(int uid, Surface surface) {
        if (surface == null) {
            mSurfaces.remove(uid);
        } else {
            mSurfaces.put(uid, surface);
        }
    }

    /** The surface given for a remote user, or null. */
    public synchronized Surface getVideoSurface(int uid) {
        return mSurfaces.get(uid);
    }

    /** 0 turns remote YUV delivery off, anything else on. */
    public synchronized void setYuvCallback(int enable) {
        mYuvCallback = enable;
    }

    public synchronized int getYuvCallback() {
        return mYuvCallback;
    }
}
