/*
 * Takes one timed sample of CPU and memory use, each computed independently. The CPU point uses
 * /proc/loadavg and the process CPU time, and the memory record uses ActivityManager and the Java
 * heap. It needs ContextHolder to hold a context; until then only the CPU point can be filled in.
 */
package com.tordenix.rum.android.sdk.monitor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.SystemClock;

import com.tordenix.rum.android.sdk.context.ContextHolder;
import com.tordenix.rum.android.sdk.sample.TimedPoint;
import com.tordenix.rum.android.sdk.sample.TimedPointPair;
import com.tordenix.rum.android.sdk.sample.TimedPointRecord;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Samples the CPU use (x system, y process) and the memory use (x system, y process), each from
 * 0 to 1. A part the system does not tell is left out of the pair.
 */
public final class SystemMetrics {
    private SystemMetrics() {
    }

    public static TimedPointPair getLatest() {
        long now = System.currentTimeMillis();
        // At least 1, so the divisions by core count never divide by zero.
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        TimedPointPair pair = new TimedPointPair();
        Double load = loadAverage();
        if (load != null) {
            long lifetime = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime();
            // CPU milliseconds over wall milliseconds since the process started, spread over all
            // cores. For example, 2000 ms of CPU over 10000 ms on 4 cores gives 0.05.
            double processCpu = lifetime > 0 ? (double) Process.getElapsedCpuTime() / lifetime / cores : 0;
            // A load average of 6 on 4 cores gives 1.5, which is capped at 1.
            pair.setPoint(new TimedPoint(now, Math.min(1, load / cores), Math.min(1, processCpu)));
        }
        Context context = ContextHolder.getContext();
        ActivityManager am = context == null ? null : (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            if (info.totalMem > 0) {
                Runtime runtime = Runtime.getRuntime();
                // Used heap over the maximum heap: (64 MB total − 16 MB free) / 256 MB max gives
                // 0.1875.
                double processMemory = (double) (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
                // System memory in use, 1 − available/total: 2 GB free of 8 GB gives 0.75.
                pair.setSample(new TimedPointRecord(now, 1 - (double) info.availMem / info.totalMem, processMemory));
            }
        }
        return pair;
    }

    /** The one-minute load average, or null when /proc/loadavg cannot be read. */
    private static Double loadAverage() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/loadavg"))) {
            String line = reader.readLine();
            // The first field of /proc/loadavg is the one-minute average. A field that is not a
            // number throws, is caught below, and yields null.
            return line == null ? null : Double.valueOf(line.split(" ")[0]);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
