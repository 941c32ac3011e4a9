/*
 * Builds and holds the OpenTelemetry SDK through which spans are recorded, and offers static
 * helpers that create spans carrying shared context attributes. init stores the SdkContext and
 * then builds a tracer provider whose only processor is a router. The router gets a batch
 * processor for the config exporter and an upload processor that writes spans to disk files, while
 * a second exporter reads stored batches back and sends them over HTTP. The static sdk is null
 * until init runs, so getTracer, recordEvent and fetchConfig must follow init. The instance is
 * also the config exporter's callback.
 */
package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.exporter.HttpSpanExporter;
import com.tordenix.rum.android.sdk.exporter.InMemorySpanExporter;
import com.tordenix.rum.android.sdk.exporter.ReadExportScheduler;
import com.tordenix.rum.android.sdk.exporter.StdoutSpanExporter;
import com.tordenix.rum.android.sdk.exporter2.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.exporter2.ProcessorFactory;
import com.tordenix.rum.android.sdk.exporter2.SpanProcessorRouter;
import com.tordenix.rum.android.sdk.info.DeviceDetails;
import com.tordenix.rum.android.sdk.info.OsInfo;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.sample.TimedPointPair;
import com.tordenix.rum.android.sdk.monitor.SystemMetrics;
import com.tordenix.rum.android.sdk.netstate.NetworkMonitor;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.capture.view.ViewManager;
import com.tordenix.rum.core.model.network.NetworkData;

import json.JsonUtils;

import io.opentelemetry.api.common.Attributes;
import io.opentelemetry.api.common.AttributesBuilder;
import io.opentelemetry.contrib.disk.buffering.exporters.SpanToDiskExporter;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileSpanStorage;
import io.opentelemetry.contrib.disk.buffering.storage.impl.FileStorageConfiguration;
import io.opentelemetry.sdk.OpenTelemetrySdk;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.samplers.Sampler;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.opentelemetry.sdk.resources.Resource;

import io.opentelemetry.sdk.trace.SpanProcessor;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.SpanKind;

import io.opentelemetry.sdk.trace.data.SpanData;

import io.opentelemetry.sdk.trace.export.SpanExporter;

import io.opentelemetry.context.Scope;

/**
 * Holds the static sdk built by init and static helpers that record spans. It is also the config
 * exporter's callback, forwarding onResult to the listener set by fetchConfig.
 */
public class OTelManager implements OtlpHttpSpanExporter.ConfigCallback {
    /**
     * Also used as the logcat tag for this class's messages.
     */
    public static final String SERVICE_NAME = "AlibabaCloudOTel";
    /**
     * Static, but assigned by the instance method init; it stays null until then, and each init
     * replaces it for every static helper.
     */
    public static OpenTelemetrySdk sdk;
    /**
     * Set by the constructor, so it is the most recently constructed object; getInstance returns
     * null before any construction.
     */
    public static OTelManager instance;
    public static Boolean enabled = true;
    public SdkContext config;
    /**
     * Set by fetchConfig and read by onResult.
     */
    public OtlpHttpSpanExporter.ConfigCallback listener;

    public OTelManager() {
        instance = this;
    }

    public static synchronized OTelManager getInstance() {
        return instance;
    }

    public void init(SdkContext config)
    {
        Logger.verbose(SERVICE_NAME, "Init otel start");
        // Sets a process-wide system property, so it affects any code in the process that reads
        // it.
        System.setProperty("otel.logging.level", "DEBUG");
        // Must precede createProvider, because buildConfigUrl, buildWebUrl and createDiskConfig
        // all read this.config.
        this.config = config;
        this.sdk = OpenTelemetrySdk.builder().setTracerProvider(createProvider(config)).build();
        Logger.debug(SERVICE_NAME, "Init otel success");
    }

