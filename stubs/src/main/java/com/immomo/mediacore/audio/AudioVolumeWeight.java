package com.immomo.mediacore.audio;

public class AudioVolumeWeight {
    public AudioVolumeWeight() {
    }
    public int uid;
    public float volume;
}
