package com.tordenix.rum.android.sdk.otel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.config.SdkContext;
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
import com.tordenix.rum.android.sdk.network.NetworkMonitor;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.view.ViewManager;
import com.tordenix.rum.core.model.network.NetworkData;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import sb.c_2;

import tb.a0_2;
import tb.u_2;
import tb.z_2;

import u9.i_2;
import u9.l_2;
import u9.q_2;

import ub.p_2;

import vb.j_2;

import x9.o_2;

/**
 * Holds the static sdk built by init and static helpers that record spans. It is also the config
 * exporter's callback, forwarding onLog to the listener set by fetchConfig.
 */
public class OTelManager implements OtlpHttpSpanExporter.ConfigCallback {
    public static final String SERVICE_NAME = "AlibabaCloudOTel";
    /**
     * This is null until init runs. getTracer, getTracerProvider, startSpan and recordEvent all
     * need init first.
     */
    public static za.a_2 sdk;
    public static OTelManager instance;
    public static Boolean enabled = true;
    public SdkContext config;
    public OtlpHttpSpanExporter.ConfigCallback listener;

    public OTelManager() {
        // Each construction replaces the static instance. getInstance returns null until one
        // exists.
        instance = this;
    }

    public static synchronized OTelManager getInstance() {
        return instance;
    }

    public void init(SdkContext config)
    {
        Logger.verbose(SERVICE_NAME, "Init otel start");
        System.setProperty("otel.logging.level", "DEBUG");
        // This must be assigned before createProvider, because buildWebUrl and buildConfigUrl read
        // this field rather than the argument.
        this.config = config;
        // The field is static although written through this, so a second init replaces the sdk for
        // every caller.
        this.sdk = za.a_2.b().c(createProvider(config)).b();
        Logger.debug(SERVICE_NAME, "Init otel success");
    }

    /**
     * The URL is built from the endpoint host, path /rum/web/v2 and query pid, deviceId and
     * version, all inserted verbatim. Workspace is appended only when non-empty. The device id
     * here is always the detected one, even when config supplies its own.
     */
    public final String buildWebUrl() {
        DeviceInfo deviceInfo = DeviceInfo.from(config.getContext());
        String url = String.format("https://%s%s?pid=%s&deviceId=%s&version=%s",
                config.getEndpoint(), "/rum/web/v2", config.getAppId(),
                deviceInfo.getDevice().getDeviceId(), config.getAppVersion());
        if (!TextUtils.isEmpty(config.getWorkspace()))
            url += "&workspace=" + config.getWorkspace();
        return url;
    }

