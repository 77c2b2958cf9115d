package com.immomo.mediacore.coninf;

public interface MRtcReceiveSeiHandler {
    void OnReceiveH264Sei(byte[] sei, long uid, String id);
}
