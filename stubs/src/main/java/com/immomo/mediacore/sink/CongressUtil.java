package com.immomo.mediacore.sink;

public class CongressUtil {
    public CongressUtil() {
    }
    public void clearPcmCallback() {
    }
    public String getPara(byte[] key) {
        return null;
    }
    public void setVideoSurface(int uid, android.view.Surface surface) {
    }
    public void setYuvCallback(int enable) {
    }
}
