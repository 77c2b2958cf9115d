package com.wushuangtech.videocore;

public class MyVideoApi {
    public void setupRemoteVideo(android.content.Context context, RemoteSurfaceView view, String devId) {
    }
    public void setupRemoteVideo(android.content.Context context, android.graphics.SurfaceTexture texture, String devId) {
    }
    public static MyVideoApi getInstance() {
        return null;
    }
}
