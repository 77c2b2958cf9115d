package com.dorviria.pipline.facefeature;

/**
 * What a face-feature capture asks for.
 */
public class FeatureParams {
}
