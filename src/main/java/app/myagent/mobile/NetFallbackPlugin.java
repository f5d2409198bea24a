package app.myagent.mobile;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

// Outbound fallback: runs a local Xray core (shipped as libxray.so in
// nativeLibraryDir) with the caller's config on a free local port, then
// applies that port as a local HTTP proxy through ProxyManager.
@CapacitorPlugin(name = "NetFallback")
public class NetFallbackPlugin extends Plugin {

    /**
     * The running core and its port are static, so every plugin instance shares one core. start()
     * and stopCore() change them only under the class lock.
     */
    private static Process proc;
    private static int port;

    /**
     * This also runs when no core is running, so the proxy restore happens on every call,
     * including the first.
     */
    static synchronized void stopCore(Context ctx) {
        if (proc != null) {
            try { proc.destroy(); } catch (Exception ignored) {}
            proc = null;
        }
        // Endpoint gone — undo any proxy registration so nothing points at a
        // dead 127.0.0.1 port.
        ProxyManager.restore(ctx);
    }

    /**
     * Asks the OS for any free port, then closes the socket so the core can bind that port itself.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @PluginMethod
    public void available(PluginCall call) {
        File core = new File(getContext().getApplicationInfo().nativeLibraryDir, "libxray.so");
        JSObject res = new JSObject();
        res.put("core", core.exists());
        // The field is read once, so the null check and isAlive() both see the same process.
        Process running = proc;
        res.put("running", running != null && running.isAlive());
        call.resolve(res);
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context ctx = getContext();
        final String config = call.getString("config", "{}");
        final String test = call.getString("test", "");
        final JSONArray hosts = call.getArray("hosts");
        // This runs on its own thread because the startup wait can take about 6 s and the probe up
        // to 22 s more.
        new Thread(() -> {
            JSObject res = new JSObject();
            File cfg = null;
            // This start's own core and port; a stop() or a newer start() may replace the statics.
            Process mine = null;
            int at = 0;
            try {
                synchronized (NetFallbackPlugin.class) {
                    // Any earlier core is stopped and the proxy restored before the new config is
                    // used.
                    stopCore(ctx);
                    File core = new File(ctx.getApplicationInfo().nativeLibraryDir, "libxray.so");
                    if (!core.exists()) throw new Exception("core missing");
                    port = at = freePort();
                    JSONObject cj = new JSONObject(config);
                    // The config must have a non-empty "inbounds" array. Only the first inbound's
                    // port is overwritten. Without that array, a JSONException ends in an error
                    // result.
                    cj.getJSONArray("inbounds").getJSONObject(0).put("port", port);
                    cfg = new File(ctx.getNoBackupFilesDir(), "va-net.json");
                    try (FileOutputStream fos = new FileOutputStream(cfg)) {
                        fos.write(cj.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    ProcessBuilder pb = new ProcessBuilder(core.getAbsolutePath(), "run", "-c", cfg.getAbsolutePath());
                    pb.environment().put("XRAY_LOCATION_ASSET", ctx.getNoBackupFilesDir().getAbsolutePath());
                    pb.redirectErrorStream(true);
                    // Output is discarded so an unread pipe can never fill up and stall the core.
                    pb.redirectOutput(new File("/dev/null"));
                    proc = mine = pb.start();
                    boolean up = false;
                    // This polls the port up to 60 times. Each try is a connect of at most 200 ms,
                    // or a failed connect followed by a 100 ms sleep. The loop stops early if the
                    // process exits.
                    for (int i = 0; i < 60 && !up; i++) {
                        try (Socket s = new Socket()) {
                            s.connect(new InetSocketAddress("127.0.0.1", port), 200);
                            up = true;
                        } catch (Exception e) {
                            Thread.sleep(100);
                        }
                        if (!proc.isAlive()) break;
                    }
                    // The config file is removed as soon as the wait ends. The finally block
                    // removes it if an exception came first.
                    cfg.delete();
                    cfg = null;
                    if (!up) throw new Exception("core did not start");
                }
                // Smoke test: fetch a probe URL THROUGH the proxy (real outbound).
                int status = 0;
                // An empty test URL skips the probe, and "status" is then reported as 0.
                if (!test.isEmpty()) {
                    HttpURLConnection c = (HttpURLConnection) new URL(test).openConnection(
                        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", at)));
                    c.setRequestMethod("HEAD");
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(12000);
                    try { status = c.getResponseCode(); } finally { c.disconnect(); }
                    // Only gateway errors count as failure. Any other status, 4xx included, shows
                    // the path through the proxy works.
                    if (status == 502 || status == 503 || status == 504)
                        throw new Exception("config unreachable (" + status + ")");
                }
                JSONObject proxy = new JSONObject();
                proxy.put("mode", "selected");
                proxy.put("type", "http");
                proxy.put("host", "127.0.0.1");
                proxy.put("port", at);
                // A missing hosts argument becomes an empty list.
                proxy.put("hosts", hosts == null ? new JSONArray() : hosts);
                String outcome;
                synchronized (NetFallbackPlugin.class) {
                    // A stop() or a newer start() during the probe ended or replaced this core.
                    if (proc != mine) throw new Exception("stopped");
                    outcome = ProxyManager.apply(ctx, proxy, false);
                }
                res.put("ok", true);
                res.put("port", at);
                res.put("status", status);
                res.put("applied", outcome);
            } catch (Exception e) {
                // Any failure stops this start's core and restores the proxy, so a failed start
                // leaves no proxy pointing at the port. A core that a newer start runs stays.
                synchronized (NetFallbackPlugin.class) { if (proc == mine) stopCore(ctx); }
                res.put("ok", false);
                // valueOf turns a null message into the text "null" instead of failing.
                res.put("error", String.valueOf(e.getMessage()));
            } finally {
                if (cfg != null) cfg.delete();
            }
            call.resolve(res);
        }).start();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        stopCore(getContext());
        call.resolve();
    }
}
