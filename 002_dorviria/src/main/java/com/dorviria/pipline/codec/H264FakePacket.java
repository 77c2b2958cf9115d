package com.dorviria.pipline.codec;

/**
 * The picture a codec pushes while it has no video of its own.
 */
public class H264FakePacket {
    /**
     * A YUV420 frame; made by the first codec that needs it.
     */
    public static byte[] fakeYUVFrame;
}
