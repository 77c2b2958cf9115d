package com.wushuangtech.audiocore;

/**
 * Stand-in for the room SDK's file-mixing callback, set on {@link MyAudioApi}: file duration and
 * playout position in seconds, buffering of a network file, playout errors and the end of the last
 * cycle (AudioFileMixStatus_eof).
 */
public interface AudioFileMixCallback {
    void OnAudioDecoderStatus(AudioFileMixStatus status);
    void OnReportFileDuration(int duration);
    void OnReportPlayoutSeconds(int seconds);
    void OnBufferingBegin();
    void OnBufferingEnd();
    void OnReportPlayoutError();

    public static enum AudioFileMixStatus {
        AudioFileMixStatus_eof;
    }
}
