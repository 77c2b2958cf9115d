package com.dorviria.piplineext;

/**
 * Link-mic statistics of one report, as the link-mic filters hand them to MRtcStatsUpdataHandle.
 * Byte counts are deltas since the previous report; bitrates are kbit/s; CPU usage is percent.
 */
public class MRtcStats {
    /** Members in the room. */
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
