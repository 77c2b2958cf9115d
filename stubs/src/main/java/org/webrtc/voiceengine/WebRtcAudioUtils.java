package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
    public static void setDefaultSampleRateHz(int sampleRateHz) {
    }
}
