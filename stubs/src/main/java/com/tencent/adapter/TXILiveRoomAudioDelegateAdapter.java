package com.tencent.adapter;

public abstract class TXILiveRoomAudioDelegateAdapter {
    public boolean onRecordAudioFrame(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAudioFrame frame) { return false; }
    public boolean onPlaybackAudioFrame(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAudioFrame frame) { return false; }
    public boolean onPlayPcmData(long userId, com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAudioFrame frame) { return false; }
    public void onMusicPlayBegin() {}
    public void onMusicPlayFinish() {}
    public void onMusicPlayError(int error) {}
    public void onReportAudioVolumeIndicationOfSpeakers(java.util.List<TXIAudioVolumeInfo> speakers) {}
}
