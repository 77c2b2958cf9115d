/*
 * Callback that reports video loss for the local side and the remote side separately.
 */
package com.dorviria.piplineext;

public interface MRtcVideoLossUpdataHandle {
    public void onLocalRtcLoss(MRtcVideoLoss stats);
    public void onRemoteRtcLoss(MRtcVideoLoss stats);
}
