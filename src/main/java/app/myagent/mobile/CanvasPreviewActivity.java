/*
 * Hands canvas HTML from a caller to a separate Activity and shows it in a WebView where scripts
 * run but storage, file and content access, network loads, navigation, popups, permission requests
 * and JavaScript dialogs are all turned off. The caller uses open, which parks the HTML in a
 * static slot and starts the Activity; onCreate then takes it out exactly once, so a recreated
 * Activity finds the slot empty and shows a short message instead. The HTML is prefixed with a
 * Content-Security-Policy meta tag before loading. The lifecycle overrides pause, resume and tear
 * down the WebView when one was created.
 */
package app.myagent.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

/** A separate, locked-down Activity that previews canvas HTML without network, storage or navigation. */
public class CanvasPreviewActivity extends Activity {
    /**
     * The handoff slot between open and onCreate; it holds at most one page, so a second open
     * before the first is taken overwrites it.
     */
    private static String pendingHtml;
    private WebView preview;

    /**
     * Synchronized on the class, like takeHtml, so a store and a take never interleave; input over
     * 1,000,000 characters throws before anything is stored or started.
     */
    static synchronized void open(Activity activity, String html) {
        if (html.length() > 1_000_000) throw new IllegalArgumentException("Preview is too large. Download the HTML instead.");
        pendingHtml = html;
        activity.startActivity(new Intent(activity, CanvasPreviewActivity.class));
    }

    /**
     * Clearing the slot makes each page viewable once: a later onCreate, for example after a
     * configuration change, gets null.
     */
    private static synchronized String takeHtml() { String html = pendingHtml; pendingHtml = null; return html; }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(0xFF101522);
        // The label is Persian only when L10n.lang returns "fa"; every other language gets the
        // English text.
        Button back = new Button(this); back.setText("fa".equals(L10n.lang(this)) ? "بازگشت به بوم" : "Back to canvas");
        back.setOnClickListener(v -> finish()); page.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        String html = takeHtml();
        // With no pending HTML no WebView is created, so preview stays null and the lifecycle
        // overrides skip it.
        if (html == null) { TextView missing = new TextView(this); missing.setText("fa".equals(L10n.lang(this)) ? "\u067e\u06cc\u0634\u200c\u0646\u0645\u0627\u06cc\u0634 \u0628\u0633\u062a\u0647 \u0634\u062f\u061b \u0627\u0632 \u0628\u0648\u0645 \u062f\u0648\u0628\u0627\u0631\u0647 \u0627\u062c\u0631\u0627 \u06a9\u0646\u06cc\u062f." : "Preview closed. Run it again from the canvas."); missing.setTextColor(Color.WHITE); page.addView(missing); setContentView(page); return; }
        preview = new WebView(this);
        WebSettings settings = preview.getSettings();
        // JavaScript stays on so canvas scripts can run; DOM storage and databases are off so
        // nothing persists between previews.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false); settings.setDatabaseEnabled(false);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setBlockNetworkLoads(true);
        settings.setGeolocationEnabled(false); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Permission requests are denied, and alert, confirm and prompt are cancelled while
        // returning true, so no dialog appears and the page's script gets the cancelled result.
        preview.setWebChromeClient(new WebChromeClient() { @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); } @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) { result.cancel(); return true; } @Override public boolean onJsConfirm(WebView view, String url, String message, JsResult result) { result.cancel(); return true; } @Override public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) { result.cancel(); return true; } });
        // Both shouldOverrideUrlLoading overloads return true, refusing every navigation, and
        // every subresource request is answered with an empty text/plain body, so nothing is
        // fetched even past the network block.
        preview.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; } @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; } @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); } });
        // Height 0 with weight 1 lets the WebView fill the space left under the back button.
        page.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // The policy meta tag comes before the canvas markup so it is in force before any of that
        // markup is parsed; it blocks all connections, frames, objects and form posts and allows
        // only inline script and style plus data and blob media.
        String wrapped = "<!doctype html><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: blob:; media-src data: blob:; font-src data:; connect-src 'none'; frame-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'\">" + html;
        // The base URL lies under the reserved .invalid domain, which never resolves.
        preview.loadDataWithBaseURL("https://vesta-preview.invalid/", wrapped, "text/html", "UTF-8", null);
    }

    @Override protected void onPause() { if (preview != null) preview.onPause(); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (preview != null) preview.onResume(); }
    /**
     * Stopping, blanking and removing child views before destroy releases the WebView; nulling it
     * keeps the other overrides from touching a destroyed view.
     */
    @Override protected void onDestroy() { if (preview != null) { preview.stopLoading(); preview.loadUrl("about:blank"); preview.removeAllViews(); preview.destroy(); preview = null; } super.onDestroy(); }
}
