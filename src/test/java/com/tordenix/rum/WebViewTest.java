/*
 * Tests the WebView instrumentation in three parts. The instrumentation enables JavaScript,
 * registers a WebViewBridge under a fixed interface name and installs a WebViewClient. The
 * client's shouldInterceptRequest fetches main-frame http GETs itself and returns HTML with the
 * bundled bridge script inlined; other responses keep their body, and other requests get null so
 * the WebView loads them. Messages posted to the bridge turn page events into RUM events tied to
 * the page view and the native session. A getConfig message is answered by evaluating JavaScript
 * in the page, built from the fetched remote config. Every test calls started(), so the SDK and
 * collector are set up lazily once for the class whatever the order, and the collector is closed
 * after the class.
 */
package com.tordenix.rum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tordenix.rum.android.sdk.AlibabaCloudRum;
import com.tordenix.rum.android.sdk.context.SdkContext;
import com.tordenix.rum.android.sdk.injection.ScriptInjector;
import com.tordenix.rum.android.sdk.session.SessionManager;
import com.tordenix.rum.android.sdk.webview.WebViewBridge;
import com.tordenix.rum.android.sdk.webview.WebViewInstrumentation;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import json.JsonUtils;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import stub.collector.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    /**
     * Shared by every test in the class; set by the first call to started().
     */
    private static CollectorServer server;

    /** The collector, with the SDK started against it once for the class. */
    private static CollectorServer started() throws Exception {
        // Only the first caller starts the collector and the SDK, so every later test reports to
        // the same collector under "webApp".
        if (server == null) {
            Application app = RumTestSupport.appStart();
            server = RumTestSupport.startCollector();
            AlibabaCloudRum.start(app, server.endpoint(), "webApp");
        }
        return server;
    }

    @AfterClass
    public static void stopCollector() throws Exception {
        server.close();
    }

    private static WebView instrumentedWebView() {
        // appStart also runs the provider and grants permissions; its Application becomes the
        // WebView's context.
        WebView webView = new WebView(RumTestSupport.appStart());
        // Enables JavaScript, registers the bridge read by bridge(), and installs the client that
        // load() calls.
        WebViewInstrumentation.instrument(webView);
        return webView;
    }

    private static WebViewBridge bridge(WebView webView) {
        return (WebViewBridge) shadowOf(webView).getJavascriptInterface(WebViewInstrumentation.JS_INTERFACE_NAME);
    }

    /**
     * Calls the installed client as the WebView would for one load. Only the URL, main-frame flag
     * and method vary; there are no request headers.
     */
    private static WebResourceResponse load(WebView webView, String url, String method, boolean mainFrame) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    private static String body(WebResourceResponse response) throws Exception {
        // Decodes with the encoding the response is labelled with, so a wrong label would show up
        // as garbled text.
        return new String(response.getData().readAllBytes(), response.getEncoding());
    }

    @Test
    public void mainFrameHtmlPageComesBackWithTheScriptInjected() throws Exception {
        WebView webView = instrumentedWebView();
        String script;
        try (InputStream in = WebViewInstrumentation.class.getResourceAsStream("/com/tordenix/rum/android/sdk/injection/rum-bridge.js")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The shipped script reaches the interface the instrumentation registered and takes replies.
        assertTrue(script.contains("window." + WebViewInstrumentation.JS_INTERFACE_NAME + ".postMessage("));
        assertTrue(script.contains("handleMessageFromNative"));
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // Loads the collector's own page, which first makes sure the SDK is started.
        WebResourceResponse page = load(webView, started().url("/index.html"), "GET", true);

        assertEquals("text/html", page.getMimeType());
        assertEquals(200, page.getStatusCode());
        // The body is the collector's page with the whole script inlined just after its opening
        // head tag.
        assertEquals(CollectorServer.PAGE.replace("<head>", "<head><script>" + script + "</script>"), body(page));
    }

    /** The script goes right after the opening head tag, else the html tag, else the doctype, else first. */
    @Test
    public void scriptGoesAfterHeadElseHtmlElseDoctypeElseFirst() {
        // Tags match regardless of case and may carry attributes: the script goes after <Head
        // lang="en">.
        assertEquals("<HTML><Head lang=\"en\"><script>s</script><title>", ScriptInjector.buildScript("<HTML><Head lang=\"en\"><title>", "s"));
        // With no head tag, <header> is not taken for one, and the script follows the html tag.
        assertEquals("<html lang=\"en\"><script>s</script><body><header>", ScriptInjector.buildScript("<html lang=\"en\"><body><header>", "s"));
        // With neither head nor html, the script follows the doctype.
        assertEquals("<!DOCTYPE html><script>s</script><title>t</title>", ScriptInjector.buildScript("<!DOCTYPE html><title>t</title>", "s"));
        // With none of the three, the script is put first.
        assertEquals("<script>s</script><p>hi", ScriptInjector.buildScript("<p>hi", "s"));
    }

    /**
     * A non-HTML or failed response keeps its body; a POST, a subframe, a non-http scheme or a failed
     * fetch is left to the WebView (null); an injected page stays readable in the charset it is labelled with.
     */
    @Test
    public void onlyMainFrameHtmlGetsAreInjected() throws Exception {
        WebView webView = instrumentedWebView();
        String page = started().url("/index.html");
        try (MockWebServer other = new MockWebServer()) {
            // The five responses are served in order to the five GET loads below.
            other.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"));
            other.enqueue(new MockResponse().setResponseCode(404).setHeader("Content-Type", "text/html").setBody("<html><head></head></html>"));
            other.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=ISO-8859-1")
                    .setBody(new Buffer().writeString("<html><head></head><body>caf\u00e9</body></html>", StandardCharsets.ISO_8859_1)));
            other.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=bogus").setBody("<html><head></head><body>x</body></html>"));
            other.enqueue(new MockResponse().setHeader("Content-Type", "text/html; charset=ISO-2022-CN").setBody("<html><head></head><body>x</body></html>"));
            other.start();

            // A JSON response comes back unchanged, with its MIME type kept.
            WebResourceResponse json = load(webView, other.url("/data").toString(), "GET", true);
            assertEquals("application/json", json.getMimeType());
            assertEquals("{\"a\":1}", body(json));
            // A failed HTML response keeps its status and gets no script.
            WebResourceResponse missing = load(webView, other.url("/missing").toString(), "GET", true);
            assertEquals(404, missing.getStatusCode());
            assertEquals("<html><head></head></html>", body(missing));
            // The Latin-1 body is read and written in its own charset, so "é" survives and the
            // script still lands before </head>.
            String latin = body(load(webView, other.url("/latin").toString(), "GET", true));
            assertTrue(latin, latin.endsWith("</script></head><body>caf\u00e9</body></html>"));
            // A charset Java does not know: read and labelled as UTF-8.
            String bogus = body(load(webView, other.url("/bogus").toString(), "GET", true));
            assertTrue(bogus, bogus.endsWith("</script></head><body>x</body></html>"));
            // A charset Java reads but cannot write: the page comes back whole, without the script.
            assertEquals("<html><head></head><body>x</body></html>", body(load(webView, other.url("/readOnly").toString(), "GET", true)));
            // Each of the five loads fetched exactly once; the null cases below never reach this
            // server.
            assertEquals(5, other.getRequestCount());
        }
        // The collector page itself is refused as a POST, and again as a subframe.
        assertNull(load(webView, page, "POST", true));
        assertNull(load(webView, page, "GET", false));
        // A non-http scheme is left to the WebView.
        assertNull(load(webView, "file:///android_asset/index.html", "GET", true));
        // The connection fails here, so the load is handed back to the WebView.
        assertNull(load(webView, "http://127.0.0.1:1/closed", "GET", true));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pageEventsBecomeEventsOfThePageView() throws Exception {
        CollectorServer collector = started();
        WebViewBridge bridge = bridge(instrumentedWebView());
        // The page view that every converted event should carry.
        String view = "{\"id\":\"v-1\",\"name\":\"/shop\"}";
        // Six page events: action, view, resource, longTask and exception are converted, and the
        // unknown "nonsense" type is dropped.
        String events = "["
                + "{\"event_type\":\"action\",\"name\":\"buy\",\"type\":\"click\",\"method_info\":\"button#buy\"},"
                + "{\"event_type\":\"view\",\"name\":\"shop\",\"url\":\"https://shop.example/\",\"time_spent\":1200},"
                + "{\"event_type\":\"resource\",\"name\":\"api\",\"url\":\"https://shop.example/api\",\"method\":\"GET\","
                + "\"status_code\":200,\"timing_data\":{\"dns\":1},\"trace_id\":\"t-1\",\"trace_data\":\"{\\\"headers\\\":{\\\"traceparent\\\":\\\"00-t-1-s-01\\\"}}\"},"
                + "{\"event_type\":\"longTask\",\"name\":\"lt\",\"message\":\"slow\",\"stack\":\"at f\"},"
                + "{\"event_type\":\"exception\",\"name\":\"TypeError\",\"message\":\"x is undefined\",\"file\":\"app.js\",\"line\":3},"
                + "{\"event_type\":\"nonsense\",\"name\":\"unknown\"}]";
        // Dropped whole: an empty view, an empty events list.
        bridge.postMessage(message("{\"view\":{},\"events\":[{\"event_type\":\"action\",\"name\":\"noView\"}]}"));
        // An empty events list drops the message whole, like the empty view before it.
        bridge.postMessage(message("{\"view\":" + view + ",\"events\":[]}"));
        bridge.postMessage(message("{\"view\":" + view + ",\"events\":" + events + "}"));

        Map<String, Object> action = RumTestSupport.awaitEvent(collector, e -> "action".equals(e.get("event_type")) && "buy".equals(e.get("name")));
        assertEquals("click", action.get("type"));
        // method_info is reported as target_name.
        assertEquals("button#buy", action.get("target_name"));
        Map<String, Object> pageView = RumTestSupport.awaitEvent(collector, e -> "view".equals(e.get("event_type")) && "https://shop.example/".equals(e.get("url")));
        // Page views from the WebView are labelled view_type "h5", and time_spent stays a number.
        assertEquals("h5", pageView.get("view_type"));
        assertEquals(1200, pageView.get("time_spent"));
        Map<String, Object> resource = RumTestSupport.awaitEvent(collector, e -> "resource".equals(e.get("event_type")) && "api".equals(e.get("name")));
        // The timing_data object is reported as its JSON text.
        assertEquals("{\"dns\":1}", resource.get("timing_data"));
        assertEquals("t-1", resource.get("trace_id"));
        assertEquals(Map.of("traceparent", "00-t-1-s-01"), ((Map<String, Object>) resource.get("trace_data")).get("requestHeaders"));
        Map<String, Object> longTask = RumTestSupport.awaitEvent(collector, e -> "longTask".equals(e.get("event_type")) && "slow".equals(e.get("message")));
        Map<String, Object> exception = RumTestSupport.awaitEvent(collector, e -> "exception".equals(e.get("event_type")) && "TypeError".equals(e.get("name")));
        // The exception's message is reported as caused_by.
        assertEquals("x is undefined", exception.get("caused_by"));
        for (Map<String, Object> event : List.of(action, pageView, resource, longTask, exception)) {
            assertEquals(Map.of("id", "v-1", "name", "/shop"), event.get("view"));
            // Each event carries the page's view id and name and the current native session id.
            assertEquals(SessionManager.getSessionId(), ((Map<String, Object>) event.get("session")).get("id"));
        }
        // Checked against every event collected so far: the dropped type and the message without a
        // view never arrive.
        for (Map<String, Object> event : RumTestSupport.events(collector)) {
            assertFalse(event.toString(), "nonsense".equals(event.get("event_type")) || "noView".equals(event.get("name")));
        }
    }

    private static String message(String data) {
        // The events travel as a JSON string inside the envelope's data field, so they are encoded
        // twice.
        return JsonUtils.toJson(Map.of("type", "event", "data", data));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getConfigIsAnsweredIntoThePageWithTheRemoteConfig() throws Exception {
        started();
        // The reply is built from the remote config, so this waits until it has been fetched with
        // a tracing section.
        RumTestSupport.await(() -> SdkContext.getInstance().remoteConfig != null && SdkContext.getInstance().remoteConfig.getTracing() != null);
        WebView webView = instrumentedWebView();

        bridge(webView).postMessage("{\"type\":\"getConfig\",\"callback_id\":\"cb_1\"}");
        // The reply is evaluated on the main looper; idling it runs the call so the shadow records
        // the JavaScript.
        shadowOf(Looper.getMainLooper()).idle();

        String js = shadowOf(webView).getLastEvaluatedJavascript();
        String prefix = "javascript:window.__ALRBridge.handleMessageFromNative('";
        assertTrue(js, js.startsWith(prefix) && js.endsWith("')"));
        // Strips the call wrapper and the closing "')", undoes the literal's escapes and parses
        // the JSON inside.
        Map<String, Object> reply = JsonUtils.parseObject(jsString(js.substring(prefix.length(), js.length() - 2)), Map.class);
        assertEquals("getConfig", reply.get("type"));
        assertEquals("cb_1", reply.get("callback_id"));
        Map<String, Object> data = (Map<String, Object>) reply.get("data");
        // These values come from the collector's remote config, passed through to the page.
        assertEquals("auto", data.get("spaMode"));
        Map<String, Object> tracing = (Map<String, Object>) data.get("tracing");
        assertEquals(true, tracing.get("enable"));
        assertEquals(List.of(Map.of("match", "https://127.0.0.1", "propagatorTypes", List.of("tracecontext", "sw8"))), tracing.get("allowedUrls"));
    }

    /** Quotes and backslashes in the reply survive the single-quoted JavaScript string literal. */
    @Test
    public void buildMessageEscapesForASingleQuotedLiteral() throws Exception {
        started();
        // An id holding a single quote, a backslash and a double quote, which all need escaping.
        String id = "it's a \\ and a \"";
        String js = bridge(instrumentedWebView()).buildMessage("getConfig", id);
        // Skips past "('" and drops the closing "')", leaving only the literal's body.
        String literal = js.substring(js.indexOf('(') + 2, js.length() - 2);

        // The id comes back exactly as given, so the escaping survived both the JavaScript literal
        // and the JSON.
        assertEquals(id, JsonUtils.parseJsonObject(jsString(literal)).getString("callback_id"));
    }

    /** What a JavaScript engine reads from the body of a single-quoted literal; fails on a bare quote. */
    private static String jsString(String literal) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < literal.length(); i++) {
            char c = literal.charAt(i);
            // An unescaped single quote would end the literal early in a JavaScript engine.
            assertFalse("bare quote at " + i + " in " + literal, c == '\'');
            // A backslash takes the next character as it stands: \' gives ' and \\ gives \.
            out.append(c == '\\' ? literal.charAt(++i) : c);
        }
        return out.toString();
    }
}
