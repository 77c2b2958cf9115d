package com.dorviria.pipline.MomoInterface;

import android.graphics.Bitmap;

import com.immomo.baseutil.SimpleMediaLogsUpload;
import com.dorviria.pipline.MomoEventHandler;
import com.dorviria.pipline.MomoInterface.audio.IAudioCodecInput;
import com.dorviria.pipline.MomoInterface.input.ISourceInput;
import com.dorviria.pipline.MomoProcessingPipeline;
import com.dorviria.pipline.MomoSurfaceRender;
import com.dorviria.pipline.config.MRRecordParameters;
import com.dorviria.pipline.logger.MomoPipelineWatcherBase;

import project.android.imageprocessing.GLRenderer;
import project.android.imageprocessing.filter.BasicFilter;

/**
 * The pipeline: its source inputs, one render per input, the codecs attached to the renders and
 * the sound source. Events the codecs post come back through getPostEvent() to the info, error
 * and record-state listeners.
 */
public interface MomoPipeline {

    /**
     * How the codecs encode: in software or with the hardware codec.
     */
    enum DecodeType {
        SOFT_DECODE,
        HARD_DECODE
    }

    /**
     * Adds a source and the render that takes its frames. The first source added is the main one,
     * its render the root render.
     */
    void addSourceRenderer(ISourceInput input);

    /**
     * Starts driving the source's frames through its render.
     */
    void prepare(ISourceInput input);

    MomoSurfaceRender getRenderByInput(ISourceInput input);

    MomoSurfaceRender getRootRender();

    /**
     * Attaches a codec to the source's render before the pipeline starts.
     */
    void addMediaCodecFilter(ISourceInput input, MomoCodec codec, MRRecordParameters parameters);

    /**
     * Attaches a codec to the root render and starts it when the pipeline runs.
     */
    void appendCodecFilter(MomoCodec codec, MRRecordParameters parameters);

    /**
     * Attaches a codec to the source's render and starts it when the pipeline runs.
     */
    void appendCodecFilter(ISourceInput input, MomoCodec codec, MRRecordParameters parameters);

    void resetCodec(MomoCodec codec, MRRecordParameters parameters);

    /**
     * Starts the pipeline and every codec attached to the source's render.
     */
    void startRecord(ISourceInput input);

    /**
     * Stops the codec and detaches it.
     */
    void stopRecord(MomoCodec codec);

    /**
     * As startRecord, but the codecs do not enter their rooms.
     */
    void startRecordWithNotJoinRoom(ISourceInput input);

    void JoinRoom(String channel, int uid);

    void LeaveRoom();

    /**
     * As stopRecord, but the codec stays in its room.
     */
    void stopRecordWithNotLeaveRoom(MomoCodec codec);

    boolean getIsStart();

    /**
     * The sound source; its captured frames go to the running codecs. Null detaches it.
     */
    void setSourceSound(IAudioCodecInput input);

    void setAudioRecordListener(IAudioCodecInput.AudioFrameAvailabelCallback callback);

    void resetMergeFilter(MRRecordParameters parameters);

    /**
     * Draws the source's frames into the pushed picture (the merge filter) at the named position,
     * size (0: the source's own), zOrder and top offset; a source merged already moves there.
     * The main source is the picture itself and is not merged.
     */
    void mergeInput(ISourceInput input, String position, int width, int height, int zOrder, int topOffset);

    /**
     * Moves a merged source: its centre, size, scale, turn and crop offsets.
     */
    void setMergePosition(ISourceInput input, String ratio, float centerX, float centerY, float width,
                          float height, float scale, int degree, int cropOffsetX, int cropOffsetY);

    void removeMerge(ISourceInput input);

    /**
     * The image the merge draws below everything.
     */
    void setMergeBackground(Bitmap background);

    /**
     * The filter is destroyed on the render thread when the pipeline is released.
     */
    void addFilterToDestroy(GLRenderer filter, String name);

    /**
     * Puts the filter between the main source and the root render.
     */
    void setSelectFilter(BasicFilter filter);

    /**
     * Drops the camera frame the source's render holds, after the camera was switched or
     * released.
     */
    void releaseCameraFrame(ISourceInput input);

    MomoEventHandler.IMomoPostEvent getPostEvent();

    void addOnInfoListener(MomoEventHandler.OnInfoListener listener);

    void addOnErrorListener(MomoEventHandler.OnErrorListener listener);

    void addRecordStateListener(MomoEventHandler.OnRecordStateListener listener);

    void setEglCreateListener(MomoProcessingPipeline.EglCreateListener listener);

    void setLogStringInterface(MomoPipelineWatcherBase.LogStringCallback callback, MomoCodec codec);

    void setSimpleMediaLogsUpload(int period, int specific, SimpleMediaLogsUpload upload);

    void setWatchTime(int time);

    void setWatchCount(int count);

    long getWatchTime();

    void release();
}
