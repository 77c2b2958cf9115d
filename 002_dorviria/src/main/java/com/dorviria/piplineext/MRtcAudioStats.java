/*
 * Pairs an integer audio loss rate with the user it belongs to.
 */
package com.dorviria.piplineext;

public class MRtcAudioStats {
    public int lossRate;
    public long userId;
}
