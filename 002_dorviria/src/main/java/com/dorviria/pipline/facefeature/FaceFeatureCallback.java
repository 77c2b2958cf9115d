package com.dorviria.pipline.facefeature;

/**
 * Gets the face feature a capture asked for.
 */
public interface FaceFeatureCallback {
}
