package com.immomo.baseutil;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Stand-in for the maker's battery reporter (com.immomo.baseutil, not served). It reports what
 * Android gives for the battery, read through ContextHolder.sContext.
 */
public class BatteryMetrics {
    private static BatteryMetrics sInstance;

    public static synchronized BatteryMetrics getInstance() {
        if (sInstance == null) {
            sInstance = new BatteryMetrics();
        }
        return sInstance;
    }

    /**
     * "level:L,charging:C,temperature:T,voltage:V": L in percent, C 1 or 0, T in tenths of a
     * degree and V in mV from the last battery broadcast (-1 where Android gives nothing). Empty
     * when there is no context to ask.
     */
    public String getBatteryInfo() {
        Context context = ContextHolder.sContext;
        if (context == null) {
            return "";
        }
        int level = -1;
        int charging = -1;
        int temperature = -1;
        int voltage = -1;
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int raw = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (raw >= 0 && scale > 0) {
                level = raw * 100 / scale;
            }
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status != -1) {
                charging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
            }
            temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            voltage = battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        } else {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (bm != null) {
                int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                // Integer.MIN_VALUE is Android's "not supported"
                level = capacity == Integer.MIN_VALUE ? -1 : capacity;
                charging = bm.isCharging() ? 1 : 0;
            }
        }
        return "level:" + level + ",charging:" + charging + ",temperature:" + temperature + ",voltage:" + voltage;
    }
}
