/*
 * Stand-in for the app's outside servers, which can't be had here: the two country-lookup
 * services, the mirror config server and the skin mirrors. One server answers for all of them by
 * host and path, on 127.0.0.1, and the app keeps its own URLs: https hosts reach it as a
 * tunnelling proxy (https.proxyHost, its certificate trusted through javax.net.ssl.trustStore),
 * plain http mirrors as an http proxy (http.proxyHost). Skins and previews are the files in
 * stubs/skins; 000096.png there is no image.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

public class OutsideServers extends Dispatcher {

    private static final File SKINS = new File("stubs/skins");
    private static final String TRUST_PASSWORD = "changeit";

    private final String country;
    private final List<String> downHosts;
    private final MockWebServer https = new MockWebServer();
    private final MockWebServer http = new MockWebServer();
    /** Whether the config server lists this server as a mirror, or lists none. */
    public volatile boolean listsMirrors = true;

    /**
     * @param country   the two-letter code that both country lookups answer
     * @param downHosts hosts that can't be reached, as if they were down
     */
    public OutsideServers(String country, String... downHosts) {
        this.country = country;
        this.downHosts = Arrays.asList(downHosts);
    }

    public void start() throws Exception {
        Logger.getLogger(MockWebServer.class.getName()).setLevel(Level.WARNING);
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate certificate = new HeldCertificate.Builder()
                .signedBy(ca)
                .addSubjectAlternativeName("api.wipmania.com")
                .addSubjectAlternativeName("ipapi.co")
                .addSubjectAlternativeName("config.example")
                .build();
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("outside-servers-ca", ca.certificate());
        File trustFile = File.createTempFile("outside-servers-ca", ".p12");
        trustFile.deleteOnExit();
        try (OutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, TRUST_PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        HandshakeCertificates serverCertificates = new HandshakeCertificates.Builder()
                .heldCertificate(certificate, ca.certificate())
                .build();
        https.useHttps(serverCertificates.sslSocketFactory(), true);
        // HTTP/1.1 only: its requests carry the Host header that dispatch reads.
        https.setProtocolNegotiationEnabled(false);
        https.setDispatcher(this);
        https.start(InetAddress.getByName("127.0.0.1"), 0);
        http.setDispatcher(this);
        http.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(https.getPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getPort()));
    }

    public void stop() throws IOException {
        https.shutdown();
        http.shutdown();
    }

    /** Every tunnel turns into TLS once its CONNECT is answered. */
    @Override
    public MockResponse peek() {
        // This differs from MockWebServer's default Dispatcher.peek, which answers KEEP_OPEN.
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // A proxied request names its target in the request line: "CONNECT host:443" or
        // "GET http://host/path"; getPath() drops such a target.
        String[] requestLine = request.getRequestLine().split(" ");
        boolean connect = requestLine[0].equals("CONNECT");
        String host = (connect ? requestLine[1] : request.getHeader("Host")).replaceFirst(":\\d+$", "");
        if (downHosts.contains(host)) {
            // What a proxy answers for a host that it can't reach.
            return new MockResponse().setResponseCode(502);
        }
        if (connect) {
            return new MockResponse();
        }
        String path = requestLine[1].startsWith("/") ? requestLine[1] : HttpUrl.get(requestLine[1]).encodedPath();
        if (host.equals("api.wipmania.com") && path.equals("/")) {
            // Gives every caller the constructor's country, where a real lookup answers by the
            // caller's address.
            return new MockResponse().setBody("127.0.0.1<br>" + country);
        }
        if (host.equals("ipapi.co") && path.equals("/country/")) {
            return new MockResponse().setBody(country);
        }
        if (host.equals("config.example") && path.equals("/mcssrv.json")) {
            String mirror = "\"" + hex("http://127.0.0.1:" + http.getPort() + "/") + "\"";
            return new MockResponse().setBody("{\"five\":[" + (listsMirrors ? mirror : "") + "]}");
        }
        File skin = new File(SKINS, path.substring(path.lastIndexOf('/') + 1));
        if (path.matches("/\\w+/(skins|previews)/\\d+\\.png") && skin.isFile()) {
            try {
                return new MockResponse().setHeader("Content-Type", "image/png")
                        .setBody(new Buffer().write(Files.readAllBytes(skin.toPath())));
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500);
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    /** The config server lists each mirror's base URL as hex digits, two to a character. */
    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (char c : text.toCharArray()) {
            hex.append(String.format("%02x", (int) c));
        }
        return hex.toString();
    }

}
