package com.immomo.mediacore.coninf;

public interface MRtcSurroundMusicHander {
    void OnBufferingBegin();
    void OnBufferingEnd();
    void OnReportPlayoutError(int error);
}
