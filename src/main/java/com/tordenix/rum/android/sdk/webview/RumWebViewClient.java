package com.tordenix.rum.android.sdk.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.injection.ScriptInjector;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * This client fetches main-frame GET pages itself so the SDK script can be put into the HTML
 * before the WebView renders it.
 */
public class RumWebViewClient extends WebViewClient {
    public static final String TAG = "AlrRumWebViewClient";
    public WebViewInstrumentation bridge;

    /**
     * Creates a WebView client bound to the given instrumentation.
     *
     * @param bridge The WebView instrumentation.
     */
    @SuppressLint("RequiresFeature")
    public RumWebViewClient(WebViewInstrumentation bridge) {
        this.bridge = bridge;
    }

    /**
     * Puts the given script into the response content.
     *
     * @param responseString The original HTML response content.
     * @param script The script to put in.
     * @return The result of the script injector.
     */
    @VisibleForTesting
    public String buildScript(String responseString, String script) {
        return ScriptInjector.buildScript(responseString, script);
    }

    /**
     * Injects the script into the given HTML response.
     *
     * @param responseString Response body.
     * @return The HTML with the script injected.
     */
    @VisibleForTesting
    public String getInjectionScript(Context context, String responseString) {
        return ScriptInjector.injectScript(context, responseString);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Logger.verbose(TAG, "<shouldInterceptRequest>. start");

        // Get URL from the request
        Uri url = request.getUrl();
        if (url == null) {
            Logger.error(TAG, "<shouldInterceptRequest>. url is null");
            return super.shouldInterceptRequest(view, request);
        }

        // Get scheme and validate it starts with "http"
        String scheme = url.getScheme();
        if (scheme == null) {
            Logger.error(TAG, "<shouldInterceptRequest>. scheme is null");
            return super.shouldInterceptRequest(view, request);
        }
        // startsWith("http") accepts both http and https.
        if (!scheme.toLowerCase().startsWith("http")) {
            Logger.debug(TAG, "<shouldInterceptRequest>. only support http(s) scheme, request: %s", url.toString());
            return super.shouldInterceptRequest(view, request);
        }

        // only support main frame HTML content injection
        if (!request.isForMainFrame()) {
            Logger.verbose(TAG, "<shouldInterceptRequest>. not main frame, request: %s", url.toString());
            return super.shouldInterceptRequest(view, request);
        }

        // Only handle HTTP GET requests
        if (!"GET".equalsIgnoreCase(request.getMethod())) {
            Logger.debug(TAG, "<shouldInterceptRequest>. request method is not 'GET'. method:%s, request: %s", request.getMethod(), url.toString());
            return super.shouldInterceptRequest(view, request);
        }

        // Fetch the response from the URL
        WebResourceResponse resource = WebRequestClient.executeRequest(request);
        if (resource == null) {
            Logger.debug(TAG, "<shouldInterceptRequest> response is null, request: %s", url.toString());
            return super.shouldInterceptRequest(view, request);
        }

        // Only inject scripts if:
        // - The response status code is 2xx (successful request)
        // - The MIME type is HTML (content type contains "html")
        boolean isSuccessStatus = resource.getStatusCode() >= 200 && resource.getStatusCode() < 300;
        // contentType may be: text/html;charset=UTF-8
        boolean isHtml = resource.getMimeType().toLowerCase().contains("html");

        // The body once read for injection; it stands in for the used-up stream if injection fails.
        byte[] body = null;
        if (isSuccessStatus && isHtml) {
            Logger.verbose(TAG, "<shouldInterceptRequest> injecting js for successful HTML response. request: %s", url.toString());
            // Read the original content of the HTML stream and inject the script into it
            try {
                body = AppUtils.streamToByteArray(resource.getData());
                String htmlBody = new String(body, resource.getEncoding());
                String injectScript = ScriptInjector.injectScript(view.getContext(), htmlBody);
                InputStream stream = new ByteArrayInputStream(injectScript.getBytes(resource.getEncoding()));
                Logger.debug(TAG, "<shouldInterceptRequest> injected js for request: %s", url.toString());
                // Mime type, encoding, status, reason and headers are copied, so only the body
                // differs from the fetched response.
                return new WebResourceResponse(resource.getMimeType(), resource.getEncoding(), resource.getStatusCode(), resource.getReasonPhrase(), resource.getResponseHeaders(), stream);
            } catch (Throwable e) {
                Logger.error(TAG, "<shouldInterceptRequest> failed to read or inject HTML content. request: %s, error: %s", url.toString(), e.getMessage());
            }
        }

        // Return original content if no injection was needed or injection failed
        Logger.debug(TAG, "<shouldInterceptRequest> skipping injection for non-HTML or failed response. success: %b, isHtml: %b, request: %s", isSuccessStatus, isHtml, url.toString());
        // Non-2xx and non-HTML responses are returned with the body stream exactly as fetched.
        return new WebResourceResponse(resource.getMimeType(), resource.getEncoding(), resource.getStatusCode(), resource.getReasonPhrase(), resource.getResponseHeaders(), body == null ? resource.getData() : new ByteArrayInputStream(body));
    }
}
