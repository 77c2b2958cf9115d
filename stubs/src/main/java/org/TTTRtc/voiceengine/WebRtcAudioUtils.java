package org.TTTRtc.voiceengine;

public class WebRtcAudioUtils {
    public static void setDefaultSampleRateHz(int sampleRateHz) {
    }
}
