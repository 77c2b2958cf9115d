package com.wushuangtech.audiocore;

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
