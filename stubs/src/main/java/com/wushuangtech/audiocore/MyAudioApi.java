package com.wushuangtech.audiocore;

public class MyAudioApi {
    public void setNsStatus(boolean enable, int mode) {
    }
    public void setAudioFileMixCallback(AudioFileMixCallback cb) {
    }
    public void startAudioFileMixing(String file, boolean localPlay, int cycle) {
    }
    public void stopAudioFileMixing() {
    }
    public void stopAudioFileMixing_NoDelay() {
    }
    public void seekAudioFileTo(int pos) {
    }
    public void pauseAudioFileMix() {
    }
    public void resumeAudioFileMix() {
    }
    public void enableEarsBack(boolean enable) {
    }
    public boolean playEffect(int soundId, String filePath, int loopCount, double pitch, double gainOrPan, boolean publish) {
        return false;
    }
    public void stopEffect(int soundId) {
    }
    public void resumeEffect(int soundId) {
    }
    public void pauseEffect(int soundId) {
    }
    public void resumeAllEffect() {
    }
    public void pauseAllEffect() {
    }
    public void stopAllEffect() {
    }
    public void setVolumeOfEffect(int soundId, double volume) {
    }
    public double getVolumeOfEffect(int soundId) {
        return 0;
    }
    public void setEffectsVolume(double volume) {
    }
    public double getEffectsVolume() {
        return 0;
    }
    public int getDynamicBitrate() {
        return 0;
    }
    public long getCaptureDataSize() {
        return 0;
    }
    public void startPlayMix(int bufSize, int sampleRate) {
    }
    public void startPlayMix(int bufSize, int sampleRate, int channels) {
    }
    public void stopPlayMix() {
    }
    public void startRecordMix(int bufSize, int sampleRate) {
    }
    public void startRecordMix(int bufSize, int sampleRate, int channels) {
    }
    public void stopRecordMix() {
    }
    public void adjustAudioSoloVolumeScale(float scale) {
    }
    public void adjustAudioFileVolumeScale(float scale) {
    }
    public void setHeadsetStatus(boolean plugged) {
    }
    public void pauseAudio() {
    }
    public void resumeAudio() {
    }
    public void useHighQualityAudio(boolean enable) {
    }
    public void addAudioSender(com.wushuangtech.api.ExternalAudioModule sender) {
    }
    public void removeAudioSender(com.wushuangtech.api.ExternalAudioModule sender) {
    }
    public void setExternalAudioProcessCallback(ExternalAudioProcessCallback cb) {
    }
    public static MyAudioApi getInstance(android.content.Context context) {
        return null;
    }
}
