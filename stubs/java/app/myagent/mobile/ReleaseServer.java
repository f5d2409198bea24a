package app.myagent.mobile;

// Stand-in for the update and sign-in hosts: GitHub's release downloads (github.com, redirecting
// to release-assets.githubusercontent.com) and the OAuth token endpoints (oauth2.googleapis.com,
// github.com/login/...). One HTTPS server on 127.0.0.1:443, reached through the hosts file that
// build/prepare.sh writes (surefire's -Djdk.net.hosts.file). Its certificate is made at start with
// the JDK's keytool and trusted by HttpsURLConnection until close. It stops by itself after a
// minute.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

final class ReleaseServer implements AutoCloseable {
    /** Files of the asset host, by the path of their release download URL. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "host path" of every request received, oldest first. */
    final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpsServer server;
    private final SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
    private boolean closed;

    ReleaseServer() throws Exception {
        File ks = new File("target/release-server.p12");
        ks.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storepass", "stand-in", "-alias", "srv", "-keyalg", "EC",
                "-dname", "CN=github.com", "-validity", "1", "-ext", "SAN=dns:github.com,"
                + "dns:objects.githubusercontent.com,dns:release-assets.githubusercontent.com,dns:oauth2.googleapis.com")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) throw new IOException("keytool failed");
        char[] pw = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { keys.load(in, pw); }
        trust.load(null, null);
        trust.setCertificateEntry("srv", keys.getCertificate("srv"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pw);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        // TLS from the first security provider: Conscrypt under Robolectric, as on a device.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 8);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        Thread stop = new Thread(() -> {
            try { Thread.sleep(60_000); close(); } catch (InterruptedException ignored) {}
        });
        stop.setDaemon(true);
        stop.start();
    }

    private void handle(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host"), path = x.getRequestURI().getPath();
        requests.add(host + " " + path);
        byte[] in = x.getRequestBody().readAllBytes(), out = null;
        int status = 404;
        if (host.equals("oauth2.googleapis.com") && path.equals("/token")
                || host.equals("github.com") && path.startsWith("/login/")) {
            // The token endpoint takes a form POST and answers with the form it received.
            boolean form = "application/x-www-form-urlencoded".equals(x.getRequestHeaders().getFirst("Content-Type"));
            status = !x.getRequestMethod().equals("POST") ? 405 : form ? 200 : 415;
            out = in;
        } else if (host.equals("github.com") && path.contains("/releases/download/")) {
            // A release download is redirected to the asset host, as GitHub does.
            x.getResponseHeaders().set("Location", "https://release-assets.githubusercontent.com" + path);
            status = 302;
        } else if (host.endsWith(".githubusercontent.com") && files.containsKey(path)) {
            status = 200;
            out = files.get(path);
        }
        x.sendResponseHeaders(status, out == null || out.length == 0 ? -1 : out.length);
        if (out != null) x.getResponseBody().write(out);
        x.close();
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        closed = true;
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(before);
    }
}
