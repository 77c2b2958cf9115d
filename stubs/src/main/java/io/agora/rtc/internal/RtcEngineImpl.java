package io.agora.rtc.internal;

public class RtcEngineImpl extends io.agora.rtc.RtcEngineEx {
    public int playEffect(int soundId, String filePath, int loopCount, double pitch, double pan, double gain, boolean publish) {
        return 0;
    }
    public int stopEffect(int soundId) {
        return 0;
    }
    public int pauseEffect(int soundId) {
        return 0;
    }
    public int resumeEffect(int soundId) {
        return 0;
    }
    public int pauseAllEffects() {
        return 0;
    }
    public int resumeAllEffects() {
        return 0;
    }
    public int stopAllEffects() {
        return 0;
    }
    public int setVolumeOfEffect(int soundId, double volume) {
        return 0;
    }
    public int setEffectsVolume(double volume) {
        return 0;
    }
    public double getEffectsVolume() {
        return 0;
    }
}
