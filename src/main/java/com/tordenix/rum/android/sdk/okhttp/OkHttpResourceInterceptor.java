/*
 * Records one OkHttp request as a resource event and, when the URL's propagation settings allow,
 * adds trace headers to it. For each call it looks up the id that ResourceEventListener.Factory
 * stored for the call and starts a span under that id. It then sends the possibly traced request
 * on, removes the id from the registry, and hands the request and the response or failure to
 * ResourceManager under the same id. The call's listener uses that id to attach network timings
 * and to stop the span, so the two classes are linked only through the factory's static map.
 */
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

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.opentelemetry.api.trace.Span;

public class OkHttpResourceInterceptor implements Interceptor {
  public final static String tag = "OkhttpResourceInterceptor";
  public final ResourceUrlHandler urlHandler;
  public final ResourceCallbacks callbacks;
  /**
   * 32 * 1024 * 1024 = 33,554,432 bytes, that is 32 MiB.
   */
  public static final int maxBodySize = 32 * 1_024 * 1_024;

  public OkHttpResourceInterceptor(
          ResourceCallbacks callbacks,ResourceUrlHandler resourceUrlHandler) {
    this.callbacks = callbacks;
        urlHandler = resourceUrlHandler;
  }

  @Override
  public Response intercept(Chain chain) throws IOException {
    Response response = null;
    IOException exception = null;
    final Request request = chain.request();
    final String urlString = request.url().toString();
    // Ignored URLs pass straight through: no span, no event and no removal from the factory's
    // registry.
    boolean skip = urlHandler.isIgnored(urlString);
    if (skip) {
      Logger.debug(tag, "%s, ignore by ResourceUrlHandler", urlString);
      return chain.proceed(request);
    }
    // Factory.create stores this when OkHttp creates the call, so it normally exists before any
    // interceptor runs.
    String resourceId = ResourceEventListener.Factory.getResourceId(chain.call());
    if (resourceId == null) {
      // This should not happen in normal flow, but handle it as a fallback
      Logger.warning(tag, "resourceId not found for call: %s. Generating new one.", urlString);
      // No listener holds a generated id, so no network timings or span stop arrive under it.
      resourceId = UUID.randomUUID().toString();
    }
    Logger.verbose(tag, "intercept id: %s", resourceId);
    Span span =
        ResourceManager.getInstance().startSpan(resourceId, request.url().toString());

    final PropagationConfig propagationConfig = urlHandler.getPropagationConfig(urlString);
    Request tracedRequest = request;
    // Without propagation the request goes out unchanged, but the span and event are still
    // recorded.
    if (propagationConfig.enabled) {
      // Create a decorator that uses the OkHttp3Request's builder
      TraceHeaderInjector.RequestAdapter headerDecorator =
          new TraceHeaderInjector.RequestAdapter() {
            // The generic methods are unchecked casts. T must be the builder type returned by
            // request.newBuilder().
            @Override
            public <T> T newBuilder() {
              return (T) request.newBuilder();
            }

            @Override
            public <T> T build(T t) {
              Request.Builder builder = (Request.Builder) t;
              return (T) builder.build();
            }

            @Override
            public <T> void set(T t, String key, String value) {
              Request.Builder builder = (Request.Builder) t;
              // addHeader appends, so a header name already on the request gains a second value
              // instead of being replaced.
              builder.addHeader(key, value);
            }
          };

      tracedRequest =
          TraceHeaderInjector.inject(
              request,
              Uri.parse(request.url().toString()),
              span,
              propagationConfig.propagators,
              headerDecorator);
    }

    try {
      // Only IOException is caught; any other exception leaves intercept after the finally block,
      // and no event is recorded.
      response = chain.proceed(tracedRequest);
    } catch (IOException e) {
      exception = e;
      if (skip) {
        throw new IOException(e);
      }
    } finally {
      // Always remove the resourceId from the registry to prevent leaks
      ResourceEventListener.Factory.removeResourceId(chain.call());
    }

    // Built from tracedRequest, so the event carries the injected trace headers.
    ResourceParams resourceParams = buildResourceParams(tracedRequest, response, exception);
    ResourceManager.getInstance().setTransformContent(resourceId, resourceParams);
    // The failure is rethrown wrapped in a new IOException, so callers get the original as its
    // cause rather than directly.
    if (exception != null) throw new IOException(exception);

    return response;
  }

  /**
   * On success, fields come from the response, and a missing, empty or non-numeric Content-Length
   * counts as 0.
   * On failure, the error stack and message are recorded only when callbacks is null; otherwise
   * onError is called instead.
   */
  public final ResourceParams buildResourceParams(
      final Request request, Response response, IOException exception) {
    String urlString = request.url().toString();
    ResourceParams resourceParams = new ResourceParams();
    resourceParams.url = urlString;
    resourceParams.requestHeader = request.headers().toString();
    resourceParams.resourceMethod = request.method();
    resourceParams.requestHeaderMap = request.headers().toMultimap();
    if (exception == null) {
      // response is non-null here, because exception stays null only when chain.proceed returned.
      resourceParams.responseHeader = response.headers().toString();
      resourceParams.responseHeaderMap = response.headers().toMultimap();
      resourceParams.responseContentType = response.header("Content-Type");
      resourceParams.responseConnection = response.header("Connection");
      resourceParams.responseContentEncoding = response.header("Content-Encoding");
      String contentLength = response.header("Content-Length");
      try {
        // A negative value such as "-5" parses as -5 and is kept, while a value beyond long range
        // throws and becomes 0.
        resourceParams.responseContentLength =
            Long.parseLong(TextUtils.isEmpty(contentLength) ? "0" : contentLength);
      } catch (NumberFormatException e) {
        resourceParams.responseContentLength = 0;
      }
      resourceParams.resourceStatus = response.code();
    } else if (callbacks != null) {
      // getAttributes returns the live map, so entries onError adds to it are copied into property
      // below.
      callbacks.onError(exception, ResourceCallbacks.getAttributes(callbacks));
    } else {
      resourceParams.requestErrorStack = ExceptionUtils.getStackTraceString(exception);
      resourceParams.requestErrorMsg = ExceptionUtils.getErrorMessage(exception);
    }

    // Runs on success and on failure alike; putAll copies the entries present at this moment.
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
   * Hook for callers that pass callbacks to the interceptor. Each instance owns one attributes map
   * that is handed to its callbacks and copied into each event; buildResourceParams calls onError
   * when a request fails.
   */
  public abstract static class ResourceCallbacks {
    // 线程安全的map
    public final ConcurrentHashMap<String, Object> attributes = new ConcurrentHashMap<>();

    /**
     * Returns the same map object, not a copy, as a raw type.
     */
    public static ConcurrentHashMap getAttributes(ResourceCallbacks callbacks) {
      return callbacks.attributes;
    }

    public abstract void onRequest(Request request, ConcurrentHashMap<String, Object> attributes);

    public abstract void onResponse(Response response, ConcurrentHashMap<String, Object> attributes);

    public abstract void onError(Exception e, ConcurrentHashMap<String, Object> attributes);
  }
}
