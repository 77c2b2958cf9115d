package com.tencent.rtmp;

/**
 * Stand-in for the static base of the live SDK (not served by any registry). It keeps the library
 * path it is given (the stand-in loads no native libraries from it) and answers the SDK version,
 * the same version string the project reports for this SDK elsewhere.
 */
public class TXLiveBase {
    private static final String SDK_VERSION = "1.9.1378";
    private static volatile String sLibraryPath;

    public static String getSDKVersionStr() {
        return SDK_VERSION;
    }

    public static void setLibraryPath(String path) {
        sLibraryPath = path;
    }

    /**
     * What setLibraryPath was last given, or null.
     */
    public static String getLibraryPath() {
        return sLibraryPath;
    }
}
