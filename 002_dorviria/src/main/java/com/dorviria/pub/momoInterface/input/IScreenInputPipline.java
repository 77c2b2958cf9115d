/*
 * Declares a screen-capture input pipeline driven by an Android MediaProjection.
 */
package com.dorviria.pub.momoInterface.input;

import android.media.projection.MediaProjection;

public interface IScreenInputPipline extends IInputPipline {
    void updateScreenOrientation(int orientation, MediaProjection projection);

    void startScreenRecord(MediaProjection projection);
}
