package com.dorviria.piplinemomoext.input.audio;

import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.input.audio.AudioInput;

/**
 * The audio wrapper as the pushers see it: surround music, the KTV music player, voice effects
 * and the levels of voice and music.
 */
public interface ISurroundMusicExt extends ISurroundMusic {

    void adjustAef(int effect, boolean enable);

    void adjustEf(int effect, int value);

    void adjustEQ(int eq, boolean enable);

    void adjustTune(int tune, boolean enable);

    long getCurrentPos();

    float getMasterAudioLevel();

    long getMusicDuration();

    float getMusicVolume();

    AudioInput.OnSurroundMusicStatusListener getOnSurroundMusicStatusListener();

    float getSlaveAudioLevel();

    long getSurroundMusicDuration();

    long getSurroundMusicPos();

    void muteLocalAudioStream(boolean mute);

    void pasePlayMusic();

    void pauseSurroundMusic();

    void registerHeadsetPlugReceiver(boolean manualInputHeadset);

    void releasePlayMusic();

    void resumePlayMusic();

    void resumeSurroundMusic();

    void sabineEffectReset();

    void SabineEffectReset_ex();

    void sabineEffectSet(int type, int key, float value);

    void SabineEffectSet_ans(float value);

    void SabineEffectSet_peq_fliter(int index, float freq, int type);

    void SabineEffectSet_peq_peak(int index, float freq, float gain, float q);

    void SabineEffectSet_peq_Shelving(int index, float freq, float gain);

    void SabineEffectSet_reverb(int type, float value);

    void seekMusic(long msec);

    void seekToSurroundMusic(long msec);

    void setAudioMixingPitch(int pitch);

    void setChannelNum(int channels);

    void setExtAudioProvider(int provider);

    void setMasterAudioLevel(float level);

    void setMusicPath(String path, String outPath);

    void setMusicPitch(int pitch);

    void setMusicVolume(float volume);

    void setVoicebackwardsEnable(boolean enable);

    void startPlayMusic(long msec);

    void startPlayMusic(long msec, boolean loop);

    boolean startSurroundMusic(String path);

    void stopPlayMusic();

    void stopSurroundMusic();
}
