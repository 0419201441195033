package com.amazonaws.ivs.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;

/**
 * Helper to get Java heap usage and statistics about build and device.
 * Also, if the battery level is available it is tracked by a receiver.
 */
class PerfHelper {

    static void setBatteryLevel(int level) {
        PerfHelper.batteryLevel = level;
    }

    static void setBatteryTemp(float temp) {
        PerfHelper.batteryTemp = temp;
    }

    final String  device_model;
    final long    memory_java;
    final long    memory_native;
    final int     battery_level;   // [0-100]
    final float   battery_temp;    // degrees C

    /**
     * A snapshot: the battery fields copy the static values at construction time and never update
     * afterwards.
     */
    PerfHelper(Context context) {
        synchronized (lock) {
            device_model = Build.MODEL;
            Runtime rt = Runtime.getRuntime();
            // Runtime reports bytes, so memory_java is in bytes.
            long totalBytes = rt.totalMemory();
            long freeBytes = rt.freeMemory();
            memory_java = totalBytes - freeBytes;
            memory_native = Debug.getNativeHeapAllocatedSize();

            // Stays 0 until a battery status has arrived.
            initBatteryReceiver(context);
            battery_level = batteryLevel;
            battery_temp = batteryTemp;
        }
    }

    private static void initBatteryReceiver(Context context) {
        synchronized (lock) {
            // Registers at most once per process, and on the application context so the receiver
            // is not tied to one activity.
            if (batteryLevelReceiver == null) {
                batteryLevelReceiver = new BatteryLevelReceiver();
                context = context.getApplicationContext();
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // For a sticky broadcast this returns the last battery intent, which may be null.
                Intent batteryStatus = context.registerReceiver(batteryLevelReceiver, ifilter);
                // Force first invocation of onReceive() with last battery status:
                batteryLevelReceiver.onReceive(context, batteryStatus);
            }
        }
    }

    private static volatile int batteryLevel;           // [0-100]
    private static volatile float batteryTemp;          // degrees C
    private static BatteryLevelReceiver batteryLevelReceiver;
    private static final Object lock = new Object();

    private static class BatteryLevelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent batteryStatus) {
            if(batteryStatus != null && Intent.ACTION_BATTERY_CHANGED.equals(batteryStatus.getAction())) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                // A negative level or a zero scale is skipped so the division cannot fail; with
                // level 45 and scale 50 the result is 90.
                if (level >= 0 && scale > 0) {
                    int pct = (level * 100) / scale;
                    setBatteryLevel(pct);
                }
                int temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // A reading of 0 or below is ignored, so the last good temperature is kept; a raw
                // value of 312 becomes 31.2 °C.
                if (temp > 0) {
                    // Temperature is reported in tenths of a degree Celsius
                    setBatteryTemp(temp * 0.1f);
                }
            }
        }
    }

}
