package io.agora.rtc.video;

/**
 * Stand-in for the image type of the RTC SDK of this package: a picture by URL and its place on
 * the transcoding canvas.
 */
public class AgoraImage {
    public String url;
    public int x;
    public int y;
    public int width;
    public int height;
}
