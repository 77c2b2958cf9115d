/*
 * Holds one remote user's receive statistics, identified by uid.
 */
package com.dorviria.piplineext;

public class MRemoteRtcStats {
    public int uid;
    public int delay;
    public int width;
    public int height;
    public int receivedBitrate;
    public int receivedFrameRate;
    public int rxStreamType;
}
