package com.dorviria.pipline.MomoInterface.input;

/**
 * Camera source; its face-detect listener.
 */
public interface ICameraInput {

    /**
     * Hears what face detection found in a camera frame.
     */
    interface OnMomocvDetectInfoListener {
    }
}