    /**
     * Builds an https URL made of the endpoint, the path /rum/web/v2 and a query of app id, device
     * id and app version; the device id always comes from DeviceInfo, never from config. The
     * values are inserted by String.format without URL encoding.
     */
    public final String buildWebUrl() {
        DeviceInfo deviceInfo = DeviceInfo.from(config.getContext());
        String url = String.format("https://%s%s?pid=%s&deviceId=%s&version=%s",
                config.getEndpoint(), "/rum/web/v2", config.getAppId(),
                deviceInfo.getDevice().getDeviceId(), config.getAppVersion());
        // The workspace parameter is added only when the workspace is non-empty.
        if (!TextUtils.isEmpty(config.getWorkspace()))
            url += "&workspace=" + config.getWorkspace();
        return url;
    }

    /**
     * Grows the resource in steps with merge, which gives the merged-in resource priority on a
     * shared key. It captures the metric and device values once, at provider build time, and also
     * has two side effects: it stores the chosen device id in SdkContext and saves the user id to
     * SharedPreferences.
     */
    public final Resource buildResource(SdkContext config) {
        Resource resource = Resource.create(Attributes.builder()
                .put("app.id", config.getAppId())
                .put("app.name", config.getAppName())
                .put("app.version", config.getAppVersion())
                .put("app.channel", config.getChannel())
                .put("app.type", config.getAppType())
                .put("app.package", config.getPackageName())
                .put("app.env", config.getEnv())
                .put("app.workspace", config.getWorkspace()).build());

        resource = resource.merge(Resource.create(Attributes.builder()
                .put("_v", "1.0.6")
                .put("alr.protocol.version", "0.1.0-2025011401").build()));

        // The CPU and memory attributes are added only when a latest sample exists and both of its
        // parts are non-null; the point's x and y give the system and process CPU, and the
        // sample's x and y give the system and process memory.
        TimedPointPair timedPointPair = SystemMetrics.getLatest();
        if(timedPointPair != null && timedPointPair.getPoint() != null && timedPointPair.getSample() != null){
            resource = resource.merge(Resource.create(Attributes.builder()
                    .put("system.cpu.utilization",
                            timedPointPair.getPoint().x)
                    .put("process.cpu.utilization",
                            timedPointPair.getPoint().y)
                    .put("system.memory.utilization",
                            timedPointPair.getSample().getX())
                    .put("process.memory.utilization",
                            timedPointPair.getSample().y).build()));
        }

        // deviceInfo
        DeviceInfo deviceInfo = DeviceInfo.from(config.getContext());
        DeviceDetails device = deviceInfo.getDevice();
        String deviceId;
        // A device id set in config wins. Only an empty or null one falls back to the id read from
        // the device.
        if (TextUtils.isEmpty(config.getDeviceId())) {
            deviceId = device.getDeviceId();
        } else {
            deviceId = config.getDeviceId();
        }
        resource = resource.merge(Resource.create(Attributes.builder()
                .put("device.id", deviceId)
                .put("device.brand", device.getBrand())
                .put("device.model", device.getModel())
                .put("device.name", device.getName())
                .put("device.arch", device.getArch())
                .put("device.sr", device.getScreenResolution())
                .put("device.type", "mobile").build()));
        // Writes the chosen id into the SdkContext singleton, which may be a different object from
        // the config argument.
        SdkContext.getInstance().setDeviceId(deviceId);

        // osInfo
        OsInfo os = deviceInfo.getOs();
        // API level, uptime and signal strength are unboxed with intValue(), so each must be
        // non-null. The memory, disk and battery values below are checked first and are left out
        // when null.
        resource = resource.merge(Resource.create(Attributes.builder()
                .put("os.build_id", os.getBuildId())
                .put("os.description", os.getDescription())
                .put("os.type", os.getType())
                .put("os.version", os.getVersion())
                .put("os.container", config.getAppName())
                .put("os.container_version", config.getAppVersion())
                .put("android.os.api_level", os.getApiLevel().intValue())
                .put("system.uptime", os.getUptime().intValue())
                .put("system.language", os.getLanguage())
                .put("os.user_agent", "")
                .put("signal.strength", os.getSignalStrength().intValue()).build()));

        if (os.getMemoryLimit() != null) {
            resource = resource.merge(Resource.create(Attributes.builder().put("system.memory.limit", os.getMemoryLimit()).build()));
        }
        if (os.getDiskLimit() != null) {
            resource = resource.merge(Resource.create(Attributes.builder().put("system.disk.limit", os.getDiskLimit()).build()));
        }
        if (os.getBattery() != null) {
            resource = resource.merge(Resource.create(Attributes.builder().put("system.battery", os.getBattery().floatValue()).build()));
        }

        // The preferences file name is the app id plus "_rum", and apply() saves the change in the
        // background.
        SharedPreferences sdkSharedPreferences = SdkContext.getInstance().getContext().getSharedPreferences(SdkContext.getInstance().getAppId() + "_" +"rum", Context.MODE_PRIVATE);
        if (sdkSharedPreferences != null) {
            SharedPreferences.Editor editor = sdkSharedPreferences.edit();
            editor.putString("user.id", SdkContext.getInstance().getUserId());
            editor.apply();
        }

        return resource;
    }


