package io.agora.rtc;

/**
 * Stand-in for the media metadata observer of the RTC SDK of this package (type 0, video
 * metadata). For every video frame the engine sends it asks {@link #getMaxMetadataSize()} and,
 * when that is positive, {@link #onReadyToSendMetadata}; the bytes (at most 1024) travel with the
 * frame and reach the receivers' {@link #onMetadataReceived} on the main looper.
 */
public interface IMetadataObserver {
    int getMaxMetadataSize();
    byte[] onReadyToSendMetadata(long timeStampMs);
    void onMetadataReceived(byte[] buffer, int uid, long timeStampMs);
}
