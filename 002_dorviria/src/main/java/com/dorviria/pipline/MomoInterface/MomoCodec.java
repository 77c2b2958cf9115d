package com.dorviria.pipline.MomoInterface;

import android.opengl.EGLContext;

import com.immomo.baseutil.SavedFrames;
import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.dorviria.pipline.MomoInterface.audio.ISurroundMusic;
import com.dorviria.pipline.MomoInterface.logger.IMomoPipelineWatcher;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.codec.MediaBaseCodecFilter;
import com.dorviria.pipline.config.MRRecordParameters;

/**
 * A push filter as the pipeline drives it: it receives the frames of the render it is attached
 * to, the captured sound, and is started and stopped by the pipeline.
 */
public interface MomoCodec {

    /**
     * STOP before start and after stop, START while pushing, WAIT after an error.
     */
    enum MomoCodecState {
        START,
        STOP,
        WAIT
    }

    void startRecord(MRRecordParameters parameters, EGLContext eglContext);

    void stopRecord();

    /**
     * Starts the codec without entering the room; JoinRoom enters it later.
     */
    void startRecordWithNotJoinRoom(MRRecordParameters parameters, EGLContext eglContext);

    void JoinRoom(String channel, int uid);

    void LeaveRoom();

    /**
     * Stops the codec but stays in the room.
     */
    void stopRecordWithNotLeaveRoom();

    /**
     * Null parameters keep the previous ones.
     */
    void resetCodec(MomoSurfaceRender render, MRRecordParameters parameters);

    /**
     * A captured audio frame of the pipeline's sound source.
     */
    void writeAudioSample(SavedFrames frames);

    void addExtAudio(ISurroundMusic surroundMusic);

    MomoCodecState getPlayState();

    MediaBaseCodecFilter getFilter();

    void setSei(String sei);

    void setMergeSei(String sei);

    void clearSei();

    void ignoreWriterSEI(boolean ignore);

    void enableAudioVolumeIndication(int interval, int smooth);

    void setNetAnchorTime(long time);

    long getNetAnchorTime();

    void setWatcher(IMomoPipelineWatcher watcher);

    void setSimpleMediaLogsUpload(int period, int specific, SimpleMediaLogsUpload upload);
}
