package com.immomo.mediacore.coninf;

public interface MRtcRealLayoutNotifyHander {
    void OnRealLayoutChange(byte[] layout, byte[] sei, int provider, long mid);
}
