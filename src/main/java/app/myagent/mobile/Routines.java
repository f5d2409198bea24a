/*
 * Keeps the device's list of routines as a JSON array in private preferences, schedules each
 * enabled routine's next run and stores a short queue of run results. Scheduling flows from sync
 * or rescheduleAll through enqueue, which computes the next time with nextAt and then registers
 * both a unique WorkManager job and an alarm. RoutineWorker later reads back the id and time
 * passed in the job data and uses find, addResult and enqueue. seal and open turn a string into a
 * prefixed, encoded form and back, using an AES key held in the Android keystore.
 */
package app.myagent.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class Routines {
  static final String PREFS = "va_routines";
  private static final String ALIAS = "va_routines_v1";
  static final String TAG = "va_routine";

  private Routines() {}

  static SharedPreferences prefs(Context ctx) {
    return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Returns the stored key under ALIAS, or creates a 256-bit AES/GCM key with no padding on first
   * use, so every later seal and open uses the same key.
   */
  private static SecretKey key() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    if (ks.containsAlias(ALIAS)) return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
    KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    kg.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256).build());
    return kg.generateKey();
  }

  static String seal(String v) {
    try {
      if (v == null || v.isEmpty()) return "";
      // Below API 23 the keystore cannot generate AES keys, so the value is kept with a "p:"
      // prefix that open strips.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "p:" + v; // فقط اندروید خیلی قدیمی
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, key());
      byte[] encrypted = c.doFinal(v.getBytes(StandardCharsets.UTF_8));
      // The result has the form "g:IV:ciphertext", both in Base64 without line breaks; any failure
      // yields an empty string instead of an exception.
      return "g:" + Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":"
          + Base64.encodeToString(encrypted, Base64.NO_WRAP);
    } catch (Exception e) {
      return "";
    }
  }

  static String open(String v) {
    try {
      if (v == null || v.isEmpty()) return "";
      if (v.startsWith("p:")) return v.substring(2);
      // Base64 never contains ':', so parts[1] is the IV and parts[2] the ciphertext written by
      // seal; malformed or undecryptable input falls through to the empty string.
      String[] parts = v.split(":");
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
      return new String(c.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Unreadable or missing JSON gives an empty array, so callers never get null.
   */
  static JSONArray list(Context ctx) {
    try { return new JSONArray(prefs(ctx).getString("routines", "[]")); }
    catch (Exception e) { return new JSONArray(); }
  }

  /**
   * Returns the first entry with a matching id; id must be non-null.
   */
  static JSONObject find(Context ctx, String id) {
    JSONArray arr = list(ctx);
    for (int i = 0; i < arr.length(); i++) {
      JSONObject r = arr.optJSONObject(i);
      if (r != null && id.equals(r.optString("id"))) return r;
    }
    return null;
  }

  /**
   * زمان بعدی روال: اولین زمانِ فهرست که بعد از اکنون است؛ وگرنه برای تکرار روی شبکهٔ زمانی
   * (anchor + k·every) بنا می‌شود. صفر یعنی نوبت بعدی ندارد.
   */
  static long nextAt(JSONObject r, long now) {
    JSONArray times = r.optJSONArray("times");
    if (times != null) {
      for (int i = 0; i < times.length(); i++) {
        long t = times.optLong(i);
        // Only times more than one second in the future count, so a run that just fired is not
        // picked again.
        if (t > now + 1000) return t;
      }
    }
    long every = r.optLong("every_ms", 0);
    if (every >= 900000) {
      long anchor = r.optLong("anchor", now);
      // k is the first grid step past now plus one second, at least 1. Example: anchor 0, every
      // 900000, now 1000000 gives ceil(1001000/900000) = 2, so 1800000.
      long k = Math.max(1, (long) Math.ceil((double) (now - anchor + 1000) / every));
      return anchor + every * k;
    }
    return 0;
  }

  /** یادآور است؟ */
  static boolean isReminder(JSONObject r) {
    return "reminder".equals(r.optString("kind")) || r.optBoolean("reminder", false);
  }

  /** نوبت بعد روال فعال را هم در WorkManager و هم با آلارم زمان‌بندی می‌کند. */
  static void enqueue(Context ctx, JSONObject r) {
    // Routines count as enabled unless "enabled" is explicitly false.
    if (!r.optBoolean("enabled", true)) return;
    long at = nextAt(r, System.currentTimeMillis());
    String id = r.optString("id");
    if (at <= 0) return;
    // Non-reminder jobs require a network connection; reminders run offline.
    boolean work = !isReminder(r);
    runAt(ctx, id, at, Math.max(0, at - System.currentTimeMillis()), work);
    // آلارم دقیق نوبت بعد، در کنار کار WorkManager
    AlarmReceiver.set(ctx, id, at);
  }

  static void runAt(Context ctx, String id, long at, long delay, boolean needNet) {
    Constraints.Builder constraints = new Constraints.Builder();
    if (needNet) constraints.setRequiredNetworkType(NetworkType.CONNECTED);
    OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(RoutineWorker.class)
        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
        .setInputData(new Data.Builder().putString("id", id).putLong("at", at).build())
        .setConstraints(constraints.build()).addTag(TAG).build();
    // The unique name per id with REPLACE leaves at most one pending job for each routine.
    WorkManager.getInstance(ctx).enqueueUniqueWork(TAG + ":" + id,
        ExistingWorkPolicy.REPLACE, req);
  }

  /** نوبت بعد همهٔ روال‌ها دوباره ساخته می‌شود. */
  static void rescheduleAll(Context ctx) {
    JSONArray arr = list(ctx);
    for (int i = 0; i < arr.length(); i++) {
      JSONObject r = arr.optJSONObject(i);
      if (r != null) enqueue(ctx, r);
    }
  }

  static void sync(Context ctx, JSONArray routines, JSONObject llm) {
    SharedPreferences.Editor editor = prefs(ctx).edit().putString("routines", routines.toString());
    editor.remove("llm").remove("llm_key");
    editor.apply();
    // Old jobs and alarms are cleared before re-enqueueing, so removed routines stop running.
    WorkManager.getInstance(ctx).cancelAllWorkByTag(TAG);
    AlarmReceiver.cancelAll(ctx);
    for (int i = 0; i < routines.length(); i++) {
      JSONObject r = routines.optJSONObject(i);
      if (r != null) enqueue(ctx, r);
    }
  }

  /** صف کوچک نتایج اجرای روال‌ها. */
  static synchronized void addResult(Context ctx, JSONObject res) {
    try {
      JSONArray queue = new JSONArray(prefs(ctx).getString("results", "[]"));
      queue.put(res);
      while (queue.length() > 50) queue.remove(0); // فقط ۵۰ نتیجهٔ آخر می‌ماند
      prefs(ctx).edit().putString("results", queue.toString()).apply();
    } catch (Exception ignored) {}
  }

  /** برداشت یکجای نتایج و خالی کردن صف. */
  static synchronized JSONArray takeResults(Context ctx) {
    try {
      // Read and reset happen inside the same lock as addResult, so a result added in this process
      // cannot slip between them.
      JSONArray r = new JSONArray(prefs(ctx).getString("results", "[]"));
      prefs(ctx).edit().putString("results", "[]").apply();
      return r;
    } catch (Exception e) { return new JSONArray(); }
  }
}
