package com.dorviria.pipline.input;

/**
 * Camera settings beyond MRConfig.
 */
public class CameraInputParameters {
}
