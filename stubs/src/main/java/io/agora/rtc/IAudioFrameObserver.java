package io.agora.rtc;

/**
 * Stand-in for the raw audio frame observer of the RTC SDK of this package. The engine calls it
 * on the main looper: {@link #onRecordFrame} with every captured frame (16-bit PCM, as set by
 * setRecordingAudioFrameParameters; with mode 1 or 2 what the observer writes into the samples is
 * what is sent) and {@link #onPlaybackFrame} with the mix of what the remote users sent (as set by
 * setPlaybackAudioFrameParameters).
 */
public interface IAudioFrameObserver {
    boolean onRecordFrame(byte[] samples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec);
    boolean onPlaybackFrame(byte[] samples, int numOfSamples, int bytesPerSample, int channels, int samplesPerSec);
}
