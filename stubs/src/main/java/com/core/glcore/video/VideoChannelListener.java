package com.core.glcore.video;

/**
 * Stand-in for the maker's remote-video listener (com.core.glcore.video, not served); the app
 * implements it and hears each remote user's view come and go.
 */
public interface VideoChannelListener {
    void onVideoChannelAdded(long uid, android.view.SurfaceView view, int width, int height);
    void onVideoChannelRemove(long uid, int reason);
}
