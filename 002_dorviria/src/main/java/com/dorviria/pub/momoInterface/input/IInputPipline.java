/*
 * Declares the rendering and frame-rate controls that the camera, empty, player, image, screen and
 * texture pipeline interfaces extend; the audio pipeline does not extend it.
 */
package com.dorviria.pub.momoInterface.input;

import com.dorviria.pipline.MomoInterface.input.ISourceInput;

public interface IInputPipline {

    void pauseRendering();

    /**
     * Surface and listener arguments are typed Object, so the compiler does not check what is
     * passed.
     */
    void resumeRendering(Object surface);

    void resumeRenderingEx(Object listener);

    void stopRenderer();

    void startRenderer(Object surface);

    void setIsChangeFixSize(boolean isChangeFixSize);

    ISourceInput getSourceInput();

    int checkError();

    void changeFps();

    void changeFps(int desiredFps);
}
