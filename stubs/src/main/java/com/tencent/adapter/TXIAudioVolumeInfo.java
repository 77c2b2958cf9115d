package com.tencent.adapter;

/**
 * Stand-in for the live-room SDK's speaker volume entry. OneSecAdapter fills it from the PCM a
 * member really sent (the local user) or played (a remote user): volume is the RMS level of that
 * PCM over the report interval, 0..100 of full scale.
 */
public class TXIAudioVolumeInfo {
    public long userId;
    public int volume;
}
