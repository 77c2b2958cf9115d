package io.agora.rtc.video;

/**
 * Stand-in for the video encoder configuration of the RTC SDK of this package; the code only sets
 * the lowest bitrate (kbps) the encoder may fall to. -1 leaves it to the engine.
 */
public class VideoEncoderConfiguration {
    public int minBitrate = -1;
}
