/*
 * Declares a texture-fed input pipeline that carries a long uid and takes a listener and an
 * over-time value.
 */
package com.dorviria.pub.momoInterface.input;

import com.dorviria.piplineext.input.TextureInput;

public interface ITexturePipeline extends IInputPipline {

    void setUid(long uid);

    long getUid();

    void setOnFrameAvailableOverTimeListener(TextureInput.OnFrameAvailableOverTimeListener listener);

    void setOverTime(long overTime);
}
