/*
 * Pairs a video loss rate, stored as a float, with a user id.
 */
package com.dorviria.piplineext;

public class MRtcVideoLoss {
    public float lossrate;
    public long userId;
}
