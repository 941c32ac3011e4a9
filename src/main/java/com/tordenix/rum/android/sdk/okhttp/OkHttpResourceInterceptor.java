package com.tordenix.rum.android.sdk.okhttp;

import android.net.Uri;
import android.text.TextUtils;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.propagation.PropagationConfig;
import com.tordenix.rum.android.sdk.propagation.ResourceUrlHandler;
import com.tordenix.rum.android.sdk.tracing.TraceHeaderInjector;
import com.tordenix.rum.android.sdk.util.ExceptionUtils;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.ResourceParams;

import dd.a0_2;
import dd.c0_2;
import dd.w_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import u9.i_2;

/**
 * Starts a span keyed by the call's resourceId and optionally adds trace headers. It then stores
 * request and response details for that id.
 */
public class OkHttpResourceInterceptor implements w_2 {
  public final static String tag = "OkhttpResourceInterceptor";
  public final ResourceUrlHandler urlHandler;
  public final ResourceCallbacks callbacks;
  /**
   * 32 * 1024 * 1024 = 33,554,432 bytes.
   */
  public static final int maxBodySize = 32 * 1_024 * 1_024;

  public OkHttpResourceInterceptor(
          ResourceCallbacks callbacks,ResourceUrlHandler resourceUrlHandler) {
    this.callbacks = callbacks;
        urlHandler = resourceUrlHandler;
  }

  @Override
  public c0_2 intercept(a_2 chain) throws IOException {
    c0_2 response = null;
    IOException exception = null;
    final a0_2 request = chain.request();
    final String urlString = request.i().toString();
    // Ignored URLs are sent unchanged, with no span and no header injection.
    boolean skip = urlHandler.isIgnored(urlString);
    if (skip) {
      Logger.debug(tag, "%s, ignore by ResourceUrlHandler", urlString);
      return chain.a(request);
    }
    // The id is the one Factory.create registered for this call, so this span and the listener's
    // net status share one key.
    String resourceId = ResourceEventListener.Factory.getResourceId(chain.call());
    if (resourceId == null) {
      // This should not happen in normal flow, but handle it as a fallback
      Logger.warning(tag, "resourceId not found for call: %s. Generating new one.", urlString);
      resourceId = UUID.randomUUID().toString();
    }
    Logger.verbose(tag, "intercept id: %s", resourceId);
    i_2 resourceBean =
        ResourceManager.getInstance().startSpan(resourceId, request.i().toString());

    final PropagationConfig handle = urlHandler.getPropagationConfig(urlString);
    a0_2 tracedRequest = request;
    // Trace headers are added only when the URL's propagation config is enabled. Otherwise the
    // original request is sent.
    if (handle.enabled) {
      // Create a decorator that uses the OkHttp3Request's builder
      TraceHeaderInjector.RequestAdapter headerDecorator =
          new TraceHeaderInjector.RequestAdapter() {
            // The generic methods are unchecked casts. T must be the builder type returned by
            // request.h().
            @Override
            public <T> T newBuilder() {
              return (T) request.h();
            }

            @Override
            public <T> T build(T t) {
              a0_2.a_2 builder = (a0_2.a_2) t;
              return (T) builder.b();
            }

            @Override
            public <T> void set(T t, String key, String value) {
              a0_2.a_2 builder = (a0_2.a_2) t;
              builder.a(key, value);
            }
          };

      tracedRequest =
          TraceHeaderInjector.inject(
              request,
              Uri.parse(request.i().toString()),
              resourceBean,
              handle.propagators,
              headerDecorator);
    }

    // The IOException is held so its details are recorded first. At the end it is rethrown wrapped
    // in a new IOException.
    try {
      response = chain.a(tracedRequest);
    } catch (IOException e) {
      exception = e;
      if (skip) {
        throw new IOException(e);
      }
    } finally {
      // Always remove the resourceId from the registry to prevent leaks
      ResourceEventListener.Factory.removeResourceId(chain.call());
    }

    // Built from the original request rather than tracedRequest, so injected trace headers do not
    // appear in requestHeader.
    ResourceParams resourceParams = buildResourceParams(request, response, exception);
    ResourceManager.getInstance().setTransformContent(resourceId, resourceParams);
    if (exception != null) throw new IOException(exception);

    return response;
  }

  /**
   * On success, fields come from the response, and a missing or empty Content-Length counts as 0.
   * On failure, the error stack and message are recorded only when callbacks is null; otherwise
   * onError is called instead.
   */
  public final ResourceParams buildResourceParams(
      final a0_2 request, c0_2 response, IOException exception) {
    String urlString = request.i().toString();
    ResourceParams resourceParams = new ResourceParams();
    resourceParams.url = urlString;
    resourceParams.requestHeader = request.e().toString();
    resourceParams.resourceMethod = request.g();
    resourceParams.requestHeaderMap = request.e().e();
    if (exception == null) {
      resourceParams.responseHeader = response.v().toString();
      resourceParams.responseHeaderMap = response.v().e();
      resourceParams.responseContentType = response.q("Content-Type");
      resourceParams.responseConnection = response.q("Connection");
      resourceParams.responseContentEncoding = response.q("Content-Encoding");
      String contentLength = response.q("Content-Length");
      resourceParams.responseContentLength =
          Long.parseLong(TextUtils.isEmpty(contentLength) ? "0" : contentLength);
      resourceParams.resourceStatus = response.e();
    } else if (callbacks != null) {
      callbacks.onError(exception, ResourceCallbacks.getAttributes(callbacks));
    } else {
      resourceParams.requestErrorStack = ExceptionUtils.getStackTraceString(exception);
      resourceParams.requestErrorMsg = ExceptionUtils.getErrorMessage(exception);
    }

    // With callbacks set, their attributes are copied into property, creating the map if it is
    // absent.
    if (callbacks != null) {
      if (resourceParams.property == null) {
        resourceParams.property = new HashMap<>();
      }
      if (ResourceCallbacks.getAttributes(callbacks) != null) {
        resourceParams.property.putAll(ResourceCallbacks.getAttributes(callbacks));
      }
    }
    return resourceParams;
  }

  /**
   * Hooks sharing a thread-safe attribute map. This interceptor uses only onError and the
   * attributes.
   */
  public abstract static class ResourceCallbacks {
    // 线程安全的map
    public final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

    public static ConcurrentHashMap getAttributes(ResourceCallbacks callbacks) {
      return callbacks.attributes;
    }

    public abstract void onRequest(a0_2 request, ConcurrentHashMap<String, Object> attributes);

    public abstract void onResponse(c0_2 response, ConcurrentHashMap<String, Object> attributes);

    public abstract void onError(Exception e, ConcurrentHashMap<String, Object> attributes);
  }
}
