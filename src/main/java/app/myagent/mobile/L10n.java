package app.myagent.mobile;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * UI language helper for the native layer. The choice is persisted in
 * preferences and applied by creating a Context for the chosen tag — no
 * Activity recreation needed for Java-rendered surfaces.
 */
public final class L10n {

    private L10n() {}

    static final String PREFS = "va_l10n";

    /** Persist the explicit choice: BCP-47 tag ("de"/"pt-BR") or "auto". */
    static void set(Context c, String tag) {
        // Null is stored as an empty string, which means no choice and makes ctx() fall back to
        // English.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("lang", tag == null ? "" : tag).apply();
    }

    /** Stored tag; empty = not chosen yet, "auto" = follow system. */
    static String lang(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("lang", "");
    }

    /**
     * A Context whose resources resolve in the chosen language. "auto" → plain
     * context (system locale); unset → English fallback; a tag → that
     * locale forced (so values-de is used even if the system is English).
     */
    static Context ctx(Context c) {
        String tag = lang(c);
        // "auto" returns the caller's context unchanged, so the system locale applies.
        if ("auto".equals(tag)) return c;
        // An unset choice forces English rather than following the system.
        if (tag == null || tag.isEmpty()) tag = "en";
        Configuration cfg =
                new Configuration(c.getResources().getConfiguration());
        Locale loc = Locale.forLanguageTag(tag);
        cfg.setLocale(loc);
        cfg.setLayoutDirection(loc); // RTL languages.
        return c.createConfigurationContext(cfg);
    }

    static String s(Context c, int id) {
        // Builds a fresh configuration context on every lookup.
        return ctx(c).getString(id);
    }
}
