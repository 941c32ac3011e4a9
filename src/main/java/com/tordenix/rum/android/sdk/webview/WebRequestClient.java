package com.tordenix.rum.android.sdk.webview;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.tordenix.rum.android.sdk.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fetches a WebView request itself, so the response can be changed before the WebView gets it.
 */
public final class WebRequestClient {
    public static final String TAG = "WebRequestClient";

    private WebRequestClient() {
    }

    /**
     * Fetches the request's URL with its method and headers, following redirects. Returns null
     * when the fetch fails or its result cannot be handed to the WebView (e.g. a redirect to
     * another scheme, which WebResourceResponse rejects as a 3xx status, or an illegal charset name).
     */
    public static WebResourceResponse executeRequest(WebResourceRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(request.getMethod());
            if (request.getRequestHeaders() != null) {
                for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int statusCode = connection.getResponseCode();
            String reasonPhrase = connection.getResponseMessage();
            if (reasonPhrase == null || reasonPhrase.trim().isEmpty()) {
                reasonPhrase = statusCode < 400 ? "OK" : "Error";
            }

            // Content-Type, e.g. "text/html; charset=UTF-8": the mime type without parameters and
            // the charset, UTF-8 when none is given or Java lacks it (an illegal name ends in the catch).
            String mimeType = "application/octet-stream";
            String encoding = "UTF-8";
            String contentType = connection.getContentType();
            if (contentType != null) {
                String[] parts = contentType.split(";");
                if (!parts[0].trim().isEmpty()) {
                    mimeType = parts[0].trim();
                }
                for (int i = 1; i < parts.length; i++) {
                    String param = parts[i].trim();
                    String charset = param.substring(param.indexOf('=') + 1).replace("\"", "").trim();
                    if (param.toLowerCase().startsWith("charset=") && Charset.isSupported(charset)) {
                        encoding = charset;
                    }
                }
            }

            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && header.getValue() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }

            InputStream body = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (body == null) {
                body = new ByteArrayInputStream(new byte[0]);
            }
            return new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, body);
        } catch (IOException | IllegalArgumentException e) {
            Logger.warning(TAG, "executeRequest failed, url: %s, error: %s", request.getUrl(), e.getMessage());
            return null;
        }
    }
}
