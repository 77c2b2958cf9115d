package com.core.glcore.cv;

public interface FaceDetectInterface {
}
