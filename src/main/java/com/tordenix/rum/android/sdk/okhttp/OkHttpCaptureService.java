/*
 * Hooks OkHttp clients into network resource capture. install and uninstall set or clear a static
 * instance, and decorateBuilder works only while one is set, returning null otherwise.
 * installInterceptors puts a resource interceptor at the head of the builder's interceptor list
 * and wraps the built client's event listener factory. Each step is skipped when that part is
 * already present.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.capture.CaptureService;
import com.tordenix.rum.android.sdk.config.ConfigChangeEvent;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.propagation.PropagatorHelper;
import com.tordenix.rum.android.sdk.otel.OTelManager;
import com.tordenix.rum.core.capture.ICapturePipeline;

import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttpCaptureService extends CaptureService {
  public static final String tag = "CaptureOkHttp3Service";
  /**
   * Read by decorateBuilder. The latest install wins, and any uninstall clears it whichever
   * service installed it.
   */
  public static OkHttpCaptureService instance;
  public final OkHttpPipeline pipeline;

  public OkHttpCaptureService(
      SdkContext context, OTelManager oTelManager, ICapturePipeline<?> pipeline) {
    super(context, oTelManager, pipeline);
    // The cast needs an OkHttpPipeline, otherwise a ClassCastException is thrown; create always
    // passes one.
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
  public void uninstall(ConfigChangeEvent event) {
    instance = null;
  }

  @Override
  public void install(ConfigChangeEvent event) {
    instance = this;
  }

  public static OkHttpClient decorateBuilder(OkHttpClient.Builder okHttpClientBuilder) {
    OkHttpCaptureService service = instance;
    if (service == null) {
      return null;
    }
    return service.installInterceptors(okHttpClientBuilder);
  }

  public final OkHttpClient installInterceptors(OkHttpClient.Builder builder) {
    boolean okhttpResourceInterceptorExists = false;
    for (Interceptor interceptor : builder.interceptors()) {
      if (interceptor instanceof OkHttpResourceInterceptor) {
        okhttpResourceInterceptorExists = true;
        break;
      }
    }
    if (!okhttpResourceInterceptorExists) {
      // Index 0 makes it the outermost application interceptor, so trace headers are added before
      // any other application interceptor sees the request. The null callbacks make failures
      // record their stack and message in the event.
      builder.interceptors().add(0, new OkHttpResourceInterceptor(null,new PropagatorHelper(sdkContext)));
    } else {
      Logger.debug(tag, "Skip OkhttpResourceInterceptor setting");
    }

    OkHttpClient client = builder.build();

    // The client is built first to read its existing factory, which becomes the wrapper's
    // delegate. It is then rebuilt from the builder returned by client.newBuilder().
    EventListener.Factory originalFactory = client.eventListenerFactory();
    if (!(originalFactory instanceof ResourceEventListener.Factory)) {
      // The caller's builder keeps the added interceptor but never gets the wrapping factory; only
      // the returned client has both.
      builder = client.newBuilder();
      // true turns on port recording in each call's listener, and originalFactory still receives
      // every event through delegation.
      builder.eventListenerFactory(new ResourceEventListener.Factory(true,new PropagatorHelper(sdkContext), originalFactory));
      client = builder.build();
    } else {
      Logger.debug(tag, "Skip default ResourceEventListener.Factory setting");
    }

    return client;
  }
}
