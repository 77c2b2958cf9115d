/*
 * Reports remote video channels; an added channel supplies a listener that is later handed its
 * SurfaceTexture, and a removal carries a reason code.
 */
package com.dorviria.piplineext;

import android.graphics.SurfaceTexture;

public interface VideoTextureListener {
    void onVideoChannelAdded(long remoteUid, SurfaceTextureReadyListener textureListener, int width, int height);

    void onVideoChannelRemove(long remoteUid, int reason);

    interface SurfaceTextureReadyListener {
        void onTextureReady(SurfaceTexture surfaceTexture);
    }
}
