package com.core.glcore.config;

public class MRConfig {
    public Size getVisualSize() {
        return null;
    }
}
