/*
 * Constant switches and names: a debug flag, a capture package name and a channel name.
 */
package com.tordenix.rum.android.sdk.webview;

public final class WebViewConfig {
    public static final boolean DEBUG = false;
    public static final String CAPTURE_PACKAGE = "com.tordenix.rum.capture.webview";
    public static final String DISTRIBUTE_CHANNEL = "distribute";
}
