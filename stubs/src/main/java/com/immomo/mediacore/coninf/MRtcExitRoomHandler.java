package com.immomo.mediacore.coninf;

public interface MRtcExitRoomHandler {
    void onExitRoom();
}
