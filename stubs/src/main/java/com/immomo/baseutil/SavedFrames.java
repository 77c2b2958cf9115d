package com.immomo.baseutil;

import java.nio.ByteBuffer;

/**
 * Stand-in for the maker's audio frame holder (com.immomo.baseutil, not served): one frame of
 * 16-bit PCM with its timestamp and channel count. {@link #frameByteBuffer} reads the frame from
 * its start; {@link #getFrameBytesData()} and {@link #getframeSize()} give the same bytes and
 * their count.
 */
public class SavedFrames {
    public ByteBuffer frameByteBuffer;
    private final byte[] data;
    private final long timeStamp;
    private final int channels;

    public SavedFrames(byte[] data, long timeStamp, int channels) {
        this.data = data;
        this.timeStamp = timeStamp;
        this.channels = channels;
        this.frameByteBuffer = data == null ? null : ByteBuffer.wrap(data);
    }
    /** The frame is the buffer's remaining bytes (position to limit). */
    public SavedFrames(ByteBuffer data, long timeStamp, int channels) {
        byte[] bytes = null;
        if (data != null) {
            bytes = new byte[data.remaining()];
            data.duplicate().get(bytes);
        }
        this.data = bytes;
        this.timeStamp = timeStamp;
        this.channels = channels;
        this.frameByteBuffer = bytes == null ? null : ByteBuffer.wrap(bytes);
    }
    public byte[] getFrameBytesData() {
        return data;
    }
    public long getTimeStamp() {
        return timeStamp;
    }
    /** Size of the frame in bytes. */
    public int getframeSize() {
        return data == null ? 0 : data.length;
    }
    public int getChannels() {
        return channels;
    }
    /** Nothing asks a frame whether it goes through the audio wrapper's mix. */
    public void setAudioWrapper(boolean wrapper) {
    }
}
