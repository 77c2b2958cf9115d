package com.tencent.iliveroom;

public interface TXILiveRoomVideoRenderDelegate {
    void onRenderStart(javax.microedition.khronos.egl.EGLContext eglContext);
    int onPreRenderTextureFrame(int textureId, int width, int height);
    void onRenderStop();
}
