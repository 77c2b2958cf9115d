package com.dorviria.piplinemomoext.input.audio;

/**
 * The KTV music decoder.
 */
public class KtvPlayer {

    public static void setPusherType(int type) {
    }

    public static void decodeMusicFile(String path, String outPath) {
    }

    public static void releaseDecoder() {
    }

    public static void reportMediaError(int type, int error) {
    }
}
