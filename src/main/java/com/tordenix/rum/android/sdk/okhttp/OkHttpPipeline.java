/*
 * Adds nothing of its own: a BaseWebViewHandler built from the SDK context and OTel manager, typed
 * for OkHttp capture.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.capture.BaseWebViewHandler;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.otel.OTelManager;

public class OkHttpPipeline extends BaseWebViewHandler {

  public OkHttpPipeline(SdkContext sdkContext, OTelManager oTelManager) {
    super(sdkContext, oTelManager);
  }
}
