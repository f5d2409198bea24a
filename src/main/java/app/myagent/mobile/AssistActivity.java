package app.myagent.mobile;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

/** The floating assistant: a translucent sheet anchored to the bottom of
 *  the screen, compact by default and tall on request or while the
 *  keyboard is open. */
public class AssistActivity extends BridgeActivity {

    private boolean wantFull = false, imeShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate starts the bridge, or the web UI cannot
        // reach them.
        registerPlugin(PhoneControlPlugin.class);
        registerPlugin(AppBridgePlugin.class);
        registerPlugin(ScreenVisionPlugin.class);
        registerPlugin(Vesta16Plugin.class);
        registerPlugin(NetFallbackPlugin.class);
        super.onCreate(savedInstanceState);
        try {
            WebSettings s = getBridge().getWebView().getSettings();
            s.setTextZoom(100); // float uses fixed sizes — ignore the system font scale
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setAllowFileAccess(false);
            // Transparent so the translucent window shows through wherever the page paints
            // nothing.
            getBridge().getWebView().setBackgroundColor(0x00000000);
            // ?mode=float tells the web UI that it runs in the float
            String home = getBridge().getLocalUrl();
            getBridge().getWebView().loadUrl(
                    home + (home.endsWith("/") ? "" : "/") + "?mode=float");
        } catch (Exception ignored) {}
        size(false);      // start as the compact float
        watchKeyboard();  // the open keyboard switches to the tall size
        ProxyManager.restore(this);
    }

    /** false = compact sheet, true = tall sheet; an open keyboard also
     *  forces the tall size. */
    void size(boolean full) { wantFull = full; apply(full || imeShown); }

    /** Size the bottom-anchored window: compact or tall. */
    private void apply(boolean full) {
        try {
            Window w = getWindow();
            w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // Touches outside the sheet go to whatever is behind it, and are still reported as
            // ACTION_OUTSIDE.
            w.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
            WindowManager.LayoutParams lp = w.getAttributes();
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            lp.gravity = Gravity.BOTTOM;              // anchored to the bottom edge
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // E.g. a 2400 px tall screen gives 912 px compact and 1920 px tall.
            lp.height = (int) (screenHeight * heightRatio(full));
            lp.dimAmount = 0f;                        // the backdrop DOES NOT dim
            w.setAttributes(lp);
        } catch (Exception ignored) {}
    }

    /** Observe keyboard visibility via the API-30 insets listener. */
    private void watchKeyboard() {
        // Without the listener imeShown stays false, so only size() changes the height.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return; // old devices: static size
        try {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
                boolean ime = insets.isVisible(WindowInsets.Type.ime());
                // Insets arrive often; resizing only on a visibility change avoids repeated
                // relayouts, and wantFull restores the requested size when the keyboard closes.
                if (ime != imeShown) {
                    imeShown = ime;
                    apply(ime || wantFull);
                }
                // Passes the insets on so the view's default handling still runs.
                return v.onApplyWindowInsets(insets);
            });
        } catch (Exception ignored) {}
    }

    /** share of the screen height: tall or compact */
    static float heightRatio(boolean full) {
        return full ? 0.80f : 0.38f;
    }
}
