package com.immomo.mediacore.audio;

public class audio_Indicator {
    public void setUserID(int uid) {
    }
    public void putAudioData(byte[] pcm) {
    }
    public void addMRtcAudioHandler(com.immomo.mediacore.coninf.MRtcAudioHandler handler) {
    }
    public void enableAudioVolumeIndication(int interval, int smooth) {
    }
    public void muteAudio(boolean mute) {
    }
    public void release() {
    }
}
