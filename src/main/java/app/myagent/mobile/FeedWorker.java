/*
 * Polls a signed JSON feed in the background, turns its pushed announcements into notifications
 * and posts a one-time update nudge. Settings live in the va_feed preferences: schedule reads the
 * on flag and URL to enqueue or cancel a unique periodic job, and doWork reads the same prefs to
 * build the query, choose a server and check the signature key. doWork tries the saved root then
 * fallback roots, reads at most about 512 KiB, verifies the Ed25519 signature, rejects stale or
 * rolled-back payloads by timestamp, then delivers announcements and the update card. On success
 * it stores the feed timestamp and the root that answered.
 */
package app.myagent.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.crypto.tink.subtle.Ed25519Verify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Periodically polls the signed feed: pushed announcements and the update nudge. */
public class FeedWorker extends Worker {

    /**
     * Preference file shared by schedule and doWork; keys used include on, url, urls, pub, v,
     * lang, ch, ts, upd_on and upd_seen.
     */
    static final String PREFS = "va_feed";
    /**
     * Unique work name, so enqueue and cancel always address the same single periodic job.
     */
    static final String WORK = "va_feed_poll";

    public FeedWorker(Context ctx, WorkerParameters p) {
        super(ctx, p);
    }

    /**
     * Turning the feed off, or clearing its URL, cancels the job instead of scheduling it.
     */
    static void schedule(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!p.getBoolean("on", false) || p.getString("url", "").isEmpty()) {
            WorkManager.getInstance(ctx).cancelUniqueWork(WORK);
            return;
        }
        // The 5-minute flex lets each run fall in the last 5 minutes of its 15-minute period;
        // retries back off linearly in 2-minute steps.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(FeedWorker.class,
                15, TimeUnit.MINUTES, 5, TimeUnit.MINUTES)   // 15m is the WorkManager minimum
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.LINEAR, 2, TimeUnit.MINUTES)
                .build();
        // UPDATE keeps an already enqueued job and swaps in the new request, so calling schedule
        // repeatedly does not duplicate work.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(WORK,
                ExistingPeriodicWorkPolicy.UPDATE, req);
    }

    /* X.509 SubjectPublicKeyInfo prefix for an Ed25519 public key. */
    private static final byte[] ED_PREFIX = new byte[]{
            0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00};

    /** Verify a base64 Ed25519 signature against a base64 raw public key. API 33+ has Ed25519 built in; below, Tink does the check. */
    static boolean verify(String payload, String sigB64, String pubB64) {
        try {
            byte[] pub = Base64.decode(pubB64, Base64.NO_WRAP);
            // A key that does not decode to exactly 32 bytes is rejected before any crypto runs.
            if (pub.length != 32) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The platform KeyFactory needs an X.509 encoding, so the raw key is appended to
                // the fixed prefix.
                byte[] der = new byte[ED_PREFIX.length + 32];
                System.arraycopy(ED_PREFIX, 0, der, 0, ED_PREFIX.length);
                System.arraycopy(pub, 0, der, ED_PREFIX.length, 32);
                PublicKey key = KeyFactory.getInstance("Ed25519")
                        .generatePublic(new X509EncodedKeySpec(der));
                Signature s = Signature.getInstance("Ed25519");
                s.initVerify(key);
                s.update(payload.getBytes(StandardCharsets.UTF_8));
                return s.verify(Base64.decode(sigB64, Base64.NO_WRAP));
            }
            try {
                // Tink signals a bad signature by throwing GeneralSecurityException rather than
                // returning false, hence returning true after the call.
                new Ed25519Verify(pub)
                        .verify(Base64.decode(sigB64, Base64.NO_WRAP),
                                payload.getBytes(StandardCharsets.UTF_8));
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        } catch (Exception e) {
            return false;  // any failure (incl. missing Ed25519 provider) = not verified
        }
    }

    /** Pure: should the update card be notified? Only for a well-formed
     *  x.y.z version that is newer than the current one and not yet seen. */
    static boolean updateToNotify(boolean recommended, String latest, String current, String seen, boolean toggle) {
        if (!toggle || !recommended) return false;
        // Each part is capped at three digits; "1.10.0" against current "1.9.1" with seen ""
        // passes every check and returns true.
        if (latest == null || !latest.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) return false;
        if (latest.equals(seen)) return false;
        return cmpVer(latest, current) > 0;
    }

    /** compares the first three numeric parts; missing or non-numeric parts count as 0 */
    static int cmpVer(String a, String b) {
        // Splitting on dot or hyphen means "1.2.3-beta" yields four parts, of which only the first
        // three are compared.
        String[] x = (a == null ? "0" : a).split("[.-]"), y = (b == null ? "0" : b).split("[.-]");
        for (int i = 0; i < 3; i++) {
            int xi = i < x.length ? num(x[i]) : 0, yi = i < y.length ? num(y[i]) : 0;
            // Example: "1.10.0" vs "1.9.2" is equal at index 0, then 10 > 9 at index 1, so 1.
            if (xi != yi) return xi < yi ? -1 : 1;
        }
        return 0;
    }
    private static int num(String s) {
        // Everything from the first non-digit is dropped, so "3rc1" gives 3 and "rc1" gives ""
        // which fails to parse and counts as 0.
        try { return Integer.parseInt(s.replaceAll("\\D.*$", "")); } catch (Exception e) { return 0; }
    }

    /** Post the update nudge; the tap opens the given link if safe, else the download page. */
    static boolean notifyUpdate(Context ctx, String version, String url) {
        if (!PushRegistry.safeLink(url)) url = "https://vesta.example/download/";
        String body = String.format(L10n.s(ctx, R.string.notif_update_body_site), version);
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The result of postNews is returned so doWork records the version as seen only after a
        // successful post.
        return Notifier.postNews(ctx, 4900, L10n.s(ctx, R.string.notif_update_title), body, tap);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A disabled feed ends as success, not retry, so WorkManager does not back off and retry.
        if (!p.getBoolean("on", false)) return Result.success();
        try {
            HttpURLConnection c = null;
            String base = null;
            // Any channel other than "beta" is sent as stable.
            String qs = "?os=android&v=" + URLEncoder.encode(p.getString("v", ""), "UTF-8")
                    + "&lang=" + URLEncoder.encode(p.getString("lang", "en"), "UTF-8")
                    + "&ch=" + ("beta".equals(p.getString("ch", "")) ? "beta" : "stable");
            // Ordered: the saved root first, then the fallbacks. The signature
            // stays the only trust source across this endpoint list.
            LinkedHashSet<String> roots = new LinkedHashSet<>();
            // LinkedHashSet keeps insertion order and drops duplicates, so the saved root is tried
            // first and a fallback equal to it is not tried twice.
            roots.add(p.getString("url", ""));
            for (String root : p.getString("urls", "").split("\n"))
                if (root.matches("https://[A-Za-z0-9.-]+(:\\d+)?"))
                    roots.add(root);
            // Drops the empty entry left when no root is saved.
            roots.remove("");
            for (String root : roots) {
                try {
                    HttpURLConnection next = (HttpURLConnection)
                            new URL(root + "/v1/feed" + qs).openConnection();
                    // With several roots the connect timeout drops from 15 s to 6 s so one
                    // unreachable host does not eat the run.
                    next.setConnectTimeout(roots.size() > 1 ? 6_000 : 15_000);
                    next.setReadTimeout(20_000);
                    int code = next.getResponseCode();
                    // A 5xx moves on to the next root; any other code, including 4xx, ends the
                    // search with that root.
                    if (code >= 500) { next.disconnect(); continue; }
                    c = next; base = root; break;
                } catch (IOException e) {
                    // unreachable root: try the next one
                }
            }
            // When no root answered, the job retries while its attempt count is 0, 1 or 2, then
            // gives up until the next period.
            if (c == null) return getRunAttemptCount() < 3 ? Result.retry() : Result.success();
            if (c.getResponseCode() != 200) { c.disconnect(); return Result.success(); }
            InputStream is = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            // The loop stops once the buffer reaches 512 KiB, so a huge body is cut off and then
            // fails JSON parsing below.
            try { while ((n = is.read(buf)) > 0 && bos.size() < 512 * 1024) bos.write(buf, 0, n); }
            finally { is.close(); c.disconnect(); }
            JSONObject env = new JSONObject(bos.toString("UTF-8"));

            String payload = env.optString("payload"), sig = env.optString("sig");
            if (!verify(payload, sig, p.getString("pub", ""))) return Result.success(); // forgery: ignored, never notified

            JSONObject doc = new JSONObject(payload);
            long ts = doc.optLong("ts");
            long now = System.currentTimeMillis() / 1000;
            // Reject a wrong kind, a rolled-back, future-dated or older-than-14-days feed.
            if (!"vesta-feed/1".equals(doc.optString("kind")) || ts < p.getLong("ts", 0) - 5
                    || ts > now + 600 || ts < now - 1_209_600) return Result.success();

            JSONArray anns = doc.optJSONArray("announcements");
            for (int i = 0; anns != null && i < anns.length(); i++) {
                JSONObject a = anns.optJSONObject(i);
                if (a == null || !a.optBoolean("push")) continue;
                PushRegistry.deliver(ctx, String.valueOf(a.opt("id")),
                        a.optString("title"), a.optString("body"), a.optString("url"));
            }

            // Update nudge: notify once per version string.
            JSONObject upd = doc.optJSONObject("update");
            String latest = upd == null ? "" : upd.optString("latest", "");
            // With no reported version in prefs, the build's own version name is the comparison
            // base.
            String cur = p.getString("v", ""); if (cur.isEmpty()) cur = BuildConfig.VERSION_NAME;
            if (upd != null && updateToNotify(upd.optBoolean("recommended"), latest, cur,
                    p.getString("upd_seen", ""), p.getBoolean("upd_on", true))
                    && notifyUpdate(ctx, latest, upd.optString("url", "")))
                p.edit().putString("upd_seen", latest).apply();

            // Saving the answering root makes it the first one tried on the next run.
            p.edit().putLong("ts", ts).putString("url", base).apply();  // monotonic anti-rollback
        } catch (IOException e) {
            // Network failures retry up to three times; parse and other errors fall through to
            // success and wait for the next period.
            if (getRunAttemptCount() < 3) return Result.retry();
        } catch (Exception ignored) {
        }
        return Result.success();
    }
}
