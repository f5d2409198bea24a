package app.myagent.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * نگهداری توکن‌های پوش سرویس‌های مختلف و تحویل پیام‌های خبر دریافتی به صورت اعلان.
 */
public final class PushRegistry {

    static final String PREFS = "va_push";

    /** سرویس‌های پشتیبانی‌شده. */
    static final String[] PROVIDERS = {
            "poll",
            "fcm",
            "pushe",
            "unifiedpush"
    };

    private PushRegistry() {}

    static boolean knownProvider(String provider) {
        for (String p : PROVIDERS) if (p.equals(provider)) return true;
        return false;
    }

    /** ثبت/به‌روزرسانی توکن یک سرویس؛ توکن خالی حذف می‌شود. */
    public static void onToken(Context ctx, String provider, String token) {
        // The "poll" provider has no token and tokens() always lists it, so it is never stored.
        // Unknown providers are dropped so no stray "tok_" keys get written.
        if (!knownProvider(provider) || "poll".equals(provider)) return;
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (token == null || token.isEmpty()) ed.remove("tok_" + provider);
        else ed.putString("tok_" + provider, token);
        // The flag is set on every accepted change, removals included, so takeDirty() reports the
        // change once.
        ed.putBoolean("dirty", true).apply();
    }

    /** توکن‌های ثبت‌شده؛ «poll» همیشه حاضر است. */
    static Map<String, String> tokens(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Map<String, String> out = new LinkedHashMap<>();
        // "poll" goes in first with an empty token. The LinkedHashMap keeps the remaining entries
        // in PROVIDERS order.
        out.put("poll", "");
        for (String prov : PROVIDERS) if (!"poll".equals(prov)) {
            String t = p.getString("tok_" + prov, "");
            if (!t.isEmpty()) out.put(prov, t);
        }
        return out;
    }

    /**
     * Reads the flag and clears it, so a given change is reported as true only once.
     */
    static boolean takeDirty(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean d = p.getBoolean("dirty", false);
        if (d) p.edit().putBoolean("dirty", false).apply();
        return d;
    }

    static final class Msg {
        String id, title, body, url;
    }

    /** پیام داده‌محور خبر را تجزیه و در صورت اعتبار به صورت اعلان تحویل می‌دهد. */
    public static boolean onMessage(Context ctx, Map<String, String> data) {
        Msg m = parse(data);
        if (m == null) return false;
        return deliver(ctx, m.id, m.title, m.body, m.url);
    }

    /** تجزیهٔ امن یک پیام: فقط فرم داده‌محور خبر پذیرفته می‌شود؛ بقیه رد می‌شوند. */
    static Msg parse(Map<String, String> data) {
        if (data == null || !"vesta-ann".equals(data.get("kind"))) return null;
        Msg m = new Msg();
        m.id = clip(data.get("ann_id"), 24);
        m.title = clip(data.get("title"), 120);
        m.body = clip(data.get("body"), 600);
        m.url = clip(data.get("url"), 300);
        if (m.title.isEmpty() && m.body.isEmpty()) return null;
        // The fallback id is derived from title and body, so the same text always gets the same
        // id. This lets the duplicate check in deliver() still match it.
        if (m.id.isEmpty() || !m.id.matches("[A-Za-z0-9_-]+")) m.id = "p" + Integer.toHexString((m.title + "\n" + m.body).hashCode());
        if (!safeLink(m.url)) m.url = ""; // فقط https مستقیم
        return m;
    }

    static String clip(String s, int max) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** پیوند ایمن: https و بدون userinfo/فاصله؛ هر چیز دیگر رد. */
    static boolean safeLink(String url) {
        if (url == null || !url.startsWith("https://") || url.length() > 300) return false;
        String rest = url.substring(8);
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        return !host.isEmpty() && !host.contains("@") && host.matches("[A-Za-z0-9.-]+(:\\d+)?");
    }

    /** تحویل یکنواخت خبر؛ هر شناسه فقط یک بار اعلان می‌شود. */
    static boolean deliver(Context ctx, String id, String title, String body, String url) {
        SharedPreferences feed = ctx.getSharedPreferences("va_feed", Context.MODE_PRIVATE);
        Set<String> seen = new HashSet<>(feed.getStringSet("seen", new HashSet<>()));
        if (seen.contains(id)) return false; // همین خبر قبلاً از هر مسیری رسیده
        seen.add(id);
        feed.edit().putStringSet("seen", seen).apply();
        Intent open = null;
        if (safeLink(url)) open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The mask keeps 10 bits, so notification ids fall in 5000–6023. Different ids can share a
        // slot and replace each other's notification.
        return Notifier.postNews(ctx, (id.hashCode() & 0x3ff) + 5000,
                title, body, open);
    }
}
