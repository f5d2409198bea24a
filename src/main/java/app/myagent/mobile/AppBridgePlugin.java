package app.myagent.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;
import android.webkit.WebView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Capacitor plugin exposing native features to the web layer: a secret store
 * backed by the Android Keystore (AES-GCM), inbound shares and links, speech,
 * notifications, file export, updates and the OAuth loopback listener.
 */
@CapacitorPlugin(
    name = "AppBridge",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class AppBridgePlugin extends Plugin {

    private static final String PREFS = "myagent_secure";
    private static final String ALIAS = "myagent_secrets_v1";

    // Last inbound payload that opened the app, delivered to the web side on demand.
    static volatile String pendingAction;
    static volatile String pendingText;
    static volatile String pendingSubject;

    // The single active recogniser.
    private SpeechRecognizer stt;
    private PluginCall sttCall;
    private static final long STT_TIMEOUT_MS = 60000;
    // Resolves through finishStt like every other ending. After a session has finished, sttCall is
    // null, so a late run resolves nothing.
    private final Runnable sttTimeout = () -> finishStt(new JSObject().put("text", "").put("error", SpeechRecognizer.ERROR_SPEECH_TIMEOUT));

    // TextToSpeech init is async; keep a queue until it's ready.
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private final ArrayList<Runnable> ttsWaiting = new ArrayList<>();
    // The speak call whose utterance is current; cleared when that utterance ends.
    private PluginCall ttsCall;

    private final Handler ui = new Handler(Looper.getMainLooper());

    // WebView being printed; held until the page has loaded.
    private WebView printView;

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key is created once under ALIAS and reused after that. If the entry is lost, a new
        // key is generated and every stored "g:" value stops decrypting, which secureGet reports
        // as an empty value plus an error name.
        if (ks.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        kg.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return kg.generateKey();
    }

    @PluginMethod
    public void secureSet(PluginCall call) {
        String k = call.getString("key");
        String v = call.getString("value", "");
        if (k == null) { call.reject("key required"); return; }
        try {
            // An empty or missing value deletes the entry, so secureGet returns "" both for an
            // empty value and for a key never set.
            if (v == null || v.isEmpty()) { prefs().edit().remove(k).apply(); call.resolve(); return; }
            // Keystore-backed AES keys need API 23, so older devices store the value unencrypted
            // behind the "p:" prefix, which secureGet returns as it is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { prefs().edit().putString(k, "p:" + v).apply(); call.resolve(); return; }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed here, so the cipher makes a fresh one for every encryption. It has
            // to be read back with getIV() and stored next to the ciphertext.
            c.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = c.doFinal(v.getBytes(StandardCharsets.UTF_8));
            // Stored as "g:" + IV + ":" + ciphertext, each in Base64 with NO_WRAP. The standard
            // Base64 alphabet has no ':' and NO_WRAP adds no line breaks, so secureGet's
            // split(":") yields exactly three parts. doFinal appends the GCM tag to the end of the
            // ciphertext.
            String enc = "g:" + Base64.encodeToString(c.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
            prefs().edit().putString(k, enc).apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("secure storage failed: " + e.getClass().getSimpleName());
        }
    }

    @PluginMethod
    public void secureGet(PluginCall call) {
        String k = call.getString("key");
        JSObject out = new JSObject();
        try {
            String enc = prefs().getString(k, null);
            // An absent key resolves "" without an error field; only a failed decryption adds one.
            if (enc == null) { out.put("value", ""); call.resolve(out); return; }
            if (enc.startsWith("p:")) { out.put("value", enc.substring(2)); call.resolve(out); return; }
            // g:<iv>:<ct>
            String[] parts = enc.split(":");
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 bits matches the default GCM tag length used when encrypting. A different length
            // here makes every stored value fail to decrypt.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
            // A changed ciphertext, a wrong IV or a regenerated key makes doFinal throw. The catch
            // below then resolves an empty value with the exception name instead of rejecting.
            byte[] pt = c.doFinal(Base64.decode(parts[2], Base64.NO_WRAP));
            out.put("value", new String(pt, StandardCharsets.UTF_8));
            call.resolve(out);
        } catch (Exception e) {
            out.put("value", "");
            out.put("error", e.getClass().getSimpleName());
            call.resolve(out);
        }
    }

    @PluginMethod
    public void getShared(PluginCall call) {
        JSObject out = new JSObject();
        if (pendingAction != null) {
            out.put("action", pendingAction);
            if (pendingText != null) out.put("text", pendingText);
            if (pendingSubject != null) out.put("subject", pendingSubject);
        }
        // Delivery is one-shot: all three fields are cleared even when nothing was pending, so a
        // second call resolves an empty object.
        pendingAction = null; pendingText = null; pendingSubject = null;
        call.resolve(out);
    }

    /**
     * Whether biometric unlock can be offered. API 29+ asks BiometricManager;
     * API 28 requires a secure lock screen and a fingerprint sensor.
     */
    @PluginMethod
    public void biometricAvailable(PluginCall call) {
        JSObject out = new JSObject();
        boolean ok = false;
        try {
            android.app.KeyguardManager km = (android.app.KeyguardManager) getContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager bm = getContext().getSystemService(BiometricManager.class);
                // The no-argument canAuthenticate is the API 29 form; any result other than
                // BIOMETRIC_SUCCESS counts as unavailable.
                ok = bm != null && bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && km != null && km.isDeviceSecure()
                && getContext().getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT)) {
                ok = true;
            }
        } catch (Exception e) { ok = false; }
        out.put("available", ok);
        call.resolve(out);
    }

    /**
     * Prompt for biometric auth. Resolves {ok:true} on success, or {ok:false}
     * (with an error string on an authentication error) when it fails or the
     * "use PIN" button is pressed, so callers can fall back to the in-app PIN.
     * Rejects below API 28 or when the prompt can't be shown.
     */
    @PluginMethod
    public void biometric(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) { call.reject("not supported"); return; }
        String title = call.getString("title", "Unlock");
        getActivity().runOnUiThread(() -> {
            try {
                BiometricPrompt.Builder b = new BiometricPrompt.Builder(getContext())
                        .setTitle(title);
                // build() requires a negative button here. Pressing it resolves ok false, so the
                // web side falls back to the PIN.
                b.setNegativeButton(L10n.s(getContext(), R.string.use_pin),
                        getContext().getMainExecutor(), (d, w) -> {
                    JSObject r = new JSObject(); r.put("ok", false); call.resolve(r);
                });
                b.build().authenticate(new android.os.CancellationSignal(),
                    getContext().getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        JSObject o = new JSObject(); o.put("ok", true); call.resolve(o);
                    }
                    // A rejected biometric alone does not end the call; only success, an error or
                    // the negative button resolve it.
                    @Override public void onAuthenticationError(int code, CharSequence msg) {
                        JSObject o = new JSObject(); o.put("ok", false); o.put("error", String.valueOf(msg)); call.resolve(o);
                    }
                });
            } catch (Exception e) { call.reject("biometric failed"); }
        });
    }

    /** Save base64 data to Downloads (the app's own Downloads folder before Android 10). */
    @PluginMethod
    public void saveFile(PluginCall call) {
        // Sanitize the caller-provided name so it can't contain path separators
        // or traversal segments; fall back to a safe default if it ends up empty.
        String name = call.getString("name", "my-agent-backup.json");
        // Keeps letters, digits, '.', '_', space and '-', then strips leading dots and spaces. For
        // example "../etc/a.json" becomes ".._etc_a.json" and then "_etc_a.json".
        name = name.replaceAll("[^\\p{L}\\p{N}._ -]", "_").replaceAll("^[. ]+", "");
        if (name.isEmpty()) name = "my-agent-export.txt";
        String mime = call.getString("mime", "application/json");
        String b64 = call.getString("data", "");
        byte[] data;
        // Malformed Base64 throws here and is turned into a rejection before anything is written.
        try { data = Base64.decode(b64, Base64.DEFAULT); } catch (Exception e) { call.reject("bad data"); return; }
        try {
            String where;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                Uri uri = getContext().getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("insert failed");
                try (OutputStream os = getContext().getContentResolver().openOutputStream(uri)) { os.write(data); }
                where = "Downloads/" + name;
            } else {
                File dir = getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS);
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
                where = f.getAbsolutePath();
            }
            JSObject out = new JSObject(); out.put("path", where); call.resolve(out);
        } catch (Exception e) {
            call.reject("could not save the file: " + e.getMessage());
        }
    }

    /** Render a title and markdown to a PDF with PdfMaker, returned as base64 for saveFile. */
    @PluginMethod
    public void makePdf(PluginCall call) {
        try {
            byte[] pdf = PdfMaker.make(call.getString("title", ""), call.getString("markdown", ""));
            JSObject out = new JSObject(); out.put("data", Base64.encodeToString(pdf, Base64.NO_WRAP));
            call.resolve(out);
        } catch (Exception e) { call.reject(L10n.s(getContext(), R.string.err_pdf)); }
    }

    /**
     * Write an automatic backup under Downloads/VestaAgent/, replacing a
     * same-named file. Only names starting with vesta-auto- are accepted.
     */
    @PluginMethod
    public void autoBackup(PluginCall call) {
        // Sanitising runs before the prefix check, so the check applies to the name actually
        // written.
        String name = call.getString("name", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (!name.startsWith("vesta-auto-")) { call.reject("bad name"); return; }
        final String TREE = "VestaAgent";
        final String MIME = "application/json";
        byte[] data;
        // Unlike saveFile, the data arrives as plain text and is written as UTF-8, not
        // Base64-decoded.
        try { data = call.getString("data", "").getBytes("UTF-8"); } catch (Exception e) { call.reject("bad data"); return; }
        try {
            String where;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The trailing '/' matches the form in which MediaStore stores RELATIVE_PATH, so
                // the equality test in the delete finds earlier backups.
                String rel = android.os.Environment.DIRECTORY_DOWNLOADS + "/" + TREE + "/";
                android.content.ContentResolver cr = getContext().getContentResolver();
                // One file per name: replace any same-named backup in this dir.
                cr.delete(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        android.provider.MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                                + android.provider.MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                        new String[]{ name, rel });
                android.content.ContentValues cv = new android.content.ContentValues();
                cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, MIME);
                cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, rel);
                Uri uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) throw new Exception("insert failed");
                try (OutputStream os = cr.openOutputStream(uri)) { os.write(data); }
                where = "Downloads/" + TREE + "/" + name;
            } else {
                File dir = new File(getContext().getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), TREE);
                // The mkdirs result is ignored; if the directory is missing, the stream below
                // throws and the call rejects.
                dir.mkdirs();
                File f = new File(dir, name);
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(data); }
                where = f.getAbsolutePath();
            }
            JSObject out = new JSObject(); out.put("path", where); call.resolve(out);
        } catch (Exception e) {
            call.reject("could not save the backup: " + e.getMessage());
        }
    }

    // ---- Speech-to-text (SpeechRecognizer) ----

    /** Tear down the active recogniser and resolve the pending listen call exactly once. */
    private void finishStt(JSObject result) {
        // The timeout is removed first so a timer left over from this session can't end the next
        // one. The fields are swapped out before cancel/destroy, so listener callbacks that still
        // arrive see stt != s and are ignored, and the call resolves at most once.
        ui.removeCallbacks(sttTimeout);
        SpeechRecognizer s = stt; PluginCall c = sttCall;
        stt = null; sttCall = null;
        // Each step has its own try, so a failing cancel still lets destroy run.
        if (s != null) { try { s.cancel(); } catch (Exception ignored) {} try { s.destroy(); } catch (Exception ignored) {} }
        if (c != null) c.resolve(result);
    }

    /** Run the task once the TextToSpeech engine has initialised, creating the engine on first use. */
    private synchronized void withTts(Runnable run) {
        if (ttsReady) { run.run(); return; }
        ttsWaiting.add(run);
        // An engine whose init emptied the queue without becoming ready has failed; a new one is made.
        if (tts != null && ttsWaiting.size() > 1) return; // initialisation already in progress
        tts = new TextToSpeech(getContext(), status -> {
            // Tasks run even when initialisation failed, so each one must check ttsReady itself.
            // The list is copied and cleared first, under the same lock as withTts, so a task that
            // calls withTts again doesn't change it mid-iteration and none added meanwhile is lost.
            ArrayList<Runnable> w;
            synchronized (this) {
                ttsReady = (status == TextToSpeech.SUCCESS);
                w = new ArrayList<>(ttsWaiting); ttsWaiting.clear(); // run after init so speak() is legal
            }
            for (Runnable r : w) r.run();
        });
    }

    /**
     * Speak text aloud with the on-device engine. Resolves {done:true} once the
     * utterance finishes, or {done:false} on error/interruption. Optional lang
     * (BCP-47) picks the locale and falls back to the system default; with
     * strict set, an unsupported language resolves {done:false} without speaking.
     * Empty text resolves at once; rejects when no engine could be initialised.
     */
    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        String lang = call.getString("lang", "");
        float rate = call.getFloat("rate", 1.0f);
        if (text == null || text.trim().isEmpty()) { call.resolve(); return; }
        withTts(() -> {
            if (!ttsReady) { call.reject("No text-to-speech engine is installed on this phone."); return; }
            Locale l = (lang != null && !lang.isEmpty()) ? Locale.forLanguageTag(lang) : Locale.getDefault();
            int langResult = tts.setLanguage(l);
            JSObject out = new JSObject();
            // LANG_AVAILABLE is the lowest success level; country and variant matches rank above
            // it, and missing data or an unsupported language rank below it.
            out.put("langSupported", langResult >= TextToSpeech.LANG_AVAILABLE);
            if (call.getBoolean("strict", false) && langResult < TextToSpeech.LANG_AVAILABLE) {
                out.put("done", false); call.resolve(out); return;
            }
            // The rate is clamped to 0.5..2.0: 3.0 becomes 2.0, 0.2 becomes 0.5, and 1.0 is
            // unchanged.
            tts.setSpeechRate(Math.max(0.5f, Math.min(2.0f, rate)));
            // Pick the best installed voice for this language.
            try {
                if (langResult >= TextToSpeech.LANG_AVAILABLE && tts.getVoices() != null) {
                    android.speech.tts.Voice best = null; int bestScore = -1;
                    // Scoring worked through with the platform quality levels, which are 100
                    // apart: an on-device NORMAL voice (300 + 150 = 450) beats a network HIGH one
                    // (400) but loses to a network VERY_HIGH one (500). The country bonus of 50 is
                    // given only when the requested locale names a country, so a plain "de" never
                    // earns it. On a tie the first voice seen is kept, because the test is
                    // strictly greater.
                    for (android.speech.tts.Voice v : tts.getVoices()) {
                        if (v.getLocale() == null || !v.getLocale().getLanguage().equals(l.getLanguage())) continue;
                        // Voices flagged "notInstalled" would need a download before they can
                        // speak, so they are skipped.
                        if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                        // Prefer on-device (no network) voices, then quality, then an exact
                        // country match.
                        int sc = v.getQuality() + (v.isNetworkConnectionRequired() ? 0 : 150)
                                + ((!l.getCountry().isEmpty() && l.getCountry().equals(v.getLocale().getCountry())) ? 50 : 0);
                        if (sc > bestScore) { bestScore = sc; best = v; }
                    }
                    if (best != null) tts.setVoice(best);
                }
            } catch (Exception ignored) { /* fall back to the engine default voice */ }
            final String id = "u" + System.nanoTime(); // unique per utterance
            // QUEUE_FLUSH drops an utterance still speaking, whose callbacks reach only the listener
            // set below, so its call ends here as interrupted.
            PluginCall flushed = ttsCall; ttsCall = call;
            if (flushed != null) flushed.resolve(new JSObject().put("done", false).put("interrupted", true));
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override public void onStart(String i) {}
                // The id check keeps callbacks for any other utterance from resolving this call.
                @Override public void onDone(String i) { if (id.equals(i)) { ttsCall = null; out.put("done", true); call.resolve(out); } }
                @Override public void onError(String i) { if (id.equals(i)) { ttsCall = null; out.put("done", false); call.resolve(out); } }
                @Override public void onStop(String i, boolean interrupted) { if (id.equals(i)) { ttsCall = null; out.put("done", false); out.put("interrupted", true); call.resolve(out); } }
            });
            android.os.Bundle params = new android.os.Bundle();
            String t = text;
            if (t.length() > 3900) t = t.substring(0, 3900); // engine text limit guard
            // QUEUE_FLUSH drops whatever is still queued or speaking before this text starts.
            tts.speak(t, TextToSpeech.QUEUE_FLUSH, params, id);
        });
    }

    @PluginMethod
    public void stopSpeaking(PluginCall call) {
        // Stopping fires onStop for the current utterance, so its speak call resolves with done
        // false and interrupted.
        if (tts != null) tts.stop();
        call.resolve();
    }

    /** Apply the proxy settings in the call data through ProxyManager. */
    @PluginMethod
    public void setProxy(PluginCall call) {
        try {
            org.json.JSONObject p = new org.json.JSONObject(call.getData().toString());
            String applied = ProxyManager.apply(getContext(), p, true);
            JSObject out = new JSObject();
            out.put("applied", applied);
            out.put("needsNative", ProxyManager.needsNative());
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Proxy settings not applied: " + e.getMessage());
        }
    }

    /** Persist the UI language and relabel native surfaces that are built outside the web layer. */
    @PluginMethod
    public void setLang(PluginCall call) {
        String code = call.getString("lang", "");
        // An unchanged language returns early and skips relabelling the widgets, channels and
        // island service.
        if (code.equals(L10n.lang(getContext()))) { call.resolve(); return; }
        L10n.set(getContext(), code);
        // Widgets are rendered from RemoteViews, not from the WebView.
        AskWidgetProvider.refreshAll(getContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Rename the existing notification channels in the new language.
            android.app.NotificationManager nm = (android.app.NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // Each channel id here is paired by index with the string in res, so both arrays must
            // keep the same order.
            String[][] ch = {
                {"agent_updates", "notif_tasks_channel"},
                {"phone_control", "notif_phone_channel"},
                {"screen_share", "screen_share_channel"},
                {"va_island", "island_channel"},
                {"vesta_wake", "wake_channel"},
                {"vesta_news", "notif_news_channel"}
            };
            int[] res = {R.string.notif_tasks_channel, R.string.notif_phone_channel,
                R.string.screen_share_channel, R.string.island_channel, R.string.wake_channel,
                R.string.notif_news_channel};
            for (int i = 0; nm != null && i < ch.length; i++) {
                android.app.NotificationChannel c = nm.getNotificationChannel(ch[i][0]);
                // Calling createNotificationChannel again with an existing id updates its name;
                // channels that don't exist yet are skipped.
                if (c != null) { c.setName(L10n.s(getContext(), res[i])); nm.createNotificationChannel(c); }
            }
        }
        if (IslandService.alive) {
            // Ask the running island service to relabel itself.
            try {
                // startService may throw when the app is not allowed to start services; the
                // relabel is then skipped.
                getContext().startService(new Intent(getContext(), IslandService.class).setAction("relabel"));
            } catch (Exception ignored) {}
        }
        call.resolve();
    }

    /** Post a system notification through Notifier; chatId and channelName are optional. */
    @PluginMethod
    public void notify(PluginCall call) {
        // The default id is the current time masked to a non-negative int. Two calls in the same
        // millisecond get the same id, so the later one replaces the earlier.
        int id = call.getInt("id", (int) (System.currentTimeMillis() & Integer.MAX_VALUE));
        String title = call.getString("title");
        String body = call.getString("body");
        String chatId = call.getString("chatId");
        String channel = call.getString("channelName"); // optional human channel label
        boolean posted = Notifier.post(getContext(), id, title, body, chatId, channel);
        JSObject out = new JSObject();
        out.put("shown", posted);
        call.resolve(out);
    }

    /** Ensure POST_NOTIFICATIONS (API 33+); below that it's a normal permission. */
    @PluginMethod
    public void notifyPermission(PluginCall call) {
        // Below API 33 there is no runtime prompt; the result comes from Notifier.allowed, which
        // still reflects the user's setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "notifPermCallback");
            return;
        }
        JSObject out = new JSObject();
        out.put("granted", Notifier.allowed(getContext()));
        call.resolve(out);
    }

    @PermissionCallback
    private void notifPermCallback(PluginCall call) {
        JSObject out = new JSObject();
        out.put("granted", Notifier.allowed(getContext()));
        call.resolve(out);
    }

    /** The push tokens for the web layer to register; changed is true once after each change. */
    @PluginMethod
    public void pushTokens(PluginCall call) {
        JSObject out = new JSObject();
        out.put("tokens", new org.json.JSONObject(PushRegistry.tokens(getContext())));
        out.put("changed", PushRegistry.takeDirty(getContext()));
        call.resolve(out);
    }

    /** Ensure RECORD_AUDIO is granted; prompts via the system dialog if not. */
    @PluginMethod
    public void micPermission(PluginCall call) {
        if (getPermissionState("microphone") == PermissionState.GRANTED) {
            JSObject out = new JSObject(); out.put("granted", true); call.resolve(out); return;
        }
        requestPermissionForAlias("microphone", call, "micPermCallback");
    }

    @PermissionCallback
    private void micPermCallback(PluginCall call) {
        boolean granted = getPermissionState("microphone") == PermissionState.GRANTED;
        // If this was requested on behalf of listen(), continue or reject that pending call.
        if ("listen".equals(call.getMethodName())) {
            // A listen call whose prompt was superseded, or cancelled by stopListening, has
            // already been resolved as cancelled. Its late permission result is dropped here.
            if (pendingMicCall != call) return; // a newer listen() superseded this prompt
            pendingMicCall = null;
            // Re-entering listen checks the permission again and then starts the recogniser.
            if (granted) listen(call); else call.reject("Microphone permission was denied. Allow it in Android settings > Apps > Vesta Agent > Permissions.");
            return;
        }
        JSObject out = new JSObject(); out.put("granted", granted); call.resolve(out);
    }

    /** Single pending listen() permission flow so concurrent calls can't misroute a result. */
    private volatile PluginCall pendingMicCall;

    /** Run the recogniser. Resolves {text, error?} or {text, cancelled}. */
    @PluginMethod
    public void listen(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // Keep track so the permission callback finishes this specific call.
            PluginCall prev = pendingMicCall; pendingMicCall = call;
            // Only one listen call waits on the permission prompt at a time. The earlier one is
            // resolved as cancelled so its promise doesn't hang.
            if (prev != null) prev.resolve(new JSObject().put("text", "").put("cancelled", true));
            requestPermissionForAlias("microphone", call, "micPermCallback");
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            call.reject("Speech recognition is not available on this phone.");
            return;
        }
        String lang = call.getString("lang", "");
        // SpeechRecognizer must be created and driven on the main thread, so the whole session
        // runs through ui.
        ui.post(() -> {
            // A new session always replaces any in-flight one safely.
            finishStt(new JSObject().put("text", "").put("cancelled", true));
            // finishStt above has already resolved any previous session as cancelled before this
            // call takes its place.
            sttCall = call;
            SpeechRecognizer s;
            try {
                s = SpeechRecognizer.createSpeechRecognizer(getContext());
                stt = s;
            } catch (Exception e) {
                finishStt(new JSObject().put("text", "").put("error", SpeechRecognizer.ERROR_CLIENT));
                return;
            }
            s.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(android.os.Bundle params) {
                    // Events from a recogniser that has since been replaced are ignored by
                    // comparing against the current stt.
                    if (stt == s) notifyListeners("sttState", new JSObject().put("state", "ready"));
                }
                @Override public void onBeginningOfSpeech() {
                    if (stt == s) notifyListeners("sttState", new JSObject().put("state", "speech"));
                }
                @Override public void onRmsChanged(float rmsdB) {
                    if (stt == s) notifyListeners("sttLevel", new JSObject().put("db", rmsdB));
                }
                @Override public void onEndOfSpeech() {
                    if (stt == s) notifyListeners("sttState", new JSObject().put("state", "end"));
                }
                @Override public void onError(int error) {
                    if (stt != s) return;
                    JSObject o = new JSObject(); o.put("text", ""); o.put("error", error); finishStt(o);
                }
                @Override public void onResults(android.os.Bundle results) {
                    if (stt != s) return;
                    ArrayList<String> m = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    JSObject o = new JSObject();
                    o.put("text", (m != null && !m.isEmpty()) ? m.get(0) : "");
                    finishStt(o);
                }
                @Override public void onPartialResults(android.os.Bundle partial) {
                    ArrayList<String> m = partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    if (stt == s && m != null && !m.isEmpty()) notifyListeners("sttPartial", new JSObject().put("text", m.get(0)));
                }
                @Override public void onEvent(int type, android.os.Bundle params) {}
                @Override public void onBufferReceived(byte[] buffer) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            if (lang != null && !lang.isEmpty()) {
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, lang);
                // When the caller lists further languages (call.alt), enable language
                // detection and a balanced language switch among them on API 34+.
                ArrayList<String> allowed = new ArrayList<>();
                allowed.add(lang);
                try {
                    org.json.JSONArray extra = call.getArray("alt");
                    if (extra != null) for (int i = 0; i < extra.length(); i++) {
                        String code = extra.getString(i);
                        if (code != null && !code.isEmpty() && !allowed.contains(code)) allowed.add(code);
                    }
                } catch (Exception ignored) {}
                if (allowed.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // These extras are passed by their string names and sent only on API 34+, and
                    // only when at least one alternative language was given besides lang.
                    intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_DETECTION", true);
                    intent.putStringArrayListExtra("android.speech.extra.LANGUAGE_DETECTION_ALLOWED_LANGUAGES", allowed);
                    intent.putExtra("android.speech.extra.ENABLE_LANGUAGE_SWITCH", "balanced");
                    intent.putStringArrayListExtra("android.speech.extra.LANGUAGE_SWITCH_ALLOWED_LANGUAGES", allowed);
                }
            }
            try {
                // The timeout is armed only after startListening succeeded. After STT_TIMEOUT_MS
                // (one minute) the call resolves with an empty text.
                s.startListening(intent);
                // Never let a hung recogniser keep the call pending forever.
                ui.postDelayed(sttTimeout, STT_TIMEOUT_MS);
            } catch (Exception e) {
                finishStt(new JSObject().put("text", "").put("error", SpeechRecognizer.ERROR_CLIENT));
            }
        });
    }

    @PluginMethod
    public void stopListening(PluginCall call) {
        // Finish a still-pending permission-gated listen() too, so no promise hangs.
        PluginCall pending = pendingMicCall; pendingMicCall = null;
        // Clearing pendingMicCall first makes the permission callback drop that call, so it is
        // resolved exactly once.
        if (pending != null) pending.resolve(new JSObject().put("text", "").put("cancelled", true));
        // The active session ends on the main thread before stopListening itself resolves.
        ui.post(() -> { finishStt(new JSObject().put("text", "").put("cancelled", true)); call.resolve(); });
    }

    /** Render model-provided HTML in a separate preview activity instead of the app WebView. */
    @PluginMethod
    public void previewHtml(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                CanvasPreviewActivity.open(getActivity(), call.getString("html", ""));
                call.resolve();
            } catch (Exception e) { call.reject(e.getMessage()); }
        });
    }

    /** Print HTML (a chat export) via the Android Print Framework. */
    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html", "");
        String name = call.getString("name", "Vesta Agent chat").replaceAll("[^\\p{L}\\p{N} ._-]", "_");
        getActivity().runOnUiThread(() -> {
            try {
                WebView wv = new WebView(getActivity());
                // Scripts stay disabled in the print WebView; only the static HTML is rendered.
                wv.getSettings().setJavaScriptEnabled(false);
                wv.setWebViewClient(new android.webkit.WebViewClient() {
                    @Override public void onPageFinished(WebView v, String url) {
                        android.print.PrintManager pm = (android.print.PrintManager)
                            getActivity().getSystemService(Context.PRINT_SERVICE);
                        // The adapter is created only after the page has finished loading, so the
                        // printed document has its content.
                        pm.print(name, v.createPrintDocumentAdapter(name),
                            new android.print.PrintAttributes.Builder()
                                .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4).build());
                        // Keep a reference until the system print UI takes over, then drop
                        // it so the WebView can be garbage-collected.
                        printView = null;
                        call.resolve();
                    }
                });
                printView = wv; // referenced so it isn't GC'd before loading completes
                wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (Exception e) {
                call.reject("Printing is not available: " + e.getMessage());
            }
        });
    }

    /** Only allow update assets from the official release host. */
    private static boolean allowedUpdateUrl(String u) {
        if (u == null) return false;
        // Every prefix ends with '/' right after the host, so a longer host name that merely
        // starts the same way never passes. Only https URLs are accepted.
        return u.startsWith("https://github.com/example-org/example-releases/releases/download/")
            || u.startsWith("https://objects.githubusercontent.com/")
            || u.startsWith("https://release-assets.githubusercontent.com/");
    }

    /** Store the signed feed's settings (see FeedWorker) and schedule or cancel its poll. */
    @PluginMethod
    public void feedConfig(PluginCall call) {
        try {
            getContext().getSharedPreferences(FeedWorker.PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("on", call.getBoolean("on", false))
                .putString("url", call.getString("url", ""))
                .putString("urls", android.text.TextUtils.join("\n", call.getArray("urls", new JSArray()).toList()))
                .putString("pub", call.getString("pub", ""))
                .putString("v", call.getString("v", ""))
                .putString("lang", call.getString("lang", "en"))
                .putString("ch", call.getString("ch", "stable"))
                .putBoolean("upd_on", call.getBoolean("upd_on", true))
                .apply();
            FeedWorker.schedule(getContext());
            JSObject ok = new JSObject(); ok.put("ok", true);
            call.resolve(ok);
        } catch (Exception e) { call.reject("Could not schedule: " + e.getMessage()); }
    }

    /** This build has no store listing, so the call is always rejected. */
    @PluginMethod
    public void openStore(PluginCall call) {
        call.reject("Not a store build.");
    }

    /** Whether updates come from an app store instead of the releases; never for this build. */
    static boolean storeBuild() { return false; }

    /**
     * Download the release APK to the app's external files dir and return its
     * path + SHA256. The caller then starts the install via installApk().
     */
    @PluginMethod
    public void downloadApk(PluginCall call) {
        if (storeBuild()) { call.reject("Updates for this copy come from the store."); return; }
        String url = call.getString("url", "");
        String sha256 = call.getString("sha256", "");
        String sumsUrl = call.getString("sumsUrl", "");
        String name = call.getString("name", "");
        // The asset URL is checked before the thread starts. sumsUrl is checked separately below,
        // and an empty sumsUrl fails that check, so nothing is fetched for it.
        if (!allowedUpdateUrl(url)) { call.reject("Updates are only downloaded from the official GitHub releases."); return; }
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                // Prefer a caller-supplied checksum; otherwise fetch the release's SHA256SUMS and
                // pick out the line for THIS asset so every download is verified end-to-end.
                String expected = sha256;
                if ((expected == null || expected.isEmpty()) && allowedUpdateUrl(sumsUrl) && name != null && !name.isEmpty()) {
                    for (String line : fetchText(sumsUrl).split("\n")) {
                        String[] p = line.trim().split("\\s+");
                        // Accepts both sha256sum output forms, "<hash>  name" and "<hash> *name".
                        // The '*' binary marker is stripped from the last field, and the first
                        // line naming this asset wins.
                        if (p.length >= 2 && p[p.length - 1].replace("*", "").equals(name)) { expected = p[0]; break; }
                    }
                }
                // Follow redirects ourselves so every hop stays inside the allowlist.
                String cur = url; int hops = 0;
                while (hops < 6) {
                    c = (HttpURLConnection) new URL(cur).openConnection();
                    c.setInstanceFollowRedirects(false);
                    c.setConnectTimeout(20000); c.setReadTimeout(60000);
                    int code = c.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String loc = c.getHeaderField("Location"); c.disconnect();
                        // A missing or relative Location fails the https prefix check, so it
                        // aborts the download rather than being resolved.
                        if (!allowedUpdateUrl(loc)) throw new Exception("unexpected redirect");
                        hops++;
                        cur = loc; continue;
                    }
                    if (code != 200) throw new Exception("HTTP " + code);
                    break;
                }
                long size = c.getContentLengthLong();
                File dir = new File(getContext().getExternalFilesDir(null), "updates");
                dir.mkdirs();
                // Only files directly in the updates directory are removed before the new download
                // is written.
                for (File f : (dir.listFiles() == null ? new File[0] : dir.listFiles())) f.delete(); // one update at a time
                // installApkInner looks for this exact path under the external files dir, so the
                // directory and file name must stay in step with it.
                File out = new File(dir, "my-agent-update.apk");
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                long total = 0, lastReport = 0;
                try (InputStream in = c.getInputStream(); FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) {
                        fos.write(buf, 0, n); md.update(buf, 0, n); total += n;
                        // Progress goes out once more than 256 KiB have arrived since the last
                        // report. With full 64 KiB reads that is every fifth read (320 KiB). When
                        // the length is unknown, size is -1, the total == size case never matches,
                        // and "total" is reported as -1.
                        if (total - lastReport > 256 * 1024 || total == size) {
                            lastReport = total;
                            notifyListeners("apkProgress", new JSObject().put("loaded", total).put("total", size));
                        }
                    }
                }
                StringBuilder hex = new StringBuilder();
                for (byte b : md.digest()) hex.append(String.format("%02x", b));
                // Refuse to proceed unless we could verify the bytes against a checksum.
                if (expected == null || expected.isEmpty()) {
                    // The unverified file is removed, so installApk can't pick it up.
                    out.delete();
                    throw new Exception("could not verify the download (SHA256SUMS missing); install it from the release page instead");
                }
                // The comparison ignores case, so an upper-case checksum matches the lower-case
                // hex built above. On a mismatch the file is removed, so installApk answers
                // "Download the update first".
                if (!expected.equalsIgnoreCase(hex.toString())) {
                    out.delete();
                    throw new Exception("checksum mismatch, the download was damaged or changed");
                }
                JSObject res = new JSObject();
                res.put("path", out.getAbsolutePath());
                res.put("sha256", hex.toString());
                res.put("size", total);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Download failed: " + e.getMessage());
            } finally { if (c != null) c.disconnect(); }
        }).start();
    }

    /** Fetch a small allowlisted text asset (the SHA256SUMS), following allowlisted redirects. */
    private static String fetchText(String url) throws Exception {
        String cur = url; int hops = 0;
        while (hops < 6) {
            HttpURLConnection c = (HttpURLConnection) new URL(cur).openConnection();
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(15000); c.setReadTimeout(30000);
            int code = c.getResponseCode();
            if (code >= 300 && code < 400) {
                String loc = c.getHeaderField("Location"); c.disconnect();
                if (!allowedUpdateUrl(loc)) throw new Exception("unexpected redirect");
                hops++;
                cur = loc; continue;
            }
            if (code != 200) throw new Exception("HTTP " + code);
            try (InputStream in = c.getInputStream(); java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream()) {
                // The size check runs before each write, so the result can exceed 200000 bytes by
                // up to one buffer: at most 199999 + 8192 = 208191 bytes.
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0 && bos.size() < 200000) bos.write(buf, 0, n);
                return bos.toString("UTF-8");
            } finally { c.disconnect(); }
        }
        // Reached after six redirects.
        throw new Exception("too many redirects");
    }

    /** Launch the system installer for the downloaded APK (one user tap). */
    @PluginMethod
    public void installApk(PluginCall call) {
        installApkInner(call);
    }

    // ----- OAuth loopback bridge -----
    // The provider redirects the browser back to 127.0.0.1:PORT; the captured URL
    // is handed to the WebView, which completes the sign-in.

    private ServerSocket oauthSock;
    private volatile String oauthUrl = null;

    /** Start a one-shot loopback listener and return its ephemeral port. */
    @PluginMethod
    public void oauthStart(PluginCall call) {
        try {
            // Closing an earlier listener makes its accept fail, so its thread exits without
            // storing a result. The stale URL is cleared as well.
            if (oauthSock != null) { try { oauthSock.close(); } catch (Exception ignored) {} }
            oauthUrl = null;
            // Bind only to loopback so other devices on the network can't reach the listener.
            ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
            // Port 0 asks for an ephemeral port and a backlog of 1 is enough for a single request.
            // If accept waits 300000 ms (5 min), it times out and nothing is stored.
            server.setSoTimeout(300_000); // 5 min
            oauthSock = server;
            new Thread(() -> {
                // The listener is one-shot: only the first connection is read, and it alone
                // decides the result.
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10_000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    String first = in.readLine(); // request line, e.g. GET /callback?code=... HTTP/1.1
                    String path = OAuthLoop.pathOf(first);
                    byte[] body = OAuthLoop.page(path != null && path.contains("code=")).getBytes("UTF-8");
                    OutputStream os = s.getOutputStream();
                    // Content-Length counts the UTF-8 bytes of the body, not its characters.
                    os.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                        + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
                    os.write(body);
                    os.flush();
                    // When the request line can't be parsed or carries no code, the page is still
                    // answered but no URL is stored and no event is sent.
                    if (path != null && path.contains("code=")) {
                        // Store the FULL localhost URL (with the real port) for the WebView to post.
                        oauthUrl = "http://127.0.0.1:" + server.getLocalPort() + path;
                        // Bring the app back to the front after the browser sign-in.
                        Intent bring = new Intent(getContext(), MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        try { getContext().startActivity(bring); } catch (Exception ignored) {}
                        notifyListeners("oauthDone", new JSObject().put("ok", true));
                    }
                } catch (Exception ignored) { /* timeout or error - no result is stored */ }
                finally { try { server.close(); } catch (Exception ignored) {} }
            }).start();
            JSObject out = new JSObject();
            out.put("port", server.getLocalPort());
            call.resolve(out);
        } catch (Exception e) { call.reject("Could not start the sign-in listener."); }
    }

    /** Latest captured auth callback URL, consumed on read. */
    @PluginMethod
    public void oauthResult(PluginCall call) {
        JSObject out = new JSObject();
        String u = oauthUrl;
        // A second read resolves an empty object until a new callback is captured.
        if (u != null) { out.put("url", u); oauthUrl = null; } // consume
        call.resolve(out);
    }

    /**
     * Allowlisted form POST for the code-to-token exchange, performed natively;
     * resolves with the HTTP status and the response body string.
     */
    @PluginMethod
    public void oauthPost(PluginCall call) {
        String url = call.getString("url", "");
        String form = call.getString("form", "");
        // The allowlist check runs before any network work; disallowed URLs never open a
        // connection.
        if (!OAuthLoop.allowedTokenUrl(url)) { call.reject("Not allowed"); return; }
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(20000);
                c.setReadTimeout(30000);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.setRequestProperty("Accept", "application/json");
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes("UTF-8")); }
                int status = c.getResponseCode();
                // getInputStream throws for error statuses, so a 4xx/5xx body is read from the
                // error stream and returned with the status instead.
                InputStream s = status >= 400 ? c.getErrorStream() : c.getInputStream();
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                // The error stream can be null when the response has no body; the body is then "".
                try { if (s != null) while ((n = s.read(buf)) > 0) bos.write(buf, 0, n); }
                finally { if (s != null) s.close(); c.disconnect(); }
                JSObject out = new JSObject();
                out.put("status", status);
                out.put("body", bos.toString("UTF-8"));
                call.resolve(out);
            } catch (Exception e) { call.reject("Network error"); }
        }).start();
    }

    /** Open an https URL in the default browser. */
    @PluginMethod
    public void openUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || !url.startsWith("https://")) { call.reject("Only https links can be opened."); return; }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("No browser found to open the link."); }
    }

    private void installApkInner(PluginCall call) {
        if (storeBuild()) { call.reject("Updates for this copy come from the store."); return; }
        // This must match the path downloadApk writes to.
        File out = new File(getContext().getExternalFilesDir(null), "updates/my-agent-update.apk");
        if (!out.exists()) { call.reject("Download the update first."); return; }
        JSObject res = new JSObject();
        // Android 8+ needs the user to allow installs from this app once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !getContext().getPackageManager().canRequestPackageInstalls()) {
            // Without the install permission the user is sent to its settings page and the call
            // resolves needsPermission. The web side calls installApk again after that.
            Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(s);
            res.put("needsPermission", true);
            call.resolve(res);
            return;
        }
        // Android 7+ refuses file:// URIs here, so share the APK as a content://
        // URI from the FileProvider with a read grant.
        Uri apk = androidx.core.content.FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".fileprovider", out);
        // The authority must equal the one the FileProvider is registered under: the package name
        // plus ".fileprovider".
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(apk, "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        res.put("started", true);
        call.resolve(res);
    }

    @Override
    protected void handleOnDestroy() {
        // The engine is shut down and dropped so a later speak call creates a new one. Any active
        // listen session resolves as cancelled.
        if (tts != null) { tts.shutdown(); tts = null; }
        ttsReady = false;
        pendingMicCall = null;
        finishStt(new JSObject().put("text", "").put("cancelled", true));
        super.handleOnDestroy();
    }

    /**
     * Store an inbound intent's payload (widget action, chat to open, vesta://
     * link or shared text) for later delivery via getShared.
     */
    static void takeIntent(Intent in) {
        // Precedence is widget action, chat to open, app link, then shared text. The first branch
        // that matches returns.
        if (in == null) return;
        // Home-screen Ask widget actions.
        String wa = in.getStringExtra("myagent_action");
        if (wa != null && (wa.equals("ask") || wa.equals("voice"))) {
            pendingAction = wa; pendingText = null; pendingSubject = null; return;
        }
        String openChat = in.getStringExtra("openChat");
        if (openChat != null && !openChat.isEmpty()) { pendingAction = "openChat"; pendingText = openChat; pendingSubject = null; return; }
        // vesta:// links; oauth callbacks are not stored here.
        if (Intent.ACTION_VIEW.equals(in.getAction()) && in.getData() != null
            && "vesta".equals(in.getData().getScheme())) {
            // Sign-in callbacks arriving as links are left to the sign-in flow and never become a
            // pending action.
            if ("oauth".equals(in.getData().getHost())) return;
            String s = in.getDataString();
            // Links of 4000 characters or more are dropped, not truncated.
            if (s != null && s.length() < 4000) { pendingAction = "connect"; pendingText = s; pendingSubject = null; }
            return;
        }
        if (!Intent.ACTION_SEND.equals(in.getAction())) return;
        if (in.getType() == null || !in.getType().startsWith("text/")) return;
        String text = in.getStringExtra(Intent.EXTRA_TEXT);
        if (text == null || text.isEmpty()) return;
        // Shared text is truncated, not dropped; a 25000-character share keeps its first 20000
        // characters.
        pendingAction = "share";
        // Cap the shared text at 20000 characters.
        pendingText = text.length() > 20000 ? text.substring(0, 20000) : text;
        // The subject may be null, in which case getShared leaves it out.
        pendingSubject = in.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    /* ----------------------------------------------------------------------- *
     * Scheduled prompts - see Routines.                                       *
     * ----------------------------------------------------------------------- */

    /** Hand the routines list and the optional LLM config to the native scheduler. */
    @PluginMethod
    public void routinesSync(PluginCall call) {
        try {
            JSArray all = call.getArray("routines", new JSArray());
            JSObject llm = call.getObject("llm", null);
            // The llm config is handed on as an org.json copy, or null when it is absent; routines
            // default to an empty array.
            Routines.sync(getContext(), all, llm != null ? new org.json.JSONObject(llm.toString()) : null);
            JSObject ok = new JSObject(); ok.put("ok", true);
            call.resolve(ok);
        } catch (Exception e) { call.reject("Could not schedule: " + e.getMessage()); }
    }

    /** Return the results collected by Routines. */
    @PluginMethod
    public void routineResults(PluginCall call) {
        JSObject out = new JSObject();
        out.put("results", Routines.takeResults(getContext()));
        call.resolve(out);
    }

}
