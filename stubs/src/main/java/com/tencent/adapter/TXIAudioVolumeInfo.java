package com.tencent.adapter;

public class TXIAudioVolumeInfo {
    public long userId;
    public int volume;
}
