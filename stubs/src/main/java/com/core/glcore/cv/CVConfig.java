package com.core.glcore.cv;

/**
 * Stand-in for the maker's computer-vision configuration (com.core.glcore.cv, not served); the
 * code only passes it through to the camera input.
 */
public class CVConfig {
}
