package com.immomo.mediacore.audio;

/**
 * Stand-in for the maker's speaker-volume entry (com.immomo.mediacore.audio, not served): a user
 * id and its volume, 0..1.
 */
public class AudioVolumeWeight {
    public AudioVolumeWeight() {
    }
    public int uid;
    public float volume;
}
