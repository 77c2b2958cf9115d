/*
 * Callback that receives MRtcStats updates and is told when the connection is interrupted.
 */
package com.dorviria.piplineext;

public interface MRtcStatsUpdataHandle {
    public void onRtcStats(MRtcStats stats);
    public void onConnectionInterrupted();
}
