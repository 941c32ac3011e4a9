package com.tordenix.rum.android.sdk.webview;

import android.annotation.SuppressLint;
import android.webkit.WebView;

import com.tordenix.rum.android.sdk.context.SdkContext;

/**
 * Hooks a WebView up to the SDK: its pages get the SDK script injected by RumWebViewClient and
 * talk to the SDK through a WebViewBridge registered under JS_INTERFACE_NAME.
 */
public class WebViewInstrumentation {
    /** The name of the native object the injected script posts to. */
    public static final String JS_INTERFACE_NAME = "__RumNativeBridge";

    /**
     * Enables JavaScript, sets the SDK WebView client and registers the bridge. Call it on the
     * main thread before the first page loads; it replaces any WebViewClient set earlier.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public static WebViewInstrumentation instrument(WebView webView) {
        WebViewInstrumentation instrumentation = new WebViewInstrumentation();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new RumWebViewClient(instrumentation));
        webView.addJavascriptInterface(new WebViewBridge(SdkContext.getInstance(), webView), JS_INTERFACE_NAME);
        return instrumentation;
    }
}
