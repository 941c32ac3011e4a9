/*
 * Posts a JSON payload of app and device details to a fixed endpoint through HttpUtils.postAsync
 * and reports the outcome as a span-export result code. The builder supplies the endpoint, header
 * map and ConfigCallback, which the constructor stores. Export builds the payload with fillPayload
 * and posts it with those headers, passing the callback along. onResponse and onError turn an HTTP
 * outcome into callback calls or a failed result code, and shutdown only flips an atomic flag. The
 * static loadHttpSenderProvider picks one HttpSenderProvider found through ServiceLoader.
 */
package com.tordenix.rum.android.sdk.exporter2;

import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.device.DeviceInfo;
import com.tordenix.rum.android.sdk.exporter.HttpUtils;
import com.tordenix.rum.android.sdk.log.Logger;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.api.internal.ConfigUtil;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.exporter.internal.http.HttpSenderProvider;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import io.opentelemetry.api.metrics.MeterProvider;
import io.opentelemetry.exporter.internal.FailedExportException;
import io.opentelemetry.exporter.internal.http.HttpExporter;
import io.opentelemetry.exporter.internal.http.HttpSender;
import io.opentelemetry.sdk.common.Clock;
import io.opentelemetry.sdk.common.export.RetryPolicy;
import json.JsonObject;

public class OtlpHttpSpanExporter implements SpanExporter {

    public static final String LOG_TAG = "CustomOtlpHttpSpanExporter";
    public static final long DEFAULT_TIMEOUT_SECONDS = 10;
    public static final long DEFAULT_CONNECT_TIMEOUT_SECONDS = 10;
    public String endpoint;
    public HttpExporter<?> httpClient;
    public long timeoutNanos;
    public long exportTimeoutNanos;
    public ExecutorService executor;
    public boolean compressed;
    public Clock clock;
    public Supplier<Map<String, String>> headersSupplier;
    public ConfigCallback configCallback;
    public RetryPolicy retryPolicy;
    public MeterProvider meterProvider;
    public Map<String, String> headers;
    /**
     * Set once by the first shutdown(); compareAndSet there makes every later call see it already
     * true.
     */
    public final AtomicBoolean isShutdown;

    public OtlpHttpSpanExporter(String endpoint, Map<String, String> headers, ConfigCallback callback) {
        this.timeoutNanos = TimeUnit.SECONDS.toNanos(DEFAULT_TIMEOUT_SECONDS);
        this.exportTimeoutNanos = TimeUnit.SECONDS.toNanos(DEFAULT_TIMEOUT_SECONDS);
        this.compressed = false;
        this.headersSupplier = Collections::emptyMap;
        this.retryPolicy = RetryPolicy.getDefault();
        this.meterProvider = MeterProvider.noop();
        this.headers = new HashMap<>();
        this.isShutdown = new AtomicBoolean();
        this.endpoint = endpoint;
        // Replaces the empty map made above with the caller's map itself, not a copy, so entries
        // the builder adds after build() are also sent.
        this.headers = headers;
        this.configCallback = callback;
        this.setupHeaders();
    }

    public static OtlpHttpSpanExporterBuilder builder() {
        return new OtlpHttpSpanExporterBuilder();
    }

