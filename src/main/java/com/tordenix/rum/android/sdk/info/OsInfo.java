/*
 * Answers each query live from the Build fields or system services of the held context, so
 * repeated calls can return different values. Lookups that may fail or be unsupported return null,
 * or 0 for the signal, instead of throwing.
 */
package com.tordenix.rum.android.sdk.info;

import android.app.ActivityManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * The OS build, the uptime, the language and the device's limits. Memory, disk and battery are
 * null when the system does not tell them.
 */
public class OsInfo {
    private final Context context;

    public OsInfo(Context context) {
        this.context = context;
    }

    public String getBuildId() {
        return Build.ID;
    }

    public String getDescription() {
        return Build.DISPLAY;
    }

    public String getType() {
        return "Android";
    }

    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    public Integer getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /** Milliseconds since boot. */
    public Long getUptime() {
        // Counts time spent in deep sleep as well.
        return SystemClock.elapsedRealtime();
    }

    public String getLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    /** The signal level from 0 to 4, 0 when the telephony service does not tell it. */
    public Integer getSignalStrength() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            SignalStrength strength = tm == null ? null : tm.getSignalStrength();
            return strength == null ? 0 : strength.getLevel();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public Long getMemoryLimit() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // A total of 0 is treated as unknown and reported as null.
        return info.totalMem > 0 ? info.totalMem : null;
    }

    public Long getDiskLimit() {
        try {
            // This is the total size of the filesystem holding the app's files directory, not the
            // space used by the app.
            return new StatFs(context.getFilesDir().getAbsolutePath()).getTotalBytes();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The battery charge from 0 to 1. */
    public Float getBattery() {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (bm == null) {
            return null;
        }
        int capacity = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // The capacity is a percentage: 57 gives 0.57. Integer.MIN_VALUE means the property is
        // unsupported, and any negative value is treated as unknown; both give null.
        return capacity < 0 || capacity == Integer.MIN_VALUE ? null : capacity / 100f;
    }
}
