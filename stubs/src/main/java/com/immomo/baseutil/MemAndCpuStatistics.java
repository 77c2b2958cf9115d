package com.immomo.baseutil;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

/**
 * Stand-in for the maker's CPU and memory sampler (com.immomo.baseutil, not served). Between
 * start() and stop() it measures the process's CPU use; getCPUandMemStatistics() reports that and
 * the memory Android and the JVM give at the moment of the call. There is one instance, shared
 * with com.immomo.medialog.MemAndCpuStatistics.
 */
public class MemAndCpuStatistics {
    private Context mContext;
    private boolean mRunning;
    private long mStartWallMs;
    private long mStartCpuMs;
    private long mStopWallMs;
    private long mStopCpuMs;

    protected MemAndCpuStatistics() {
    }

    public static MemAndCpuStatistics getInstance() {
        return com.immomo.medialog.MemAndCpuStatistics.getInstance();
    }

    /** Keeps the application context; it also becomes ContextHolder.sContext when that is unset. */
    public synchronized void init(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mContext = app;
        if (ContextHolder.sContext == null) {
            ContextHolder.sContext = app;
        }
    }

    public synchronized void start() {
        mRunning = true;
        mStartWallMs = SystemClock.elapsedRealtime();
        mStartCpuMs = Process.getElapsedCpuTime();
    }

    public synchronized void stop() {
        if (!mRunning) {
            return;
        }
        mRunning = false;
        mStopWallMs = SystemClock.elapsedRealtime();
        mStopCpuMs = Process.getElapsedCpuTime();
    }

    /**
     * "cpu:P,javaHeapKB:J,nativeHeapKB:N,availMemKB:A,totalMemKB:T": P is the process's CPU use in
     * percent of all cores since start() (up to stop() once stopped; 0 when never started), J and
     * N the Java and native heap in use, A and T the device memory from ActivityManager (-1 without
     * a context).
     */
    public synchronized String getCPUandMemStatistics() {
        float cpu = 0;
        long wall = (mRunning ? SystemClock.elapsedRealtime() : mStopWallMs) - mStartWallMs;
        long used = (mRunning ? Process.getElapsedCpuTime() : mStopCpuMs) - mStartCpuMs;
        if (mStartWallMs != 0 && wall > 0) {
            int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
            cpu = used * 100f / wall / cores;
        }
        Runtime rt = Runtime.getRuntime();
        long javaHeapKB = (rt.totalMemory() - rt.freeMemory()) / 1024;
        long nativeHeapKB = Debug.getNativeHeapAllocatedSize() / 1024;
        long availKB = -1;
        long totalKB = -1;
        if (mContext != null) {
            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                availKB = info.availMem / 1024;
                totalKB = info.totalMem / 1024;
            }
        }
        return "cpu:" + cpu + ",javaHeapKB:" + javaHeapKB + ",nativeHeapKB:" + nativeHeapKB
                + ",availMemKB:" + availKB + ",totalMemKB:" + totalKB;
    }
}
