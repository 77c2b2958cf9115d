package com.core.glcore.cv;

/**
 * Stand-in for the maker's face-detection listener (com.core.glcore.cv, not served); the app
 * implements it and hands it to the register, which only passes it on.
 */
public interface FaceDetectInterface {
}
