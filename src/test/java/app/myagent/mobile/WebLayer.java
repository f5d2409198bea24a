package app.myagent.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: plays the web layer. It posts messages to the bridge's "androidBridge" interface
 * as Capacitor's JavaScript does, and reads the replies from the scripts the bridge evaluates.
 * Tests that use it run with
 * @Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class}).
 */
final class WebLayer {

    /** Records every script the bridge evaluates (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class Recorder extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** The device's WebView provider has a service-worker controller; Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private static final AtomicInteger ids = new AtomicInteger();

    private WebLayer() {}

    /** Starts an activity of the app as the system would, with an installed WebView. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent launch) {
        KeyStoreStandIn.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (Recorder.scripts) { Recorder.scripts.clear(); }
        return Robolectric.buildActivity(cls, launch).setup();
    }

    /** The options of a call from key, value pairs. */
    static JSONObject options(Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Posts a plugin call and returns its callbackId without waiting. */
    static String post(BridgeActivity a, String plugin, String method, JSONObject options) throws Exception {
        String id = "cb" + ids.incrementAndGet();
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        WebView wv = a.getBridge().getWebView();
        Object iface = ShadowWebView.class.cast(shadowOf(wv)).getJavascriptInterface("androidBridge");
        Method m = iface.getClass().getMethod("postMessage", String.class);
        m.invoke(iface, msg.toString());
        return id;
    }

    /** Posts a plugin call and waits (up to timeoutMs) for its reply. */
    static JSONObject call(BridgeActivity a, String plugin, String method, JSONObject options, long timeoutMs)
            throws Exception {
        String id = post(a, plugin, method, options);
        JSONObject r = await(id, timeoutMs);
        if (r == null) throw new AssertionError(plugin + "." + method + " did not answer");
        return r;
    }

    static JSONObject call(BridgeActivity a, String plugin, String method, JSONObject options) throws Exception {
        return call(a, plugin, method, options, 5000);
    }

    /** Registers a listener for a plugin event, as addListener in the web layer does. */
    static String listen(BridgeActivity a, String plugin, String event) throws Exception {
        return post(a, plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** Every reply delivered so far under this callbackId, oldest first (events repeat one id). */
    static List<JSONObject> replies(String callbackId) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> out = new ArrayList<>();
        List<String> copy;
        synchronized (Recorder.scripts) { copy = new ArrayList<>(Recorder.scripts); }
        for (String s : copy) {
            String prefix = "window.Capacitor.fromNative(";
            if (!s.startsWith(prefix)) continue;
            JSONObject o = new JSONObject(s.substring(prefix.length(), s.length() - 1));
            if (callbackId.equals(o.optString("callbackId"))) out.add(o);
        }
        return out;
    }

    /** Waits for the first reply under this callbackId, running the main looper meanwhile. */
    static JSONObject await(String callbackId, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            List<JSONObject> r = replies(callbackId);
            if (!r.isEmpty()) return r.get(0);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
