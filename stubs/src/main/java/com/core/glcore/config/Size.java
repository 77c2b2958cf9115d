package com.core.glcore.config;

/**
 * Stand-in for the maker's GL-core size value (com.core.glcore.config, not served): a width and
 * a height.
 */
public class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
}
