package com.immomo.medialog;

public class MemAndCpuStatistics {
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
