/*
 * Posts gzip-compressed JSON through one shared OkHttp client, either queued with a result
 * callback or blocking and retrying with backoff. Both paths serialize and gzip the object through
 * compressBody, set a user agent and an encoding header, then apply caller headers on top. The
 * blocking path leans on waitBeforeRetry and backoffDelay, sleeping after each failure for a delay
 * that doubles per attempt with random jitter until its growth stops near 64 seconds.
 */
package com.tordenix.rum.android.sdk.exporter;

import com.tordenix.rum.android.sdk.exporter2.OtlpHttpSpanExporter;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.util.MessageBuilder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import json.JsonObject;
import json.JsonUtils;

public class HttpUtils {

    /**
     * Shared by both request paths so connections and threads are pooled across calls; it is
     * public and mutable, hence the null checks before each use.
     */
    public static OkHttpClient client;

    public static final String HTTP_GET = "GET";
    public static final String HTTP_PUT = "PUT";
    public static final String HTTP_POST = "POST";
    public static final String HTTP_DELETE = "DELETE";
    public static final String HTTP_HEAD = "HEAD";

    static {
        client = createClient();
    }

    /**
     * Returns true once the call is queued; the outcome reaches callback.onResult later on an
     * OkHttp background thread, with the body on success or an error text otherwise.
     */
    public static boolean postAsync(String url, Map<String, String> headers, JsonObject body, OtlpHttpSpanExporter.ConfigCallback callback)  {
        Logger.debug("HttpUtils", MessageBuilder.begin("Request body : ")
                        .append(JsonUtils.toJson(body))
                        .toString());
        RequestBody requestBody = compressBody(body);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(requestBody)
                .header("User-Agent", "Android OkHttpClient")
                .header("Br-Content-Encoding", "gzip");

        // header() replaces any earlier value of that name, so a caller entry such as User-Agent
        // overrides the default; entries with a null key or value are skipped.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }
        }

        if (client == null) {
            client = createClient();
        }
        Request request = requestBuilder.build();
        Call call = client.newCall(request);

        // 异步执行
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // 网络错误
                Logger.error("HttpUtils","Network error occurred: %s", e.getMessage());
                if(callback != null) callback.onResult(null, e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // isSuccessful means a status from 200 to 299; a 404 or 503 takes the else branch.
                if (response.isSuccessful()) {
                    String responseBody = "";
                    if (response.body() != null) {
                        // string() reads the whole body into memory and closes it, releasing the
                        // connection.
                        responseBody = response.body().string();
                    }
                    Logger.debug("HttpUtils", "config body: %s", responseBody);
                    if(callback != null) callback.onResult(responseBody, null);
                } else {
                    // 处理失败的响应
                    Logger.warning("HttpUtils", "The request was not successful. Status code: %d", response.code());
                    response.close();
                    // The error text is just the status code, for example "503".
                    if(callback != null) callback.onResult(null, String.valueOf(response.code()));
                }
            }
        });
        return true;
    }




    public static OkHttpClient createClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Serializes the object to JSON text, gzips it in memory and wraps the bytes as a body; a null
     * object, or any exception while compressing, returns null after logging.
     */
    public static RequestBody compressBody(JsonObject body) {
        if (body != null) {
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Closing the gzip stream before toByteArray finishes compression and writes the
                // gzip trailer; reading earlier would give truncated data.
                try (GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream)) {
                    gzipOutputStream.write(JsonUtils.toJson(body).getBytes());
                }
                byte[] compressedBytes = byteArrayOutputStream.toByteArray();
                // writeTo emits the same byte array each time, so one body can be resent on every
                // retry attempt.
                return new RequestBody() {
                    @Override
                    public MediaType contentType() {
                        return MediaType.get("application/json; charset=utf-8");
                    }

                    @Override
                    public void writeTo(okio.BufferedSink bufferedSink) throws IOException {
                        bufferedSink.write(compressedBytes);
                    }
                };
            } catch (Exception e) {
                Logger.error("HttpUtils", MessageBuilder.begin("Error compressing request body: ").append(e.getMessage()).toString());
            }
        }
        return null;
    }


    /**
     * Sends an HTTP POST request with gzipped JSON data and custom headers to a specified URL,
     * retrying with backoff until the request succeeds.
     *
     * @param url     Request address.
     * @param headers Request headers.
     * @param body    Request body.
     */
    public static boolean postWithRetry(String url, Map<String, String> headers, JsonObject body) {
        // Blocks the calling thread and loops until a response reports success. It returns false
        // only when the thread is interrupted.
        RequestBody requestBody = compressBody(body);

        int retries = 0;
        Logger.debug("HttpUtils", MessageBuilder.begin("Request body : ")
                .append(JsonUtils.toJson(body))
                .toString());
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(requestBody)
                .header("User-Agent", "Android OkHttpClient")
                .header("Content-Encoding", "gzip");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    requestBuilder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        if (client == null) {
            client = createClient();
        }
        // Each pass builds a fresh Request from the same builder, reusing the single compressed
        // body.
        do {
            try (Response response = client.newCall(requestBuilder.build()).execute()) {
                if (response.isSuccessful()) {
                    return true;
                }
                // Any non-2xx status, including client errors such as 400, is retried like a
                // network failure.
                retries = waitBeforeRetry(retries, response.message());
            } catch (IOException e) {
                retries = waitBeforeRetry(retries, e.getMessage());
            }
        } while (!Thread.currentThread().isInterrupted());
        return false;
    }

    /**
     * After an interrupt the flag is restored, which ends the retry loop.
     */
    public static int waitBeforeRetry(int retries, String reason) {
        long backoffMillis = backoffDelay(retries);
        try {
            Thread.sleep(backoffMillis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        Logger.warning("HttpUtils", "doHttpPostWithRetry error occurred, retrying  after " + backoffMillis + "ms, " + reason);

        // Growth stops once a delay reaches 64 s: retries 5 waits 32000 ms plus under 6400 ms, so
        // it becomes 6; retries 6 waits at least 64000 ms and stays 6.
        if (backoffMillis < 64000) {
            retries++;
        }
        return retries;
    }

    /**
     * Returns 1000 ms times 2 to the power of retries plus a random jitter under 20 percent,
     * truncated to whole milliseconds; retries 0 gives 1000 to 1199 ms, retries 3 gives 8000 to
     * 9599 ms.
     */
    public static long backoffDelay(int retries) {
        final double base = 1.0;
        double factor = 2.0;
        double baseDelay = base * Math.pow(factor, retries);
        long delay = (long) (baseDelay * 1000);
        long jitter = (long) (Math.random() * (delay * 0.2));
        return delay + jitter;
    }

    /**
     * Delegates to compressBody, so the result is gzipped, or null for a null object or a
     * compression error.
     */
    public static RequestBody toRequestBody(JsonObject body) {
        return compressBody(body);
    }
}
