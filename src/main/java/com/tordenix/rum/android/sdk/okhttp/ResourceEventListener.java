/*
 * Collects network timings for one OkHttp call and reports them under the call's resource id.
 * Every overridden callback first runs the base no-op and then forwards to the delegate listener;
 * some then stamp Clock.now() into a field. callEnd or callFailed sends every field to
 * ResourceManager and stops the span kept there under that id. The nested Factory makes one
 * listener per call and registers a fresh id for the call in a static map, which
 * OkHttpResourceInterceptor reads and clears. For ignored URLs it hands back only the delegate
 * listener.
 */
package com.tordenix.rum.android.sdk.okhttp;

import com.tordenix.rum.android.sdk.log.Logger;
import com.tordenix.rum.android.sdk.propagation.ResourceUrlHandler;
import com.tordenix.rum.android.sdk.time.Clock;
import com.tordenix.rum.capture.resource.ResourceManager;
import com.tordenix.rum.core.model.network.NetStatusBean;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceEventListener extends EventListener {
  public static String tag = "ResourceEventListener";

  /**
   * Host of the call's original URL, set in callStart; redirects to other hosts do not change it.
   */
  public String requestHost = null;
  /**
   * -1 marks a phase that never fired, and every timestamp keeps it unless its event arrives. For
   * example, dns and connect stay -1 when OkHttp reuses a pooled connection, and the ssl fields
   * stay -1 for plain http.
   */
  public long fetchStartTime =-1;
  // 首次发起请求时间
  public long requestStartTime = -1L;
  // 接收到第一个字节
  public long responseStartTime = -1L;
  public long responseEndTime = -1L;
  public long dnsEndTime = -1L;
  public long dnsStartTime = -1L;
  public long sslEndTime = -1L;
  public long sslStartTime = -1L;
  public long tcpStartTime = -1l;
  public long tcpEndTime = -1l;
  /**
   * Stays null with port recording off, or when no new connection is made. HttpUrl.port() gives
   * the scheme default when the URL has none, for example 443 for https.
   */
  public Integer requestPort;
  public final boolean recordPort;
  /**
   * Factory passes the delegate factory's listener for this call here, else a NoOpEventListener.
   */
  public final EventListener delegate;
  /**
   * The listener keeps its own copy, so reporting still works after the interceptor removes the
   * registry entry.
   */
  public final String resourceId;

  /**
   * recordPort is unboxed into the field, so passing null throws NullPointerException.
   */
  public ResourceEventListener(String resourceId, Boolean recordPort, EventListener delegate) {
    Logger.verbose(tag, "Factory create:" + resourceId);
    this.recordPort = recordPort;
    this.resourceId = resourceId;
    this.delegate = delegate;
  }

  public static String getTag() {
    return tag;
  }

  @Override
  public void requestHeadersStart(Call call) {
    super.requestHeadersStart(call);
    delegate.requestHeadersStart(call);
    // With redirects or retries OkHttp fires this again, and the field keeps the last attempt's
    // time; the callStart time is held separately in fetchStartTime.
    requestStartTime = Clock.now();
  }



  @Override
  public void callStart(Call call) {
    super.callStart(call);
    delegate.callStart(call);
    requestHost = call.request().url().host();
    fetchStartTime = Clock.now();
  }

  /**
   * Takes a snapshot of the host, the port and every timestamp into a NetStatusBean and stores it
   * under resourceId, then stops the span started under that id. Phases that never fired are sent
   * as -1 or null.
   */
  public final void reportNetStatus() {
    NetStatusBean statusBean = new NetStatusBean();
    statusBean.requestHost = requestHost;
    statusBean.fetchStartTime = fetchStartTime;
    statusBean.responseStartTime = responseStartTime;
    statusBean.responseEndTime = responseEndTime;
    statusBean.dnsEndTime = dnsEndTime;
    statusBean.dnsStartTime = dnsStartTime;
    statusBean.sslEndTime = sslEndTime;
    statusBean.sslStartTime = sslStartTime;
    statusBean.tcpStartTime = tcpStartTime;
    statusBean.tcpEndTime = tcpEndTime;
    statusBean.requestStartTime = requestStartTime;
    statusBean.requestPort = requestPort;
    ResourceManager.SingletonHolder.INSTANCE.setNetState(resourceId, statusBean);
     ResourceManager.SingletonHolder.INSTANCE.stopSpan(resourceId);
  }

  @Override
  public void callEnd(Call call) {
    super.callEnd(call);
    delegate.callEnd(call);
     // callEnd and callFailed both report, so the span is stopped on success and on failure.
     reportNetStatus();
  }

  @Override
  public void callFailed(Call call, IOException ioe) {
    super.callFailed(call, ioe);
    delegate.callFailed(call, ioe);
     reportNetStatus();
  }

  @Override
  public void responseHeadersStart(Call call) {
    super.responseHeadersStart(call);
    delegate.responseHeadersStart(call);
    responseStartTime = Clock.now();
  }

  @Override
  public void responseBodyStart(Call call) {
    super.responseBodyStart(call);
    delegate.responseBodyStart(call);
  }

  @Override
  public void requestBodyStart(Call call) {
    super.requestBodyStart(call);
    delegate.requestBodyStart(call);
  }

  @Override
  public void canceled(Call call) {
    super.canceled(call);
    delegate.canceled(call);
  }

  @Override
  public void connectionAcquired(Call call, Connection connection) {
    super.connectionAcquired(call, connection);
    delegate.connectionAcquired(call, connection);
  }

  @Override
  public void connectionReleased(Call call, Connection connection) {
    super.connectionReleased(call, connection);
    delegate.connectionReleased(call, connection);
  }

  @Override
  public void connectEnd(
      Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
    super.connectEnd(call, inetSocketAddress, proxy, protocol);
    delegate.connectEnd(call, inetSocketAddress, proxy, protocol);
    // OkHttp fires the TLS events before connectEnd, so for https the span from tcpStartTime to
    // tcpEndTime includes the handshake.
    tcpEndTime = Clock.now();
  }

  @Override
  public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
    super.connectStart(call, inetSocketAddress, proxy);
    delegate.connectStart(call, inetSocketAddress, proxy);
    tcpStartTime = Clock.now();
    if (recordPort) requestPort = call.request().url().port();
  }

  @Override
  public void connectFailed(
      Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
    super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
    // A failed attempt leaves tcpEndTime unchanged, and a retry's connectStart overwrites
    // tcpStartTime.
    delegate.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
  }

  @Override
  public void requestFailed(Call call, IOException ioe) {
    super.requestFailed(call, ioe);
    delegate.requestFailed(call, ioe);
  }

  @Override
  public void requestHeadersEnd(Call call, Request request) {
    super.requestHeadersEnd(call, request);
    delegate.requestHeadersEnd(call, request);
  }

  @Override
  public void requestBodyEnd(Call call, long byteCount) {
    super.requestBodyEnd(call, byteCount);
    delegate.requestBodyEnd(call, byteCount);
  }

  @Override
  public void responseBodyEnd(Call call, long byteCount) {
    super.responseBodyEnd(call, byteCount);
    delegate.responseBodyEnd(call, byteCount);
    // Together with responseStartTime from responseHeadersStart, end minus start gives the time
    // spent receiving headers and body.
    responseEndTime = Clock.now();
  }

  @Override
  public void responseHeadersEnd(Call call, Response response) {
    super.responseHeadersEnd(call, response);

    delegate.responseHeadersEnd(call, response);
  }

  @Override
  public void responseFailed(Call call, IOException ioe) {
    super.responseFailed(call, ioe);
    delegate.responseFailed(call, ioe);
  }

  @Override
  public void secureConnectStart(Call call) {
    super.secureConnectStart(call);
    delegate.secureConnectStart(call);
    sslStartTime = Clock.now();
  }

  @Override
  public void secureConnectEnd(Call call, Handshake handshake) {
    super.secureConnectEnd(call, handshake);
    delegate.secureConnectEnd(call, handshake);
    sslEndTime = Clock.now();
  }

  @Override
  public void dnsStart(Call call, String domainName) {
    super.dnsStart(call, domainName);
    delegate.dnsStart(call, domainName);
    dnsStartTime = Clock.now();
  }

  @Override
  public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
    super.dnsEnd(call, domainName, inetAddressList);
    delegate.dnsEnd(call, domainName, inetAddressList);
    dnsEndTime = Clock.now();
  }

  @Override
  public void proxySelectStart(Call call, HttpUrl url) {
    super.proxySelectStart(call, url);
    delegate.proxySelectStart(call, url);
  }

  @Override
  public void proxySelectEnd(Call call, HttpUrl url, List<Proxy> proxies) {
    super.proxySelectEnd(call, url, proxies);
    delegate.proxySelectEnd(call, url, proxies);
  }

  /**
   * Builds one ResourceEventListener per OkHttp call and keeps the call-to-id map that ties each
   * call's listener to OkHttpResourceInterceptor. Entries leave the map only through
   * removeResourceId or the ignored-URL branch of create.
   */
  public static class Factory implements EventListener.Factory {

    /**
     * Static, so every Factory and interceptor in the process shares one registry keyed by Call
     * object.
     */
    public static final ConcurrentHashMap<Call, String> resourceIds = new ConcurrentHashMap<>();

    public final EventListener.Factory delegateFactory;
    /**
     * Passed to each listener as its recordPort flag.
     */
    public final boolean captureEnabled;
    public final ResourceUrlHandler urlHandler;
    /**
     * Each call's listener forwards here when there is no delegate factory.
     */
    public EventListener fallbackListener = new NoOpEventListener();

    public Factory(boolean captureEnabled, ResourceUrlHandler resourceUrlHandler, EventListener.Factory factory) {
      this.captureEnabled = captureEnabled;
      this.urlHandler = resourceUrlHandler;
      // OKHTTP的每个请求都会调用下面方法
      this.delegateFactory = factory;
    }

    @Override
    public EventListener create(Call call) {
      String url = call.request().url().toString();
      String resourceId = UUID.randomUUID().toString();
      // Registered for every call first; the ignored branch below takes it out again, so only
      // captured calls keep an entry.
      resourceIds.put(call, resourceId);
      Logger.debug(getTag(), "Factory.create called for URL: " + url + ", generated resourceId: " + resourceId);

      // The delegate factory is asked for its listener even for ignored URLs, so the wrapper never
      // hides events from it.
      EventListener delegateListener = delegateFactory != null ? delegateFactory.create(call) : fallbackListener;

      // Check if URL should be handled by this plugin. If not, do not create
      // a ResourceEventListener and do not register the resourceId.
      if (urlHandler != null && urlHandler.isIgnored(url)) {
        resourceIds.remove(call); // Clean up the generated ID
        // The call still reaches the original factory's listener but gets no timings and no span
        // stop.
        return delegateListener;
      }

      Logger.debug(getTag(), "Creating new ResourceEventListener for " + url);
      return new ResourceEventListener(
              resourceId, captureEnabled, delegateListener);
    }

    // Helper to get resourceId from an interceptor
    public static String getResourceId(Call call) {
      // Null when the call was never registered, was ignored, or has already been removed.
      return resourceIds.get(call);
    }

    // Helper to remove resourceId from the registry
    public static void removeResourceId(Call call) {
      resourceIds.remove(call);
    }

    /**
     * Overrides nothing, so each callback is the base no-op and one instance can serve every call
     * without per-call state.
     */
    public static class NoOpEventListener extends EventListener {}
  }
}
