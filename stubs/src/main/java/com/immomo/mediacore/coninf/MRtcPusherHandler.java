package com.immomo.mediacore.coninf;

public interface MRtcPusherHandler {
    void onPushChangeStreamUrl(String url);
    void onPushLevelChange(int bitrate, int framerate);
}