    public final c_2 buildResource(SdkContext config) {
        c_2 resource = c_2.d(q9.i_2.a()
                .a("app.id", config.getAppId())
                .a("app.name", config.getAppName())
                .a("app.version", config.getAppVersion())
                .a("app.channel", config.getChannel())
                .a("app.type", config.getAppType())
                .a("app.package", config.getPackageName())
                .a("app.env", config.getEnv())
                .a("app.workspace", config.getWorkspace()).build());

        resource = resource.l(c_2.d(q9.i_2.a()
                .a("_v", "1.0.6")
                .a("alr.protocol.version", "0.1.0-2025011401").build()));

        // Load metrics are attached only when a latest sample exists with both parts. Otherwise
        // they are left out, not reported as zero.
        TimedPointPair timedPointPair = SystemMetrics.getLatest();
        if(timedPointPair != null && timedPointPair.getPoint() != null && timedPointPair.getSample() != null){
            resource = resource.l(c_2.d(q9.i_2.a()
                    .d("system.cpu.utilization",
                            timedPointPair.getPoint().systemUsage)
                    .d("process.cpu.utilization",
                            timedPointPair.getPoint().processUsage)
                    .d("system.memory.utilization",
                            timedPointPair.getSample().getSystemUsage())
                    .d("process.memory.utilization",
                            timedPointPair.getSample().processUsage).build()));
        }

        // deviceInfo
        DeviceInfo deviceInfo = DeviceInfo.from(config.getContext());
        DeviceDetails device = deviceInfo.getDevice();
        String deviceId;
        // A non-empty configured device id overrides the detected one. The chosen value is also
        // stored in SdkContext below.
        if (TextUtils.isEmpty(config.getDeviceId())) {
            deviceId = device.getDeviceId();
        } else {
            deviceId = config.getDeviceId();
        }
        resource = resource.l(c_2.d(q9.i_2.a()
                .a("device.id", deviceId)
                .a("device.brand", device.getBrand())
                .a("device.model", device.getModel())
                .a("device.name", device.getName())
                .a("device.arch", device.getArch())
                .a("device.sr", device.getScreenResolution())
                .a("device.type", "mobile").build()));
        SdkContext.getInstance().setDeviceId(deviceId);

        // osInfo
        OsInfo os = deviceInfo.getOs();
        resource = resource.l(c_2.d(q9.i_2.a()
                .a("os.build_id", os.getBuildId())
                .a("os.description", os.getDescription())
                .a("os.type", os.getType())
                .a("os.version", os.getVersion())
                .a("os.container", config.getAppName())
                .a("os.container_version", config.getAppVersion())
                .c("android.os.api_level", os.getApiLevel().intValue())
                .c("system.uptime", os.getUptime().intValue())
                .a("system.language", os.getLanguage())
                .a("os.user_agent", "")
                .c("signal.strength", os.getSignalStrength().intValue()).build()));

        // These three are added only when non-null. API level, uptime and signal strength above
        // are unboxed directly and must be non-null.
        if (os.getMemoryLimit() != null) {
            resource = resource.l(c_2.d(q9.i_2.a().c("system.memory.limit", os.getMemoryLimit()).build()));
        }
        if (os.getDiskLimit() != null) {
            resource = resource.l(c_2.d(q9.i_2.a().c("system.disk.limit", os.getDiskLimit()).build()));
        }
        if (os.getBattery() != null) {
            resource = resource.l(c_2.d(q9.i_2.a().d("system.battery", os.getBattery().floatValue()).build()));
        }

        // Side effect on every resource build: the current user id is saved to the preferences
        // file "<appId>_rum". apply() writes asynchronously.
        SharedPreferences sdkSharedPreferences = SdkContext.getInstance().getContext().getSharedPreferences(SdkContext.getInstance().getAppId() + "_" +"rum", Context.MODE_PRIVATE);
        if (sdkSharedPreferences != null) {
            SharedPreferences.Editor editor = sdkSharedPreferences.edit();
            editor.putString("user.id", SdkContext.getInstance().getUserId());
            editor.apply();
        }

        return resource;
    }


    public static void endSpan(i_2 span) {
        if (span == null) {
            return;
        }
        span.end();
    }

    public static void setStringAttribute(i_2 span, String key, String value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        // Longer strings are cut to AttributeTrimLength, so a 1,500,000-char value keeps its first
        // 1,024,000 chars.
        span.setAttribute(key, value.length() > AttributeTrimLength ? value.substring(0, AttributeTrimLength) : value);
    }

    public static void setBooleanAttribute(i_2 span, String key, Boolean value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        span.i(key, value);
    }

    public static void setLongAttribute(i_2 span, String key, Long value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        span.j(key, value);
    }

    public static void setIntAttribute(i_2 span, String key, Integer value) {
        if(!isValidAttribute(span,key,value)) {
            return;
        }
        span.j(key, value.intValue());
    }

