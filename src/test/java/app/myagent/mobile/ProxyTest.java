/*
 * Tests AppBridge.setProxy and the NetFallback start, stop and available calls. auth() feeds an
 * HTTP auth challenge to the WebView client and records whether it answered with credentials or
 * cancelled. withCore() copies libxray.so into a temp directory and points the app's
 * nativeLibraryDir at it, so NetFallback can launch it. Local HttpServers act as probe targets,
 * and listening() checks by TCP connect whether a core's port is open.
 */
package app.myagent.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.HttpAuthHandler;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class ProxyTest {

    // A minimal core config with one http inbound and a freedom outbound. startWithoutInbounds
    // contrasts it with a config that has no inbounds.
    private static final String CORE = "{\"inbounds\":[{\"protocol\":\"http\",\"listen\":\"127.0.0.1\",\"port\":1}],"
            + "\"outbounds\":[{\"protocol\":\"freedom\"}]}";

    // org.json accepts unquoted keys and single-quoted strings, which keeps the inline option
    // literals short.
    private static JSONObject o(String json) throws Exception { return new JSONObject(json); }

    /** What the WebView client does with an auth challenge from host: the user:pass it gave, or "cancel". */
    private static String auth(MainActivity a, String host) {
        // An array so the anonymous handler can write the result. It stays null if neither proceed
        // nor cancel is called.
        String[] out = {null};
        HttpAuthHandler h = new HttpAuthHandler() {
            @Override public void proceed(String u, String p) { out[0] = u + ":" + p; }
            @Override public void cancel() { out[0] = "cancel"; }
        };
        android.webkit.WebView wv = a.getBridge().getWebView();
        // "r" is the realm passed with the challenge; the assertions depend only on the host.
        shadowOf(wv).getWebViewClient().onReceivedHttpAuthRequest(wv, h, host, "r");
        return out[0];
    }

    // Uses a 200 ms connect timeout, and any failure, including a refused connection, counts as
    // not listening.
    private static boolean listening(int port) {
        try (Socket s = new Socket()) { s.connect(new InetSocketAddress("127.0.0.1", port), 200); return true; }
        catch (Exception e) { return false; }
    }

    /**
     * setProxy with an http proxy, then off; the proxy's auth challenge gets the settings' user.
     * Robolectric's WebView has no PROXY_OVERRIDE, so the reply is unsupported with needsNative.
     */
    @Test
    public void setProxy() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        JSONObject r = WebLayer.call(a, "AppBridge", "setProxy",
                o("{mode:'all',type:'http',host:'proxy.test',port:3128,user:'u',pass:'p'}"));
        System.out.println("setProxy http: " + r);
        assertEquals("unsupported", r.getJSONObject("data").getString("applied"));
        assertTrue(r.getJSONObject("data").getBoolean("needsNative"));
        // Credentials go only to the configured proxy host; other hosts are cancelled.
        assertEquals("u:p", auth(a, "proxy.test"));
        assertEquals("cancel", auth(a, "other.test"));
        r = WebLayer.call(a, "AppBridge", "setProxy", o("{mode:'off'}"));
        System.out.println("setProxy off: " + r);
        assertEquals("off", r.getJSONObject("data").getString("applied"));
        assertFalse(r.getJSONObject("data").getBoolean("needsNative"));
        // After mode off, even the former proxy host is cancelled.
        assertEquals("cancel", auth(a, "proxy.test"));
    }

    private static MainActivity withCore() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        File dir = Files.createTempDirectory("lib").toFile();
        // File.deleteOnExit deletes in reverse order of registration, so the library file is
        // removed before its directory.
        dir.deleteOnExit();
        File core = new File(dir, "libxray.so");
        Files.copy(new File("stubs/libxray.so").toPath(), core.toPath());
        core.deleteOnExit();
        // The copy must be executable for the app to run it as a process.
        assertTrue(core.setExecutable(true));
        a.getApplicationInfo().nativeLibraryDir = dir.getPath();
        return a;
    }

    private static JSONObject start(MainActivity a, String config, String test) throws Exception {
        // The 30000 ms timeout covers starting the core and running the probe through it.
        JSONObject r = WebLayer.call(a, "NetFallback", "start", o("{hosts:['x.test']}").put("config", config).put("test", test), 30000);
        System.out.println("NetFallback.start: " + r);
        return r.getJSONObject("data");
    }

    /** available, start through the core to a local server, stop; stop restores the user's proxy. */
    @Test
    public void netFallback() throws Exception {
        MainActivity a = withCore();
        // Sets a user proxy first, so the test can check that stop gives back its credentials.
        WebLayer.call(a, "AppBridge", "setProxy", o("{mode:'all',type:'http',host:'proxy.test',port:3128,user:'u',pass:'p'}"));
        JSONObject r = WebLayer.call(a, "NetFallback", "available", null);
        System.out.println("available: " + r);
        // Compared as a string, so key order matters.
        assertEquals("{\"core\":true,\"running\":false}", r.getJSONObject("data").toString());
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A response length of -1 sends 204 with no body.
        srv.createContext("/", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        srv.start();
        try {
            JSONObject d = start(a, CORE, "http://127.0.0.1:" + srv.getAddress().getPort() + "/probe");
            assertTrue(d.getBoolean("ok"));
            assertEquals(204, d.getInt("status"));
            int port = d.getInt("port");
            assertTrue(listening(port));
            // While the core runs, the user's proxy credentials are withheld.
            assertEquals("cancel", auth(a, "proxy.test"));
            r = WebLayer.call(a, "NetFallback", "available", null);
            System.out.println("available: " + r);
            assertTrue(r.getJSONObject("data").getBoolean("running"));
            WebLayer.call(a, "NetFallback", "stop", null);
            // Polls up to 50 times at 100 ms, about 5 s, for the port to close after stop.
            for (int i = 0; i < 50 && listening(port); i++) Thread.sleep(100);
            assertFalse(listening(port));
            assertFalse(WebLayer.call(a, "NetFallback", "available", null).getJSONObject("data").getBoolean("running"));
            assertEquals("u:p", auth(a, "proxy.test"));
        } finally {
            srv.stop(0);
            // Stops the core even when an assertion failed, so no process outlives the test.
            WebLayer.call(a, "NetFallback", "stop", null);
        }
    }

    /** A config without inbounds fails with the error, and the core started before is gone. */
    @Test
    public void startWithoutInbounds() throws Exception {
        MainActivity a = withCore();
        // An empty test string skips nothing the test needs; only the reported port is used.
        int port = start(a, CORE, "").getInt("port");
        JSONObject d = start(a, "{\"outbounds\":[]}", "");
        assertFalse(d.getBoolean("ok"));
        // The error is the message from looking up the missing inbounds key.
        assertEquals("No value for inbounds", d.getString("error"));
        // The failed second start also shut down the core from the first start.
        for (int i = 0; i < 50 && listening(port); i++) Thread.sleep(100);
        assertFalse(listening(port));
        assertFalse(WebLayer.call(a, "NetFallback", "available", null).getJSONObject("data").getBoolean("running"));
    }

    /** A second start while the first one's probe runs: the first fails, and the second's core stays up. */
    @Test
    public void secondStartDuringProbe() throws Exception {
        MainActivity a = withCore();
        // probed signals that the first probe request arrived. done keeps its handler blocked, so
        // that probe cannot finish until the finally block.
        CountDownLatch probed = new CountDownLatch(1), done = new CountDownLatch(1);
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/", x -> {
            probed.countDown();
            try { done.await(); } catch (InterruptedException ignored) {}
            x.close();
        });
        srv.start();
        try {
            // post returns a handle without waiting for the reply. await collects the reply later.
            String first = WebLayer.post(a, "NetFallback", "start", o("{}").put("config", CORE)
                    .put("test", "http://127.0.0.1:" + srv.getAddress().getPort() + "/probe"));
            assertTrue(probed.await(20, TimeUnit.SECONDS));
            int port = start(a, CORE, "").getInt("port");
            // The first start, whose probe was pending, reports ok false once the second start has
            // replaced it.
            assertFalse(WebLayer.await(first, 30000).getJSONObject("data").getBoolean("ok"));
            assertTrue(listening(port));
            assertTrue(WebLayer.call(a, "NetFallback", "available", null).getJSONObject("data").getBoolean("running"));
        } finally {
            // Releases the blocked handler before stopping the server, so srv.stop does not wait
            // on it.
            done.countDown();
            srv.stop(0);
            WebLayer.call(a, "NetFallback", "stop", null);
        }
    }
}
