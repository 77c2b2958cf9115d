/*
 * Screen source contract: capture starts with record parameters and a MediaProjection, the
 * projection is handed again on orientation changes, and the frame rate is set separately.
 */
package com.dorviria.pipline.MomoInterface.input;

import android.media.projection.MediaProjection;

import com.dorviria.pipline.config.MRRecordParameters;

/**
 * The screen, captured through a MediaProjection, as a source.
 */
public interface IScreenInput extends ISourceInput {

    void startScreenRecord(MRRecordParameters parameters, MediaProjection mediaProjection);

    void updateScreenOrientation(int orientation, MediaProjection mediaProjection);

    void stopScreenRecord();

    void setFps(int fps);
}
