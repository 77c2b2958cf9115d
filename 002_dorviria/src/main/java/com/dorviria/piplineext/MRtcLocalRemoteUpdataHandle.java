/*
 * Callback that reports local send statistics and remote receive statistics separately.
 */
package com.dorviria.piplineext;

public interface MRtcLocalRemoteUpdataHandle {
    public void onLocalRtcStats(MLocalRtcStats stats);
    public void onRemoteRtcStats(MRemoteRtcStats stats);
}
