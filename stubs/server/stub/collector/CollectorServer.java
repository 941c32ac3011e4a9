/*
 * Stand-in for the RUM collector and config server (not part of the library's jar): one HTTPS
 * server on loopback, built on OkHttp's MockWebServer, with a certificate made at run time that
 * this JVM is told to trust. It answers the config POST (/RUM/config?..) with the config file it
 * is given, keeps each gzip JSON event POST (/rum/web/v2?..) and answers any other GET with a
 * small HTML page.
 */
package stub.collector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class CollectorServer implements AutoCloseable {
    public static final String PAGE = "<html><head><title>page</title></head><body>hello</body></html>";

    private final MockWebServer server = new MockWebServer();
    private final String config;
    /** The path and query of each config request. */
    public final List<String> configRequests = new CopyOnWriteArrayList<>();
    /** The JSON text of each config request. */
    public final List<String> configBodies = new CopyOnWriteArrayList<>();
    /** The path and query of each event post that was taken. */
    public final List<String> eventRequests = new CopyOnWriteArrayList<>();
    /** The JSON text of each event post that was taken. */
    public final List<String> payloads = new CopyOnWriteArrayList<>();
    /** How many of the next event posts are refused with 503. */
    public final AtomicInteger refuse = new AtomicInteger();
    public final AtomicInteger refused = new AtomicInteger();

    public CollectorServer(String config) throws Exception {
        this.config = config;
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        trust(certificate);
        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate)
                .build();
        server.useHttps(serverCertificates.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The endpoint setting that points the SDK here. */
    public String endpoint() {
        return "localhost:" + server.getPort();
    }

    /** A URL on this server under a host name other than the endpoint's. */
    public String url(String path) {
        return "https://127.0.0.1:" + server.getPort() + path;
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/RUM/config")) {
            configRequests.add(path);
            configBodies.add(decode(request.getBody().readByteArray()));
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(config);
        }
        if (path.startsWith("/rum/web/v2")) {
            if (refuse.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
                refused.incrementAndGet();
                return new MockResponse().setResponseCode(503);
            }
            eventRequests.add(path);
            payloads.add(decode(request.getBody().readByteArray()));
            return new MockResponse().setBody("{}");
        }
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(PAGE);
    }

    private static String decode(byte[] body) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException notGzip) {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Makes this JVM's default trust store hold only the run-time certificate. */
    private static void trust(HeldCertificate certificate) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("collector", certificate.certificate());
        File file = File.createTempFile("collector-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