    /**
     * Null-tolerant, so callers can pass a span that failed to start.
     */
    public static void endSpan(Span span) {
        if (span == null) {
            return;
        }
        span.end();
    }

    public static void setStringAttribute(Span span, String key, String value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        // Strings longer than AttributeTrimLength keep only their first 1,024,000 characters; a
        // 1,500,000-character value loses its last 476,000.
        span.setAttribute(key, value.length() > AttributeTrimLength ? value.substring(0, AttributeTrimLength) : value);
    }

    public static void setBooleanAttribute(Span span, String key, Boolean value) {
        // A null span, key or value drops the call without any log.
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        span.setAttribute(key, value);
    }

    public static void setLongAttribute(Span span, String key, Long value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        span.setAttribute(key, value);
    }

    public static void setIntAttribute(Span span, String key, Integer value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        // The value is unboxed; the non-null check above keeps this from throwing.
        span.setAttribute(key, value.intValue());
    }

    /**
     * Overload chosen by static type at compile time. A bare null literal matches the String,
     * Integer and Long forms alike and will not compile; Boolean values must use
     * setBooleanAttribute.
     */
    public static void setAttribute(Span span, String key, String value) {
        setStringAttribute(span, key, value);
    }

    public static void setAttribute(Span span, String key, Integer value) {
        setIntAttribute(span, key, value);
    }

    public static void setAttribute(Span span, String key, Long value) {
        setLongAttribute(span, key, value);
    }

    /**
     * Only nulls are rejected, so an empty key or an empty string value still passes.
     */
    public static boolean isValidAttribute(Span span, String key, Object value) {
        if (span == null) {
            return false ;
        }

        if (key == null) {
            return false ;
        }

        if (value == null) {
            return false ;
        }

        return true ;
    }


    /**
     * Every span shares one fixed instrumentation scope name and version. The argument becomes the
     * span name, and the call throws NullPointerException if init has not run.
     */
    public static SpanBuilder getTracer(String instrumentationScopeName ) {
        return sdk.getTracer("com.tordenix.rum.android","0.0.0.99-SNAPSHOT").spanBuilder(instrumentationScopeName);
    }

    public static SdkTracerProvider getTracerProvider( ) {
        return sdk.getSdkTracerProvider();
    }


    /**
     * The span starts with the current context as parent and must be ended by the caller.
     */
    public static Span startSpan(String instrumentationScopeName) {
        return getTracer(instrumentationScopeName).startSpan();
    }

    /**
     * Ends the span right away without forcing a flush.
     */
    public static Span recordEvent(String key, Map<String ,Object> attributeMap) {
        return recordEvent(key,attributeMap,true);
    }

