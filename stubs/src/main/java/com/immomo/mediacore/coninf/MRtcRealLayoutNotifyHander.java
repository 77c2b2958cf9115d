package com.immomo.mediacore.coninf;

/**
 * Stand-in for one of the maker's link-mic callback interfaces (com.immomo.mediacore.coninf,
 * not served); the app implements it and the push filters call it.
 */
public interface MRtcRealLayoutNotifyHander {
    void OnRealLayoutChange(byte[] layout, byte[] sei, int provider, long mid);
}
