package app.myagent.mobile;

// Helpers for the loopback OAuth redirect: request-line parsing, the token
// endpoint allowlist, and the page shown in the browser once the redirect
// has been caught.
final class OAuthLoop {

    private OAuthLoop() {}

    // Path of a GET request line with an absolute origin-form path of at most
    // 4096 chars; null for anything else.
    static String pathOf(String reqLine) {
        if (reqLine == null) return null;
        String[] parts = reqLine.split(" ");
        if (parts.length < 2 || !"GET".equals(parts[0])
            || !parts[1].startsWith("/") || parts[1].length() > 4096) return null;
        return parts[1];
    }

    // Token/device endpoints that may be used; anything else is refused.
    private static final String[] ALLOWED_TOKEN_URLS = {
        "https://oauth2.googleapis.com/token",
        "https://github.com/login/oauth/access_token",
        "https://github.com/login/device/code",
    };

    /**
     * Matching is exact. A trailing slash, a query string or a null endpoint is refused.
     */
    static boolean allowedTokenUrl(String endpoint) {
        for (String a : ALLOWED_TOKEN_URLS) if (a.equals(endpoint)) return true;
        return false;
    }

    // Result page; it sends the browser back into the app via an intent URL.
    static String page(boolean ok) {
        // The ok flag changes only the message text. Both pages jump to the app's intent URL after
        // 600 ms.
        return "<!doctype html><meta name=viewport content='width=device-width'><body style='font:18px sans-serif;background:#05070F;color:#fff;display:grid;place-items:center;height:90vh;text-align:center'><p>"
            + (ok
                ? "Connected. You can go back to Vesta Agent. / \u0645\u062a\u0635\u0644 \u0634\u062f\u060c \u0628\u0647 \u0648\u0633\u062a\u0627 \u0628\u0631\u06af\u0631\u062f\u06cc\u062f."
                : "Sign-in was not completed. Go back to Vesta Agent and try again.")
            + "</p><script>setTimeout(function(){location.href='intent://oauth#Intent;scheme=vesta;package=app.myagent.mobile;end'},600)</script></body>";
    }
}
