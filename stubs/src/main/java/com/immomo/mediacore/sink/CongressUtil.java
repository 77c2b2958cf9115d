package com.immomo.mediacore.sink;

import android.view.Surface;

/**
 * Stand-in for the maker's link-mic glue (com.immomo.mediacore.sink, not served). The parameters
 * that getPara answers are held, hidden, inside the maker's native library; this stand-in holds
 * none, so every parameter reads as "" (the Agora push filter then stops with its "NEED TO use
 * your vendor key" error, as without a key). Nothing in this process draws remote video through
 * this glue, so the surfaces and the YUV-callback setting it is given change nothing.
 */
public class CongressUtil {
    public CongressUtil() {
    }

    public String getPara(byte[] key) {
        return "";
    }

    /** No PCM callback can be registered on this stand-in, so there is nothing to clear. */
    public void clearPcmCallback() {
    }

    public void setVideoSurface(int uid, Surface surface) {
    }

    public void setYuvCallback(int enable) {
    }
}
