package com.core.glcore.video;

public interface VideoChannelListener {
    void onVideoChannelAdded(long uid, android.view.SurfaceView view, int width, int height);
    void onVideoChannelRemove(long uid, int reason);
}
