package io.agora.rtc.video;

/**
 * Stand-in for the external video frame of the RTC SDK of this package. {@code format} 1 is
 * I420 in {@code buf}; 10 is a GL_TEXTURE_2D ({@code textureID}, {@code eglContext14},
 * {@code transform}). {@code stride} is the width in pixels.
 */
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
