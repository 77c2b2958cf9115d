package io.agora.rtc.video;

public class VideoCanvas {
    public VideoCanvas(android.view.View view, int renderMode, int uid) {
    }
}
