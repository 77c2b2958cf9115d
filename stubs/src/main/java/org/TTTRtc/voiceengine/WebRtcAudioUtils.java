package org.TTTRtc.voiceengine;

/**
 * Stand-in for the 3T SDK's repackaged WebRTC voice-engine audio settings
 * (org.TTTRtc.voiceengine, not served). The 3T audio stand-in (MyAudioApi) takes its rates from
 * each call (44100 where a call gives none), so the default rate given here changes nothing.
 */
public class WebRtcAudioUtils {
    public static void setDefaultSampleRateHz(int sampleRateHz) {
    }
}
