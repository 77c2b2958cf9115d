package com.immomo.baseutil;

public class MediaStatisticModel {
    public long getCaptureFrame() {
        return 0;
    }
    public static MediaStatisticModel getInstance() {
        return null;
    }
}
