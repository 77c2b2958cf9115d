package com.tencent.rtmp;

public class TXLiveBase {
    public static String getSDKVersionStr() {
        return null;
    }
    public static void setLibraryPath(String path) {
    }
}
