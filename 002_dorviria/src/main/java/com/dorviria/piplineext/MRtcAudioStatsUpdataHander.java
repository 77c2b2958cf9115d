/*
 * Callback that receives audio loss updates as MRtcAudioStats objects.
 */
package com.dorviria.piplineext;

public interface MRtcAudioStatsUpdataHander {
    public void onRtcStats(MRtcAudioStats stats);
}
