package com.dorviria.piplinemomoext.input.audio;

/**
 * PCM helpers of the audio wrapper.
 */
public class MixAudioWrap {

    /**
     * The first len bytes of 16-bit mono PCM as stereo (each sample twice).
     */
    public static byte[] monoToStereo(byte[] mono, int len) {
        return null;
    }
}