    /**
     * Merges the supplier's headers with the stored map into key-to-list form: supplier entries go
     * in first as one-element lists, then each stored entry is appended, so a key in both keeps
     * both values, e.g. supplier {a=1} and map {a=2} give {a=[1, 2]}. Below Android N (API 24) the
     * result stays empty, since Map.forEach and merge need that level.
     */
    private Map buildHeaders() {
        Map headers = new HashMap();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Map headersOfSupplier = (Map) this.headersSupplier.get();
            if (headersOfSupplier != null) {
                headersOfSupplier.forEach((k, v) -> {
                    headers.put(k, Collections.singletonList(v));
                });
            }

            this.headers.forEach((k, v) -> {
                headers.merge(k, Collections.singletonList(v), (BiFunction<List, List, List>) (a, b) -> {
                    List newList = new ArrayList(a);
                    newList.addAll(b);
                    return newList;
                });
            });
        }
        return headers;
    }

    public static HttpSenderProvider loadHttpSenderProvider() {
        Map<String, HttpSenderProvider> senderProviders = new HashMap();

        // Providers are keyed by class name, so two entries of the same class collapse into one.
        for (HttpSenderProvider provider : ServiceLoader.load(HttpSenderProvider.class, HttpSender.class.getClassLoader())) {
            senderProviders.put(provider.getClass().getName(), provider);
        }

        String httpSenderProperty;
        if (senderProviders.isEmpty()) {
            httpSenderProperty = "No HttpSenderProvider found on classpath. Please add dependency on opentelemetry-exporter-sender-okhttp or opentelemetry-exporter-sender-jdk";
            throw new IllegalStateException(httpSenderProperty);
        } else if (senderProviders.size() == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return senderProviders.values().stream().findFirst().get();
        } else {
            httpSenderProperty = ConfigUtil.getString("io.opentelemetry.exporter.internal.http.HttpSenderProvider", "");
            if (httpSenderProperty.isEmpty()) {
                Logger.warning(LOG_TAG, "Multiple HttpSenderProvider found. Please include only one, or specify preference setting io.opentelemetry.exporter.internal.http.HttpSenderProvider to the FQCN of the preferred provider.");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // HashMap iteration order is not defined, so which provider is returned here
                    // is arbitrary.
                    return senderProviders.values().stream().findFirst().get();
                }
            }

            if (!senderProviders.containsKey(httpSenderProperty)) {
                throw new IllegalStateException("No HttpSenderProvider matched configured io.opentelemetry.exporter.internal.http.HttpSenderProvider: " + httpSenderProperty);
            } else {
                return senderProviders.get(httpSenderProperty);
            }
        }
    }

    public final void setupHeaders() {
        final OtlpHttpSpanExporter exporter = this;
        Supplier<Map<String, String>> supplier = () -> {
            return exporter.buildHeaders();
        };
    }

    /**
     * The span collection is not read; each call posts the app and device payload instead. The
     * boolean from HttpUtils.postAsync becomes an already-completed success or failure code, so
     * callers get no pending result.
     */
    @Override
    public CompletableResultCode export(Collection<SpanData> spans) {
        boolean success;
        JsonObject jsonObject = new JsonObject();
        this.fillPayload(jsonObject);
        success = HttpUtils.postAsync(endpoint, headers, jsonObject, configCallback);
        if (success) {
            return CompletableResultCode.ofSuccess();
        } else {
            return CompletableResultCode.ofFailure();
        }
    }

    public CompletableResultCode flush() {
        return CompletableResultCode.ofSuccess();
    }

    @Override
    public CompletableResultCode shutdown() {
        // compareAndSet lets exactly one caller flip the flag; later calls only log, and both
        // paths report success.
        if (!this.isShutdown.compareAndSet(false, true)) {
            Logger.debug(LOG_TAG, "Calling shutdown() multiple times.");
            return CompletableResultCode.ofSuccess();
        } else {
            return CompletableResultCode.ofSuccess();
        }
    }

    /**
     * Writes two nested objects, "ai" with app id, version and name and "di" with device id, OS
     * version, memory, storage, language and screen resolution, plus a top-level "v" string.
     * DeviceInfo.from is called again on each call.
     */
    public final void fillPayload(JsonObject payload) {
        SdkContext context = SdkContext.getInstance();

        JsonObject ai = new JsonObject();
        ai.put("ae", 0);
        ai.put("ai", context.getAppId());
        ai.put("av", context.getAppVersion());
        ai.put("an", context.getAppName());
        payload.put("ai", ai);

        DeviceInfo deviceInfo = DeviceInfo.from(context.getContext());

        JsonObject di = new JsonObject();
        di.put("di", deviceInfo.getDevice().getDeviceId());
        di.put("a", "user");
        di.put("omv", deviceInfo.getDevice().getOsVersion());
        di.put("ot", 1);
        // Memory and storage in MB, null when the system does not tell them.
        Long ram = deviceInfo.getOs().getMemoryLimit();
        Long rom = deviceInfo.getOs().getDiskLimit();
        // Dividing bytes by 1048576.0 (1024 x 1024) gives fractional MB, e.g. 3221225472 bytes
        // becomes 3072.0.
        di.put("ram", ram == null ? null : ram / 1048576.0);
        di.put("rom", rom == null ? null : rom / 1048576.0);
        di.put("l", deviceInfo.getOs().getLanguage());
        di.put("ds", deviceInfo.getDevice().getScreenResolution());
        payload.put("di", di);

        payload.put("v", "0.0.0.99-SNAPSHOT");
    }

    /**
     * Only 2xx codes count as success: the body is turned into a String with the platform default
     * charset and handed to the callback with a null error. A failed body read or any other status
     * gives the callback a null body and an error text instead, and each path checks for a null
     * callback first.
     */
    public void onResponse(CompletableResultCode exportResult, int contentLength, HttpSender.Response httpResponse) {
        int statusCode = httpResponse.statusCode();
        if (statusCode >= 200 && statusCode < 300) {
            try {
                String body = new String(httpResponse.responseBody());
                Logger.debug(LOG_TAG, "config body: %s", body);
                if (this.configCallback != null) {
                    this.configCallback.onResult(body, null);
                }
            } catch (IOException e) {
                Logger.error(LOG_TAG, "config body failed, %s", e.getMessage());
                if (this.configCallback != null) {
                    this.configCallback.onResult(null, e.getLocalizedMessage());
                }
            }
        } else {
            Logger.warning(LOG_TAG, "The request was not successful. Status code: %d", statusCode);
            if (this.configCallback != null) {
                this.configCallback.onResult(null, httpResponse.statusMessage());
            }
        }
    }

    /**
     * Unlike onResponse, this does not call the ConfigCallback; it only logs and marks
     * exportResult as failed with the wrapped cause.
     */
    public void onError(CompletableResultCode exportResult, int contentLength, Throwable error) {
        Logger.warning(LOG_TAG, "The request could not be executed. Full error message: %s", error.getMessage());
        exportResult.failExceptionally(FailedExportException.httpFailedExceptionally(error));
    }

    @Override
    public void close() {
        // The interface default calls shutdown and waits on its result; since shutdown here
        // returns a completed code, close returns at once.
        SpanExporter.super.close();
    }

    /**
     * Receives what onResponse found: either a body with a null error, or a null body with an
     * error text.
     */
    public interface ConfigCallback {
        void onResult(String body, String errorMessage);
    }

}
