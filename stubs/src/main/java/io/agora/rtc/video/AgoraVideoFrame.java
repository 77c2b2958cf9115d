package io.agora.rtc.video;

public class AgoraVideoFrame {
    public int format;
    public long timeStamp;
    public int stride;
    public int height;
    public int textureID;
    public float[] transform;
    public android.opengl.EGLContext eglContext14;
    public byte[] buf;
    public int rotation;
}
