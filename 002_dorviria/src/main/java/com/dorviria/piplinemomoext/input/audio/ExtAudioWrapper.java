package com.dorviria.piplinemomoext.input.audio;

import android.content.Context;

import com.immomo.baseutil.SavedFrames;
import com.dorviria.pipline.input.audio.AudioInput;

/**
 * The audio wrapper: plays the surround music and mixes it into the captured sound.
 */
public class ExtAudioWrapper implements ISurroundMusicExt {

    /**
     * How the push filter that took the wrapper answers it.
     */
    public interface PushFilterAudioWrapperListener {
        void OnStartSurroundMusic(String path);

        void OnStopSurroundMusic();

        int getStreamerType();

        void setHeadSet(boolean headSet);
    }

    protected Context mContext;

    public ExtAudioWrapper(Context context) {
        mContext = context;
    }

    public void setAudioWrapperListener(PushFilterAudioWrapperListener listener) {
    }

    public void setAudioRecorderBuffSize(int size, int sampleRate, int channels, String tag) {
    }

    public SavedFrames onAudioFrameAvailable(SavedFrames frames) {
        return frames;
    }

    public boolean getIsWiredHeadset() {
        return false;
    }

    public void surroundClear() {
    }

    @Override
    public void setOnSurroundMusicStatusListener(AudioInput.OnSurroundMusicStatusListener listener) {
    }

    @Override
    public void setOnWiredHeadsetStatusListener(AudioInput.OnWiredHeadsetStatusListener listener) {
    }

    @Override
    public void setOnFrameAvailabelCallback(AudioInput.OnAudioFrameAvailabel callback) {
    }

    @Override
    public void setSlaveAudioLevel(float level) {
    }

    @Override
    public void adjustAef(int effect, boolean enable) {
    }

    @Override
    public void adjustEf(int effect, int value) {
    }

    @Override
    public void adjustEQ(int eq, boolean enable) {
    }

    @Override
    public void adjustTune(int tune, boolean enable) {
    }

    @Override
    public long getCurrentPos() {
        return 0;
    }

    @Override
    public float getMasterAudioLevel() {
        return 0;
    }

    @Override
    public long getMusicDuration() {
        return 0;
    }

    @Override
    public float getMusicVolume() {
        return 0;
    }

    @Override
    public AudioInput.OnSurroundMusicStatusListener getOnSurroundMusicStatusListener() {
        return null;
    }

    @Override
    public float getSlaveAudioLevel() {
        return 0;
    }

    @Override
    public long getSurroundMusicDuration() {
        return 0;
    }

    @Override
    public long getSurroundMusicPos() {
        return 0;
    }

    @Override
    public void muteLocalAudioStream(boolean mute) {
    }

    @Override
    public void pasePlayMusic() {
    }

    @Override
    public void pauseSurroundMusic() {
    }

    @Override
    public void registerHeadsetPlugReceiver(boolean manualInputHeadset) {
    }

    @Override
    public void releasePlayMusic() {
    }

    @Override
    public void resumePlayMusic() {
    }

    @Override
    public void resumeSurroundMusic() {
    }

    @Override
    public void sabineEffectReset() {
    }

    @Override
    public void SabineEffectReset_ex() {
    }

    @Override
    public void sabineEffectSet(int type, int key, float value) {
    }

    @Override
    public void SabineEffectSet_ans(float value) {
    }

    @Override
    public void SabineEffectSet_peq_fliter(int index, float freq, int type) {
    }

    @Override
    public void SabineEffectSet_peq_peak(int index, float freq, float gain, float q) {
    }

    @Override
    public void SabineEffectSet_peq_Shelving(int index, float freq, float gain) {
    }

    @Override
    public void SabineEffectSet_reverb(int type, float value) {
    }

    @Override
    public void seekMusic(long msec) {
    }

    @Override
    public void seekToSurroundMusic(long msec) {
    }

    @Override
    public void setAudioMixingPitch(int pitch) {
    }

    @Override
    public void setChannelNum(int channels) {
    }

    @Override
    public void setExtAudioProvider(int provider) {
    }

    @Override
    public void setMasterAudioLevel(float level) {
    }

    @Override
    public void setMusicPath(String path, String outPath) {
    }

    @Override
    public void setMusicPitch(int pitch) {
    }

    @Override
    public void setMusicVolume(float volume) {
    }

    @Override
    public void setVoicebackwardsEnable(boolean enable) {
    }

    @Override
    public void startPlayMusic(long msec) {
    }

    @Override
    public void startPlayMusic(long msec, boolean loop) {
    }

    @Override
    public boolean startSurroundMusic(String path) {
        return false;
    }

    @Override
    public void stopPlayMusic() {
    }

    @Override
    public void stopSurroundMusic() {
    }
}
