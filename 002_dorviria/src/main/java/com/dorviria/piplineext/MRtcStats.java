package com.dorviria.piplineext;

/**
 * Link-mic statistics of one report; byte counts are deltas since the previous report.
 */
public class MRtcStats {
    public int users;
    public int txBytes;
    public int rxBytes;
    public int txKBitRate;
    public int rxKBitRate;
    public int txAudioKBitRate;
    public int rxAudioKBitRate;
    public int txVideoKBitRate;
    public int rxVideoKBitRate;
    public double cpuAppUsage;
    public double cpuTotalUsage;
}
