package com.immomo.mediacore.coninf;

public interface MRtcChannelHandler {
    void onRequestChannelKey();
    void onStreamMessage(int uid, int streamId, byte[] data);
    void onStreamMessageError(int uid, int streamId, int error, int missed, int cached);
}
