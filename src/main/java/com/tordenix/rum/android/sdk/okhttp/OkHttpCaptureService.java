package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.propagation.PropagatorHelper;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

import dd.s_2;
import dd.w_2;
import dd.y_2;

/**
 * The static instance is set only between onEnable and onDisable, and decorateBuilder depends on
 * it.
 */
public class OkHttpCaptureService extends CaptureService {
  public static final String tag = "CaptureOkHttp3Service";
  public static OkHttpCaptureService instance;
  public final OkHttpPipeline pipeline;

  public OkHttpCaptureService(
      SdkContext context, OTelManager oTelManager, ICapturePipeline<?> pipeline) {
    super(context, oTelManager, pipeline);
    // Any pipeline other than an OkHttpPipeline throws ClassCastException here.
    this.pipeline = (OkHttpPipeline) pipeline;
  }

  public static OkHttpCaptureService create(SdkContext context, OTelManager oTelManager) {
    return new OkHttpCaptureService(context, oTelManager, new OkHttpPipeline(context, oTelManager));
  }

  @Override
  public String getServiceName() {
    return "okhttp3";
  }

  @Override
  public String getCategory() {
    return "network";
  }

  @Override
  public void onDisable(ConfigChangeEvent event) {
    instance = null;
  }

  @Override
  public void onEnable(ConfigChangeEvent event) {
    instance = this;
  }

  /**
   * Returns null while the service is disabled, so callers must handle null. The field is read
   * once into a local, so a concurrent onDisable cannot clear it between the check and the call.
   */
  public static y_2 decorateBuilder(y_2.a_2 okHttpClientBuilder) {
    OkHttpCaptureService service = instance;
    if (service == null) {
      return null;
    }
    return service.installInterceptors(okHttpClientBuilder);
  }

  /**
   * Repeat calls do not stack. The interceptor is inserted at index 0 only if none is present, and
   * the factory is wrapped only if it is not already a ResourceEventListener.Factory.
   */
  public final y_2 installInterceptors(y_2.a_2 builder) {
    boolean okhttpResourceInterceptorExists = false;
    for (w_2 interceptor : builder.H()) {
      if (interceptor instanceof OkHttpResourceInterceptor) {
        okhttpResourceInterceptorExists = true;
        break;
      }
    }
    if (!okhttpResourceInterceptorExists) {
      builder.H().add(0, new OkHttpResourceInterceptor(null,new PropagatorHelper(sdkContext)));
    } else {
      Logger.debug(tag, "Skip OkhttpResourceInterceptor setting");
    }

    y_2 client = builder.a();

    // The client is built first to read its existing factory, which becomes the wrapper's
    // delegate. It is then rebuilt from the builder returned by client.x().
    s_2.c_2 originalFactory = client.p();
    if (!(originalFactory instanceof ResourceEventListener.Factory)) {
      builder = client.x();
      builder.c(new ResourceEventListener.Factory(true,new PropagatorHelper(sdkContext), originalFactory));
      client = builder.a();
    } else {
      Logger.debug(tag, "Skip default ResourceEventListener.Factory setting");
    }

    return client;
  }
}
