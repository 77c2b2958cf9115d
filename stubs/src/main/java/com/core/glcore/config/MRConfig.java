package com.core.glcore.config;

/**
 * Stand-in for the maker's camera / render configuration (com.core.glcore.config, not served).
 * The app builds it; the camera input reads the visual (preview output) size from it.
 */
public class MRConfig {
    private Size visualSize;

    public void setVisualSize(Size size) {
        visualSize = size;
    }
    /** The size given to setVisualSize, or null before any. */
    public Size getVisualSize() {
        return visualSize;
    }
}
