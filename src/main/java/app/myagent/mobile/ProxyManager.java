package app.myagent.mobile;

import android.content.Context;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes the app's WebView traffic through a proxy with the androidx.webkit proxy override.
 * Settings: {"mode": "off"|"all"|"selected", "type": "http"|"https"|"socks", "host", "port",
 * "hosts": [...] (for "selected", the only hosts that use the proxy), "user", "pass"}.
 */
final class ProxyManager {

    static final String PREFS = "va_proxy";

    /** The settings in force, for the proxy's auth challenge; null when no proxy is set. */
    private static volatile JSONObject current;
    private static volatile boolean needsNative = false;

    private ProxyManager() {}

    /**
     * Applies the settings to the WebView; remember keeps them for restore(). Returns "off" when
     * the override was cleared, "webview" when it was set, "unsupported" when this WebView can't.
     */
    static String apply(Context ctx, JSONObject p, boolean remember) {
        if (remember) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString("settings", p == null ? null : p.toString()).apply();
        }
        boolean off = p == null || "off".equals(p.optString("mode")) || p.optString("host").isEmpty();
        String type = off ? "" : p.optString("type", "http");
        boolean selected = !off && "selected".equals(p.optString("mode"));
        boolean webViewCan = supported(WebViewFeature.PROXY_OVERRIDE)
                && (!selected || supported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS))
                && ("http".equals(type) || "https".equals(type)
                    || ("socks".equals(type) && p.optString("user").isEmpty()));
        current = off ? null : p;
        needsNative = !off && !webViewCan;
        if (off) {
            if (supported(WebViewFeature.PROXY_OVERRIDE)) {
                ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {});
            }
            return "off";
        }
        if (!webViewCan) return "unsupported";
        ProxyConfig.Builder b = new ProxyConfig.Builder()
                .addProxyRule(type + "://" + p.optString("host") + ":" + p.optInt("port"));
        if (selected) {
            // With reverse bypass the bypass list names the hosts that DO use the proxy.
            JSONArray hosts = p.optJSONArray("hosts");
            for (int i = 0; hosts != null && i < hosts.length(); i++) b.addBypassRule(hosts.optString(i));
            b.setReverseBypassEnabled(true);
        }
        ProxyController.getInstance().setProxyOverride(b.build(), Runnable::run, () -> {});
        return "webview";
    }

    /** Puts the remembered settings back, or clears the override when none are remembered. */
    static void restore(Context ctx) {
        String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("settings", null);
        JSONObject p = null;
        try { if (s != null) p = new JSONObject(s); } catch (Exception ignored) {}
        apply(ctx, p, false);
    }

    /** Whether the last settings could not be applied to the WebView itself. */
    static boolean needsNative() { return needsNative; }

    /** Answers the proxy's own auth challenge with the user and password of the settings in force. */
    static boolean onProxyAuth(WebView view, HttpAuthHandler handler, String host) {
        JSONObject p = current;
        if (p == null || p.optString("user").isEmpty() || !p.optString("host").equalsIgnoreCase(host)) return false;
        handler.proceed(p.optString("user"), p.optString("pass"));
        return true;
    }

    /** A WebView without the feature (or without a provider at all) counts as unsupported. */
    private static boolean supported(String feature) {
        try { return WebViewFeature.isFeatureSupported(feature); } catch (Throwable t) { return false; }
    }
}
