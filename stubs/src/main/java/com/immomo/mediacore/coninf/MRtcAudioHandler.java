package com.immomo.mediacore.coninf;

public interface MRtcAudioHandler {
    void onAudioVolumeIndication(com.immomo.mediacore.audio.AudioVolumeWeight[] speakers, int totalVolume);
}
