package com.immomo.baseutil;

public class BatteryMetrics {
    public String getBatteryInfo() {
        return null;
    }
    public static BatteryMetrics getInstance() {
        return null;
    }
}
