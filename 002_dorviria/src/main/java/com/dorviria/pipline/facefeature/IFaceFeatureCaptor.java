package com.dorviria.pipline.facefeature;

/**
 * Captures the face feature of the camera picture.
 */
public interface IFaceFeatureCaptor {

    void captureFaceFeature(FeatureParams params, FaceFeatureCallback callback);
}
