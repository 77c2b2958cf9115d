package com.dorviria.pipline.MomoInterface.input;

import android.graphics.Bitmap;

/**
 * A still image as a source: the image is sent as a frame at the fps given.
 */
public interface IImageInput extends ISourceInput {

    void setImage(Bitmap bitmap);

    void setImage(String path);

    void setImage(int resId);

    int getImageWidth();

    int getImageHeight();

    void setFps(int fps);

    void start();

    void stop();
}
