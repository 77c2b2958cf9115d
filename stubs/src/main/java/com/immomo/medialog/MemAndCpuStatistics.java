package com.immomo.medialog;

/**
 * Stand-in for the maker's CPU and memory sampler in its newer package (com.immomo.medialog, not
 * served): the single instance of com.immomo.baseutil.MemAndCpuStatistics.
 */
public class MemAndCpuStatistics extends com.immomo.baseutil.MemAndCpuStatistics {
    private static MemAndCpuStatistics sInstance;

    protected MemAndCpuStatistics() {
    }

    public static synchronized MemAndCpuStatistics getInstance() {
        if (sInstance == null) {
            sInstance = new MemAndCpuStatistics();
        }
        return sInstance;
    }
}
