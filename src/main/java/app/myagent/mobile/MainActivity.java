package app.myagent.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Splash screen must be installed before super.onCreate().
        SplashScreen.installSplashScreen(this);
        // Register the local plugins BEFORE super.onCreate() spins up the bridge,
        // otherwise they're unknown to Capacitor.
        registerPlugin(PhoneControlPlugin.class);
        registerPlugin(AppBridgePlugin.class);
        registerPlugin(ScreenVisionPlugin.class);
        registerPlugin(Vesta16Plugin.class);
        registerPlugin(NetFallbackPlugin.class);
        // The bridge and its WebView exist only after this call, so the settings below must come
        // after it.
        super.onCreate(savedInstanceState);
        // Tighten the embedded WebView: render at 1:1 scale, no zoom controls.
        try {
            // Failures here are ignored so a settings problem cannot block startup.
            WebSettings s = getBridge().getWebView().getSettings();
            // Text zoom is pinned at 100% and zoom is disabled, so the page renders at 1:1.
            s.setTextZoom(100);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(false);
            s.setSupportZoom(false);
            s.setBuiltInZoomControls(false);
            // allow audio playback without a user gesture
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(true);
            getBridge().getWebView().setBackgroundColor(0xff05070f);
        } catch (Exception ignored) {}
        ProxyManager.restore(this);
        // Let ProxyManager answer WebView HTTP auth requests first; otherwise
        // fall back to the default handling.
        try {
            // Subclassing BridgeWebViewClient keeps Capacitor's handling for every other callback;
            // only HTTP auth goes to ProxyManager first.
            getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
                @Override
                public void onReceivedHttpAuthRequest(WebView view,
                        HttpAuthHandler handler, String host, String realm) {
                    // A false result means ProxyManager did not handle the request, so the default
                    // behavior runs.
                    if (!ProxyManager.onProxyAuth(view, handler, host)) {
                        super.onReceivedHttpAuthRequest(view, handler, host, realm);
                    }
                }
            });
        } catch (Exception ignored) {}
        // hand the launch intent to the web app
        AppBridgePlugin.takeIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent() return the newest intent instead of the original launch
        // intent.
        setIntent(intent);
        AppBridgePlugin.takeIntent(intent);
    }
}
