package com.dorviria.piplineext;

import android.graphics.SurfaceTexture;

/**
 * Like VideoChannelListenerEx, but the SurfaceTexture arrives later through a ready callback.
 */
public interface VideoTextureListener {
    void onVideoChannelAdded(long remoteUid, SurfaceTextureReadyListener textureListener, int roomId, int streamId);

    void onVideoChannelRemove(long remoteUid, int roomId);

    interface SurfaceTextureReadyListener {
        void onTextureReady(SurfaceTexture surfaceTexture);
    }
}
