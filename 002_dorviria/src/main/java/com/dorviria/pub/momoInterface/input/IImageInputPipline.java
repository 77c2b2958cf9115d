/*
 * Declares an input pipeline fed by a still image, given as a Bitmap, a resource id or a path,
 * that reports the image's dimensions.
 */
package com.dorviria.pub.momoInterface.input;

import android.graphics.Bitmap;

public interface IImageInputPipline extends IInputPipline {

    void setImage(Bitmap bitmap);

    void setImage(int resId);

    void setImage(String path);

    int getImageWidth();

    int getImageHeight();
}
