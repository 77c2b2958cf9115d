package io.agora.rtc.video;

/**
 * Stand-in for the video canvas of the RTC SDK of this package: the view a user's video is bound
 * to, how it is fitted (1 hidden, 2 fit) and whose video it shows.
 */
public class VideoCanvas {
    public android.view.View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(android.view.View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
