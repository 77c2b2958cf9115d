package org.webrtc.voiceengine;

public class WebRtcAudioUtils {
}