    public static Span recordEvent(String key, Map<String ,Object> attributeMap,boolean endNow) {
        return recordEvent(key, attributeMap, endNow, false);
    }

    /**
     * The caller's map is modified: the context keys are added only where absent, so values the
     * caller set win. A null map skips all attributes, including the context ones.
     */
    public static Span recordEvent(String key, Map<String ,Object> attributeMap,boolean endNow,boolean flush) {
        SpanBuilder tracer = getTracer(key);
        if (attributeMap != null) {
            putIfAbsent(attributeMap,"session.id", SessionManager.getSessionId());
            putIfAbsent(attributeMap,"view.id", ViewManager.getViewId());
            putIfAbsent(attributeMap,"view.name", ViewManager.getViewName());
            putIfAbsent(attributeMap,"user.id",SdkContext.getInstance().getUserId());
            putIfAbsent(attributeMap,"user.name",SdkContext.getInstance().getUserName());
            putIfAbsent(attributeMap,"user.tags",SdkContext.getInstance().getUserTags());
            putIfAbsent(attributeMap,"properties", JsonUtils.toJson(SdkContext.getInstance().getProperties()));
            NetworkData networkData = NetworkMonitor.getNetworkData();
            if(networkData != null) {
                putIfAbsent(attributeMap,"net.model", networkData.getConnectionType());
                putIfAbsent(attributeMap,"net.ip", networkData.getLocalAddress());
            }

            // Integer values are stored as long attributes, and Strings are trimmed like
            // setStringAttribute. Any other type, such as Float or a list, is logged as a warning
            // and dropped.
            AttributesBuilder attributes = Attributes.builder();
            for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    attributes.put(entry.getKey(), ((Integer) entry.getValue()).intValue());
                } else if (entry.getValue() instanceof Long) {
                    attributes.put(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    attributes.put(entry.getKey(), (Double) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    attributes.put(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    String value = (String)entry.getValue();
                    if(value != null && value.length() > AttributeTrimLength) {
                        value = value.substring(0, AttributeTrimLength);
                    }
                    attributes.put(entry.getKey(), value);
                }
                else {
                    Logger.warning(SERVICE_NAME,"attribute value not support, value: " + entry.getValue());
                }
            }
            tracer.setAllAttributes(attributes.build());
        }

        // Logs the map after the context keys are added, so it shows what the span receives.
        Logger.debug(SERVICE_NAME,"recordEvent attribute value: " + JsonUtils.toJson(attributeMap));

        Span span = tracer.startSpan();
        // The span's own id is copied into event_id after start, since the id exists only once the
        // span has begun.
        setStringAttribute(span,"event_id", span.getSpanContext().getSpanId());
        // With endNow false the caller must end the span. flush only applies to a span ended here,
        // and the flush result is not awaited.
        if (endNow) {
            endSpan(span);
            if(flush) {
                OTelManager.getTracerProvider().forceFlush();
            }
        }
        return span;
    }

    /**
     * containsKey keeps an existing key even when its value is null, and a null value is never
     * added.
     */
    public static void putIfAbsent(Map<String ,Object> attributeMap, String key, Object value) {
        if(!attributeMap.containsKey(key) && value != null) {
            attributeMap.put(key, value);
        }
    }

    private static final int AttributeTrimLength = 1024000;

    /**
     * Assembles the export pipeline. Config spans are batched to the config exporter with a stdout
     * copy, while upload spans are written to disk and sent later by a reader over the same
     * folder. The processors are registered in a router under two keys, and the router's rules
     * decide which spans each one gets.
     */
    public final SdkTracerProvider createProvider(SdkContext config) {

        // setCallback(this) routes this exporter's callbacks to onResult below.
        OtlpHttpSpanExporter configProcessor = OtlpHttpSpanExporter.builder().setEndpoint(buildConfigUrl()).setCallback(this).addHeader("alr-key", "YOUR_ALR_KEY").build() ;

        HttpSpanExporter rumProcessor = HttpSpanExporter.create();
        rumProcessor.setServerUrl(buildWebUrl());
        rumProcessor.addHeader("alr-key", "YOUR_ALR_KEY");

        // The batch processor sends each batch to both exporters in the composite.
        BatchSpanProcessor configOtlpProcessor = BatchSpanProcessor.builder(SpanExporter.composite(configProcessor, StdoutSpanExporter.create())).build();
        // createDiskConfig is called twice, so the writer here and the reader below get separate
        // storage objects over the same cacheDir/appId folder.
        SpanToDiskExporter diskProcessor = createProcessor(rumProcessor, config.getContext());
        SpanExporter diskExporter = createDiskExporter(rumProcessor, config.getContext());
        ReadExportScheduler.start(diskExporter);
        StdoutSpanExporter.create();

        InMemorySpanExporter.create(this);

        // The second processor's exporter ignores the spans it is given and instead sends whatever
        // stored batches are ready, so each pass over the upload path can also drain older files
        // from disk.
        SpanProcessor saveToFileRumProcessor = SpanProcessor.composite(ProcessorFactory.builder(SpanExporter.composite(diskProcessor, StdoutSpanExporter.create()), spans -> {}).build(), ProcessorFactory.builder(SpanExporter.composite(diskExporter), spans -> {}).build());

        SpanProcessorRouter router = new SpanProcessorRouter();
        router.register(SpanProcessorRouter.CONFIG_PROCESSOR, configOtlpProcessor);
        router.register(SpanProcessorRouter.UPLOAD_PROCESSOR, saveToFileRumProcessor);

        // All spans are sampled, and the resource is built once here, so its device and metric
        // values stay fixed for the provider's lifetime.
        return SdkTracerProvider.builder()
                .addSpanProcessor(router)
                .setSampler(Sampler.alwaysOn())
                .setResource(buildResource(config))
                .build();
    }

    /**
     * Query parameters: a fixed v value, the app id as a and the device id from DeviceInfo as d,
     * with no URL encoding.
     */
    public final String buildConfigUrl() {
        DeviceInfo deviceInfo = DeviceInfo.from(config.getContext());
        return String.format("https://%s%s?v=%s&a=%s&d=%s",
                config.getEndpoint(), "/RUM/config", "20250730",
                config.getAppId(), deviceInfo.getDevice().getDeviceId());
    }

    public final FileSpanStorage createDiskConfig(Context context) {
        String cacheDir = context.getApplicationContext().getCacheDir().getAbsolutePath();
        // One folder per app id under the app cache directory; the result of mkdirs is not
        // checked.
        File diskLog = new File(cacheDir , config.getAppId());
        if(!diskLog.exists()) {
            diskLog.mkdirs();
        }

        // Files hold at most 8,388,608 bytes (8 MiB) and the folder at most 209,715,200 bytes (200
        // MiB). A file takes writes for 5 s and becomes readable after 6 s, so a file is read only
        // once writing to it has stopped. Files older than 168 h (7 days) are no longer read.
        return FileSpanStorage.create(diskLog, FileStorageConfiguration.builder().setMaxFileSize(8388608).setMaxFolderSize(209715200)
                .setMaxFileAgeForWriteMillis(TimeUnit.SECONDS.toMillis(5L))
                .setMinFileAgeForReadMillis(TimeUnit.SECONDS.toMillis(6L))
                .setMaxFileAgeForReadMillis(TimeUnit.HOURS.toMillis(168L))
                .build());
    }

    // Exporter that writes each batch into files of the disk storage.
    public final SpanToDiskExporter createProcessor(SpanExporter rumProcessor, Context context) {
        FileSpanStorage diskConfig = createDiskConfig(context);

        return SpanToDiskExporter.builder(diskConfig).build();
    }

    /**
     * Sends the oldest batch that is ready on disk through the delegate and deletes it. Returns
     * false when no batch is ready; a batch the delegate fails is deleted too, and IOException
     * tells of the failure.
     */
    public static boolean exportStoredBatch(FileSpanStorage storage, SpanExporter delegate, long timeout, TimeUnit unit) throws IOException {
        Iterator<Collection<SpanData>> batches = storage.iterator();
        if (!batches.hasNext()) {
            return false;
        }
        // join waits up to the given time, and a timeout also leaves the result unsuccessful, so
        // it counts as a failure; with 604800 seconds one slow batch can block for 7 days.
        CompletableResultCode result = delegate.export(batches.next()).join(timeout, unit);
        // The batch is removed before the result is checked, so it is not sent again after a
        // failure.
        batches.remove();
        if (!result.isSuccess()) {
            throw new IOException("export of a stored batch failed");
        }
        return true;
    }

    // Exporter that uploads the spans persisted on disk through the HTTP exporter.
    public final SpanExporter createDiskExporter(HttpSpanExporter rumProcessor, Context context) {
        final FileSpanStorage reader = createDiskConfig(context);

        return new SpanExporter() {
            @Override
            public CompletableResultCode export(Collection<SpanData> spans) {
                // The spans argument is unused. This keeps exporting stored batches until none is
                // ready. An IOException stops the loop and returns a failure.
                while (true) {
                    try {
                        // Each successful pass deletes one batch, so the loop ends once no stored
                        // batch is ready.
                        if (!exportStoredBatch(reader, rumProcessor, 604800L, TimeUnit.SECONDS))
                            break;
                        else
                            Logger.verbose(SERVICE_NAME,"export from disk success ");
                    } catch (IOException e) {
                        Logger.error(SERVICE_NAME,"export from disk exception ",e);
                        return CompletableResultCode.ofFailure();
                    }
                }

                return CompletableResultCode.ofSuccess();
            }

            // Unlike export, this exports one stored batch. Both a true and a false result succeed.
            public CompletableResultCode flush() {
                try {
                    if (exportStoredBatch(reader, rumProcessor, 604800L, TimeUnit.SECONDS)) {
                        Logger.debug(SERVICE_NAME,"flush disk success ");
                        return CompletableResultCode.ofSuccess();
                    }
                } catch (IOException e) {
                    Logger.error(SERVICE_NAME,"flush disk exception ",e);
                    return CompletableResultCode.ofFailure();
                }

                return CompletableResultCode.ofSuccess();
            }

            @Override
            public CompletableResultCode shutdown() {
                try {
                    // Closes only the reading storage; the HTTP exporter and the writing storage
                    // are left as they are.
                    reader.close();
                } catch (IOException e) {
                    Logger.error(SERVICE_NAME,"shutdown disk exception ",e);
                    return CompletableResultCode.ofFailure();
                }
                return CompletableResultCode.ofSuccess();
            }

            @Override
            public void close() {
                // The interface's default close calls shutdown and waits a bounded time for it.
                SpanExporter.super.close();
            }
        };
    }

    /**
     * This replaces any earlier listener, and onResult forwards only to the latest one.
     */
    public void fetchConfig(OtlpHttpSpanExporter.ConfigCallback listener) {
        this.listener = listener;
        // The span has no parent and client kind. It is ended in finally, so it reaches the
        // processors even if addEvent throws; the answer comes back later through onResult.
        Span rootSpan = sdk.getTracer("config-client").spanBuilder(SpanProcessorRouter.ALR_CONFIG_SPAN).setNoParent().setSpanKind(SpanKind.CLIENT).startSpan();
        try (Scope scope = rootSpan.makeCurrent()) {
            rootSpan.addEvent("config.request.sent");
        }
        catch (Exception e) {
            rootSpan.recordException(e);
        }
        finally {
            rootSpan.end();
        }
    }


    @Override
    public void onResult(String source, String message) {
        if(listener != null) {
            listener.onResult(source, message);
        }

    }
}
