package io.agora.rtc;

public interface IMetadataObserver {
    int getMaxMetadataSize();
    byte[] onReadyToSendMetadata(long timeStampMs);
    void onMetadataReceived(byte[] buffer, int uid, long timeStampMs);
}
