package com.immomo.mediacore.coninf;

public interface MRtcAudioHandlerEx {
    void onAudioVolumeIndication(com.immomo.mediacore.audio.AudioVolumeWeight[] speakers, int totalVolume);
}
