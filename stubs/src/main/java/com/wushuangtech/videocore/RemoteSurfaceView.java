package com.wushuangtech.videocore;

/**
 * Stand-in for the room SDK's view of a remote user's video: a plain SurfaceView that
 * {@link MyVideoApi#setupRemoteVideo} binds to a device.
 */
public class RemoteSurfaceView extends android.view.SurfaceView {
    public RemoteSurfaceView(android.content.Context context) { super(context); }
}
