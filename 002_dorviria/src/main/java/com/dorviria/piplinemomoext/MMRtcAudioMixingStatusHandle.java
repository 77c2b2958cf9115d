package com.dorviria.piplinemomoext;

/**
 * Told how the audio mixing (music played into the stream) goes.
 */
public interface MMRtcAudioMixingStatusHandle {
    void onAudioMixingBegin();

    void onAudioMixingFinished();

    void onAudioMixingError();
}
