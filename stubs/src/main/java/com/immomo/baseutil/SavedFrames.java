package com.immomo.baseutil;

public class SavedFrames {
    public SavedFrames(byte[] data, long timeStamp) {
    }
    public SavedFrames(byte[] data, long timeStamp, int channels) {
    }
    public SavedFrames(java.nio.ByteBuffer data, long timeStamp, int channels) {
    }
    public byte[] getFrameBytesData() {
        return null;
    }
    public long getTimeStamp() {
        return 0;
    }
    public int getframeSize() {
        return 0;
    }
    public void setAudioWrapper(boolean wrapper) {
    }
    public java.nio.ByteBuffer frameByteBuffer;
}
