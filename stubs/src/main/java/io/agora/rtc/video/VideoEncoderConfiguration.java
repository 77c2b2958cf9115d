package io.agora.rtc.video;

public class VideoEncoderConfiguration {
    public int minBitrate;
}
