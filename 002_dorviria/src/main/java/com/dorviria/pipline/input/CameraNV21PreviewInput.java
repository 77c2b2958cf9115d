package com.dorviria.pipline.input;

/**
 * Camera preview delivered as NV21 buffers.
 */
public class CameraNV21PreviewInput {

    /**
     * Gets each raw NV21 preview frame of the camera.
     */
    public interface CameraRawDataListener {
        void onCameraRawData(byte[] data, int width, int height);
    }
}
