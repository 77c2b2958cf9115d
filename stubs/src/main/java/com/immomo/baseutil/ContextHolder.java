package com.immomo.baseutil;

/**
 * Stand-in for the maker's application-context holder (com.immomo.baseutil, not served). The app
 * (or the first MemAndCpuStatistics.init) puts its application context here; code falls back to it
 * when it has no Activity.
 */
public class ContextHolder {
    public static android.content.Context sContext;
}
