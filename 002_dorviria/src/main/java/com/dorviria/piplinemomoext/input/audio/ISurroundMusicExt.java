package com.dorviria.piplinemomoext.input.audio;

import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.input.audio.AudioInput;

/**
 * The audio wrapper as the pushers see it: the surround music, the KTV music player, the voice
 * effects and the levels of voice and music in the pushed sound.
 */
public interface ISurroundMusicExt extends ISurroundMusic {

    /**
     * Surround music: starts playing the file into the pushed sound; false when it cannot be
     * played.
     */
    boolean startSurroundMusic(String path);

    void stopSurroundMusic();

    void pauseSurroundMusic();

    void resumeSurroundMusic();

    void seekToSurroundMusic(long msec);

    long getSurroundMusicPos();

    long getSurroundMusicDuration();

    AudioInput.OnSurroundMusicStatusListener getOnSurroundMusicStatusListener();

    /**
     * Level of the voice in the pushed sound (1 = as captured).
     */
    void setMasterAudioLevel(float level);

    float getMasterAudioLevel();

    /**
     * Level of the surround music in the pushed sound.
     */
    float getSlaveAudioLevel();

    /**
     * Pitch of the surround music in semitones.
     */
    void setAudioMixingPitch(int pitch);

    /**
     * Whether surround or KTV music is playing.
     */
    boolean isMusicPlaying();

    /**
     * KTV music: the file to play and the directory (or file) its decoded PCM goes to.
     */
    void setMusicPath(String path, String outPath);

    void startPlayMusic(long msec);

    /**
     * mixOutput false plays the music locally without mixing it into the pushed sound.
     */
    void startPlayMusic(long msec, boolean mixOutput);

    void seekMusic(long msec);

    long getCurrentPos();

    long getMusicDuration();

    void pasePlayMusic();

    void resumePlayMusic();

    void setMusicPitch(int pitch);

    void setMusicVolume(float volume);

    float getMusicVolume();

    void stopPlayMusic();

    void releasePlayMusic();

    /**
     * 1: the KTV player provides the extra music of the pushed sound; 0: none.
     */
    void setExtAudioProvider(int provider);

    void setChannelNum(int channels);

    /**
     * Silences the local sound (voice and music) in the pushed sound.
     */
    void muteLocalAudioStream(boolean mute);

    /**
     * Ear monitor: the processed voice is played back locally.
     */
    void setVoicebackwardsEnable(boolean enable);

    /**
     * Listens for the wired headset being plugged, unless the headset is set manually.
     */
    void registerHeadsetPlugReceiver(boolean manualInputHeadset);

    void adjustTune(int tune, boolean enable);

    void adjustAef(int classification, boolean enable);

    void adjustEQ(int mode, boolean enable);

    void adjustEf(int mode, int value);

    void sabineEffectReset();

    void sabineEffectSet(int effectClass, int tag, float value);

    void SabineEffectReset_ex();

    void SabineEffectSet_ans(float value);

    void SabineEffectSet_peq_peak(int band, float frequency, float q, float gain);

    void SabineEffectSet_peq_Shelving(int band, float frequency, float gain);

    void SabineEffectSet_peq_fliter(int band, float frequency, int onOff);

    void SabineEffectSet_reverb(int type, float gain);
}
