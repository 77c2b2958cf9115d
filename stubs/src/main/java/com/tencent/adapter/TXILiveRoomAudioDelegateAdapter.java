package com.tencent.adapter;

/**
 * Stand-in for the live-room SDK's audio delegate, set with OneSecAdapter.setAudioDelegate. All
 * calls come on the main looper. PCM frames are 1024 samples of 16-bit mono at 44100 Hz, one per
 * audio tick (about 23 ms) while the client is in a room:
 * <ul>
 * <li>onPlayPcmData(userId, frame): the frame of each remote anchor played this tick;</li>
 * <li>onPlaybackAudioFrame(frame): the mix of those frames at the playback volume (silence when
 * none);</li>
 * <li>onRecordAudioFrame(frame): anchors only, the microphone frame (android.media.AudioRecord, at
 * the mic volume) before it is sent; what the delegate leaves in frame.audioData is what is sent
 * (unless local audio is muted or the client is paused);</li>
 * <li>onReportAudioVolumeIndicationOfSpeakers: every setAudioVolumeIndication interval, the users
 * whose sent (local) or played (remote) PCM had a level above 0;</li>
 * <li>onMusicPlayBegin / onMusicPlayFinish / onMusicPlayError: the music player
 * (android.media.MediaPlayer) of playMusicWithUrl started, completed, or failed.</li>
 * </ul>
 */
public abstract class TXILiveRoomAudioDelegateAdapter {
    public boolean onRecordAudioFrame(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAudioFrame frame) { return false; }
    public boolean onPlaybackAudioFrame(com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAudioFrame frame) { return false; }
    public boolean onPlayPcmData(long userId, com.tencent.iliveroom.TXILiveRoomDefine.TXILiveRoomAudioFrame frame) { return false; }
    public void onMusicPlayBegin() {}
    public void onMusicPlayFinish() {}
    public void onMusicPlayError(int error) {}
    public void onReportAudioVolumeIndicationOfSpeakers(java.util.List<TXIAudioVolumeInfo> speakers) {}
}
