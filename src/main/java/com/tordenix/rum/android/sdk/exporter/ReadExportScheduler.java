/*
 * Drives a span exporter by calling export with an empty batch on one background thread, first at
 * once and then one second after each call finishes, until stop shuts that thread down.
 */
package com.tordenix.rum.android.sdk.exporter;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.util.MessageBuilder;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import io.opentelemetry.sdk.trace.export.SpanExporter;

public class ReadExportScheduler {
    public static String TAG = "ReadExportScheduler";
    /**
     * Created at class load and never replaced, so once stop shuts it down it accepts no new
     * tasks; each start call adds another repeating task.
     */
    public static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Calls the exporter with an empty batch once a second.
     *
     * @param exporter exporter
     */
    public static void start(SpanExporter exporter) {
        if (exporter == null) {
            Logger.error(TAG, "SpanExporter is null, cannot start scheduler.");
            return;
        }
        Runnable task = () -> {
            // Caught here because an exception escaping a repeating task would cancel all its
            // later runs.
            try {
                exporter.export(new ArrayList<>());
            } catch (Exception e) {
                Logger.error(TAG, MessageBuilder.begin("ReadExportScheduler error ").append(e.getMessage()).toString());
            }
        };
        scheduler.scheduleWithFixedDelay(task, 0, 1, TimeUnit.SECONDS);
    }

    public static void stop() {
        if (!scheduler.isShutdown()) {
            scheduler.shutdownNow(); // 取消所有任务并立即关闭
            Logger.debug(TAG, "ReadExportScheduler stopped and resources released.");
        }
    }
}
