package org.TTTRtc.voiceengine;

/**
 * Stand-in for the 3T SDK's repackaged WebRTC voice-engine audio settings
 * (org.TTTRtc.voiceengine, not served): keeps the default sample rate the audio engine records
 * and plays at (44100 until one is given).
 */
public class WebRtcAudioUtils {
    private static int sDefaultSampleRateHz = 44100;

    public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
        sDefaultSampleRateHz = sampleRateHz;
    }

    public static synchronized int getDefaultSampleRateHz() {
        return sDefaultSampleRateHz;
    }
}
