/*
 * Holds local send statistics; it is passed to onLocalRtcStats.
 */
package com.dorviria.piplineext;

public class MLocalRtcStats {
    public int sentBitrate;
    public int sentFrameRate;
}