    /**
     * The attribute setters silently do nothing when span, key or value is null.
     */
    public static boolean isValidAttribute(i_2 span, String key, Object value) {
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


    public static l_2 getTracer(String instrumentationScopeName ) {
        // This requires init. recordEvent passes its event key as the scope name.
        return sdk.e("com.tordenix.rum.android","0.0.0.99-SNAPSHOT").a(instrumentationScopeName);
    }

    public static u_2 getTracerProvider( ) {
        return sdk.c();
    }


    public static i_2 startSpan(String instrumentationScopeName) {
        return getTracer(instrumentationScopeName).a();
    }

    public static i_2 recordEvent(String key, Map<String ,Object> attributeMap) {
        return recordEvent(key,attributeMap,true);
    }

    public static i_2 recordEvent(String key, Map<String ,Object> attributeMap,boolean endNow) {
        return recordEvent(key, attributeMap, endNow, false);
    }

    /**
     * The caller's map is mutated, so it must be mutable. Defaults fill only absent keys with
     * non-null values, so caller values win. A null map skips all attributes, but a span is still
     * started.
     */
    public static i_2 recordEvent(String key, Map<String ,Object> attributeMap,boolean endNow,boolean flush) {
        l_2 tracer = getTracer(key);
        if (attributeMap != null) {
            putIfAbsent(attributeMap,"session.id", SessionManager.getSessionId());
            putIfAbsent(attributeMap,"view.id", ViewManager.getViewId());
            putIfAbsent(attributeMap,"view.name", ViewManager.getViewName());
            putIfAbsent(attributeMap,"user.id",SdkContext.getInstance().getUserId());
            putIfAbsent(attributeMap,"user.name",SdkContext.getInstance().getUserName());
            putIfAbsent(attributeMap,"user.tags",SdkContext.getInstance().getUserTags());
            putIfAbsent(attributeMap,"properties", v3.a_2.p(SdkContext.getInstance().getProperties()));
            NetworkData networkData = NetworkMonitor.getNetworkData();
            if(networkData != null) {
                putIfAbsent(attributeMap,"net.model", networkData.getConnectionType());
                putIfAbsent(attributeMap,"net.ip", networkData.getLocalAddress());
            }

            // Only Integer, Long, Double, Boolean and String are copied. Any other type, such as
            // Float or List, is dropped with a warning.
            q9.l_2 attributes = q9.i_2.a();
            for (Map.Entry<String, Object> entry : attributeMap.entrySet()) {
                if (entry.getValue() instanceof Integer) {
                    attributes.c(entry.getKey(), ((Integer) entry.getValue()).intValue());
                } else if (entry.getValue() instanceof Long) {
                    attributes.c(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Double) {
                    attributes.d(entry.getKey(), (Double) entry.getValue());
                } else if (entry.getValue() instanceof Boolean) {
                    attributes.b(entry.getKey(), (Boolean) entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    String value = (String)entry.getValue();
                    if(value != null && value.length() > AttributeTrimLength) {
                        value = value.substring(0, AttributeTrimLength);
                    }
                    attributes.a(entry.getKey(), value);
                }
                else {
                    Logger.warning(SERVICE_NAME,"attribute value not support, value: " + entry.getValue());
                }
            }
            tracer.e(attributes.build());
        }

        Logger.debug(SERVICE_NAME,"recordEvent attribute value: " + v3.a_2.p(attributeMap));

        i_2 span = tracer.a();
        setStringAttribute(span,"event_id", span.a().b());
        // With endNow false the caller owns the returned span and must end it, for example via
        // endSpan. flush is ignored in that case.
        if (endNow) {
            endSpan(span);
            if(flush) {
                OTelManager.getTracerProvider().forceFlush();
            }
        }
        return span;
    }

    /**
     * An existing key is kept even if its value is null. A null value is never inserted.
     */
    public static void putIfAbsent(Map<String ,Object> attributeMap, String key, Object value) {
        if(!attributeMap.containsKey(key) && value != null) {
            attributeMap.put(key, value);
        }
    }

    /**
     * Measured in characters: 1,024,000.
     */
    private static final int AttributeTrimLength = 1024000;

    public final u_2 createProvider(SdkContext config) {

        // setCallback(this) routes this exporter's callbacks to onLog below.
        OtlpHttpSpanExporter configProcessor = OtlpHttpSpanExporter.builder().setEndpoint(buildConfigUrl()).setCallback(this).addHeader("alr-key", "YOUR_ALR_KEY").build() ;

        HttpSpanExporter rumProcessor = HttpSpanExporter.create();
        rumProcessor.setServerUrl(buildWebUrl());
        rumProcessor.addHeader("alr-key", "YOUR_ALR_KEY");

        vb.g_2 configOtlpProcessor = vb.g_2.d(vb.i_2.c(configProcessor, StdoutSpanExporter.create())).a();
        // The processor and the disk exporter each build their own disk config, but both point at
        // the same cacheDir/<appId> directory.
        aa.c_2 diskProcessor = createProcessor(rumProcessor, config.getContext());
        j_2 diskExporter = createDiskExporter(rumProcessor, config.getContext());
        ReadExportScheduler.schedule(diskExporter);
        StdoutSpanExporter.create();

        InMemorySpanExporter.create(this);

        a0_2 saveToFileRumProcessor = z_2.e(ProcessorFactory.builder(vb.i_2.c(diskProcessor, StdoutSpanExporter.create()), spans -> {}).build(), ProcessorFactory.builder(vb.i_2.c(diskExporter), spans -> {}).build());

        SpanProcessorRouter router = new SpanProcessorRouter();
        router.register("config-processor", configOtlpProcessor);
        router.register("upload-processor", saveToFileRumProcessor);

        return u_2.d()
                .b(router)
                .d(xb.g_2.b())
                .a(buildResource(config))
                .c();
    }

    /**
     * Uses the detected device id, never config.getDeviceId(). The v query value is a fixed
     * constant.
     */
    public final String buildConfigUrl() {
        DeviceInfo deviceInfo = DeviceInfo.from(config.getContext());
        return String.format("https://%s%s?v=%s&a=%s&d=%s",
                config.getEndpoint(), "/RUM/config", "20250730",
                config.getAppId(), deviceInfo.getDevice().getDeviceId());
    }

    public final ba.b_2 createDiskConfig(Context context) {
        // Path is cacheDir/<appId>. A null appId makes the File constructor throw.
        String cacheDir = context.getApplicationContext().getCacheDir().getAbsolutePath();
        File diskLog = new File(cacheDir , config.getAppId());
        if(!diskLog.exists()) {
            diskLog.mkdirs();
        }

        ba.c_2 gzipDiskSerialize = da.a_2.b();

        // 8388608 is 8 × 2^20 and 209715200 is 200 × 2^20. 168 hours is 7 days.
        return ba.b_2.a().e(8388608).f(209715200)
                .d(TimeUnit.SECONDS.toMillis(5L))
                .g(TimeUnit.SECONDS.toMillis(6L))
                .c(TimeUnit.HOURS.toMillis(168L))
                .b(false).i(gzipDiskSerialize).h(diskLog).a();
    }

    public final aa.c_2 createProcessor(j_2 rumProcessor, Context context) {
        ba.b_2 diskConfig = createDiskConfig(context);

        try {
            return aa.c_2.a(rumProcessor, diskConfig);
        } catch (IOException e) {
            // The IOException becomes unchecked, so a disk setup failure aborts createProvider and
            // init.
            throw new RuntimeException(e);
        }
    }

    // Exporter that uploads the spans persisted on disk through the HTTP exporter.
    public final j_2 createDiskExporter(HttpSpanExporter rumProcessor, Context context) {
        ba.b_2 diskConfig = createDiskConfig(context);

        final aa.b_2 reader;
        try {
            reader = aa.b_2.a(rumProcessor, diskConfig);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new j_2() {
            @Override
            public ab.f_2 export(Collection<p_2> spans) {
                // The spans argument is unused. This keeps calling b until it returns false. An
                // IOException stops the loop and returns k().
                while (true) {
                    try {
                        // 604800 s is 7 days, the same span as the 168 h in createDiskConfig.
                        if (!reader.b(604800L, TimeUnit.SECONDS))
                            break;
                        else
                            Logger.verbose(SERVICE_NAME,"export from disk success ");
                    } catch (IOException e) {
                        Logger.error(SERVICE_NAME,"export from disk exception ",e);
                        return ab.f_2.k();
                    }
                }

                return ab.f_2.l();
            }

            // Unlike export, this makes one b call. Both a true and a false result return l().
            public ab.f_2 flush() {
                try {
                    if (reader.b(604800L, TimeUnit.SECONDS)) {
                        Logger.debug(SERVICE_NAME,"flush disk success ");
                        return ab.f_2.l();
                    }
                } catch (IOException e) {
                    Logger.error(SERVICE_NAME,"flush disk exception ",e);
                    return ab.f_2.k();
                }

                return ab.f_2.l();
            }

            @Override
            public ab.f_2 shutdown() {
                try {
                    reader.c();
                } catch (IOException e) {
                    Logger.error(SERVICE_NAME,"shutdown disk exception ",e);
                    return ab.f_2.k();
                }
                return ab.f_2.l();
            }

            @Override
            public void close() {
                vb.i_2.a(this);
            }
        };
    }

    /**
     * This replaces any earlier listener, and onLog forwards only to the latest one.
     */
    public void fetchConfig(OtlpHttpSpanExporter.ConfigCallback listener) {
        this.listener = listener;
        i_2 rootSpan = sdk.d("config-client").a("alr-config-span").d().b(q_2.CLIENT).a();
        // try-with-resources closes the scope before catch and finally run, so the span is ended
        // after its scope closes, even on an exception.
        try (o_2 scope = rootSpan.b()) {
            rootSpan.e("config.request.sent");
        }
        catch (Exception e) {
            rootSpan.h(e);
        }
        finally {
            rootSpan.end();
        }
    }


    @Override
    public void onLog(String source, String message) {
        // Messages are dropped when fetchConfig has not set a listener.
        if(listener != null) {
            listener.onLog(source, message);
        }

    }
}
