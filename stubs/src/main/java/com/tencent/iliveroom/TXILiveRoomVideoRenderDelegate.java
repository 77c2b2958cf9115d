package com.tencent.iliveroom;

/**
 * Stand-in for the live-room SDK's per-remote-user render hook, set with
 * OneSecAdapter.setVideoRenderDelegate(userId, delegate). Called on the main looper:
 * onRenderStart before the first frame of that user is rendered (with the sender's EGL context
 * when it is a javax.microedition.khronos.egl.EGLContext, else null), onPreRenderTextureFrame for
 * every frame received from that user (the texture id and size the sender sent; the returned id
 * is the one "rendered" - nothing is drawn), onRenderStop when rendering of that user ends
 * (stopRemoteRender, the user leaves or stops being visible, the delegate is replaced, or the
 * local client leaves the room).
 */
public interface TXILiveRoomVideoRenderDelegate {
    void onRenderStart(javax.microedition.khronos.egl.EGLContext eglContext);
    int onPreRenderTextureFrame(int textureId, int width, int height);
    void onRenderStop();
}
