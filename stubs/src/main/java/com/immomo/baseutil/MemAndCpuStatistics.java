package com.immomo.baseutil;

public class MemAndCpuStatistics {
    public String getCPUandMemStatistics() {
        return null;
    }
    public void init(android.content.Context context) {
    }
    public void start() {
    }
    public void stop() {
    }
    public static MemAndCpuStatistics getInstance() {
        return null;
    }
}
