/*
 * Extends BaseWebViewHandler without adding behaviour; it only passes the SDK context and
 * OTelManager to the base constructor.
 */
package com.tordenix.rum.android.sdk.webview;

import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.capture.BaseWebViewHandler;
import com.tordenix.rum.android.sdk.otel.OTelManager;

public class WebViewSessionTracker extends BaseWebViewHandler {
    public WebViewSessionTracker(SdkContext sdkCore, OTelManager oTelManager) {
        super(sdkCore, oTelManager);
    }
}
