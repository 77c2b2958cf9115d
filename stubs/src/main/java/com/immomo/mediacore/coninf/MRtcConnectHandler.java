package com.immomo.mediacore.coninf;

public interface MRtcConnectHandler {
    void onReconnectTimeout();
}
