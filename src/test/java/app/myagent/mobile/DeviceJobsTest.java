/*
 * Exercises AppBridge's device jobs, spoken output and input, biometrics, files, HTML preview and
 * print and opening links, through WebLayer on a MainActivity started fresh before each test. A
 * call that waits on the device is posted, then finished by driving the matching Robolectric
 * shadow, completing a speech engine's init, firing recognizer results or answering a permission
 * prompt, and only then awaited. The helpers at the end poll for the objects AppBridge creates by
 * reading its private fields through reflection, so the tests depend on the field names tts and
 * printView.
 */
package app.myagent.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.biometrics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.speech.*;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.*;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** AppBridge's device jobs through the bridge, with Robolectric's shadows as the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class DeviceJobsTest {
    private MainActivity a;
    // The engine or recognizer last returned by engine() or recognizer(); both wait until the
    // current one differs from it, so a reused object is never taken for the next one.
    private Object last;

    @Before public void start() { a = WebLayer.start(MainActivity.class, new Intent()).get(); }

    /** speak: empty text; no engine; language, clamped rate; a flushed utterance; strict; stopSpeaking. */
    @Test public void speak() throws Exception {
        // A text of only a space resolves with no data member.
        assertFalse(call("speak", "text", " ").has("data"));
        String id = post("speak", "text", "Hallo");
        // An init status of ERROR rejects the pending speak with the no-engine message; the next
        // speak makes a new engine, which engine() waits for.
        engine(TextToSpeech.ERROR);
        assertEquals("No text-to-speech engine is installed on this phone.", err(WebLayer.await(id, 5000)));
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        id = post("speak", "text", "Hallo", "lang", "de-DE", "rate", 3);
        TextToSpeech t = engine(TextToSpeech.SUCCESS);
        assertEquals("{\"langSupported\":true,\"done\":true}", data(id).toString());
        assertEquals(Locale.GERMANY, shadowOf(t).getCurrentLanguage());
        // The requested rate of 3 arrives in the engine's parameters as 200, the clamped value.
        assertEquals(200, ((Bundle) ReflectionHelpers.getField(t, "mParams")).getInt("rate"));
        id = post("speak", "text", "eins");
        String next = post("speak", "text", "zwei");
        // Three utterances means "eins" was spoken and then flushed by "zwei", so the first call
        // resolves as interrupted and the second as done.
        until(() -> shadowOf(t).getSpokenTextList().size() == 3);
        assertEquals("{\"done\":false,\"interrupted\":true}", data(id).toString());
        assertTrue(data(next).getBoolean("done"));
        // With strict and an unsupported language nothing is spoken, as the unchanged list of
        // three shows.
        JSONObject strict = call("speak", "text", "Salut", "lang", "xx", "strict", true);
        assertEquals("{\"langSupported\":false,\"done\":false}", strict.getJSONObject("data").toString());
        assertEquals(List.of("Hallo", "eins", "zwei"), shadowOf(t).getSpokenTextList());
        // stopSpeaking must succeed and leave the engine stopped.
        assertTrue(call("stopSpeaking").getBoolean("success") && shadowOf(t).isStopped());
    }

    /** micPermission and listen: denied rejects; the result text, partials, an error code, stopListening. */
    @Test public void listen() throws Exception {
        ComponentName asr = new ComponentName("org.example.asr", "Asr");
        // Registers a component serving RecognitionService's interface so the phone appears to
        // have a speech recognizer.
        shadowOf(a.getPackageManager()).addServiceIfNotPresent(asr);
        shadowOf(a.getPackageManager()).addIntentFilterForService(asr, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        String id = post("listen");
        answer(false);
        // listen without the microphone permission asks for it; a refusal rejects with a message
        // that starts with the denial text.
        assertTrue(err(WebLayer.await(id, 5000)).startsWith("Microphone permission was denied."));
        id = post("micPermission");
        answer(true);
        assertTrue(data(id).getBoolean("granted"));
        // Subscribes to sttPartial before listening so the partial result is recorded.
        String partial = WebLayer.listen(a, "AppBridge", "sttPartial");
        id = post("listen", "lang", "de-DE");
        ShadowSpeechRecognizer sr = recognizer();
        assertEquals("de-DE", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        sr.triggerOnPartialResults(words("hal"));
        sr.triggerOnResults(words("hallo welt"));
        assertEquals("hallo welt", data(id).getString("text"));
        assertEquals("hal", WebLayer.replies(partial).get(0).getJSONObject("data").getString("text"));
        id = post("listen");
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // ERROR_NO_MATCH, code 7, resolves with empty text and the code instead of rejecting.
        assertEquals("{\"text\":\"\",\"error\":7}", data(id).toString());
        id = post("listen");
        sr = recognizer();
        call("stopListening");
        // stopListening resolves the pending listen as cancelled and destroys that recognizer.
        assertTrue(data(id).getBoolean("cancelled") && sr.isDestroyed());
    }

    /** biometricAvailable; biometric: success, an error, the use-PIN button. */
    @Test public void biometric() throws Exception {
        assertTrue(call("biometricAvailable").getJSONObject("data").getBoolean("available"));
        ((ShadowBiometricManager) Shadow.extract(a.getSystemService(BiometricManager.class))).setCanAuthenticate(false);
        // availability follows BiometricManager, yet the prompt below is still shown when asked
        // for.
        assertFalse(call("biometricAvailable").getJSONObject("data").getBoolean("available"));
        String id = post("biometric", "title", "Open");
        assertEquals("Open", prompt().getTitle());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals("{\"ok\":true}", data(id).toString());
        id = post("biometric");
        prompt();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        // An authentication error resolves with ok false and the system's message, not as a
        // rejection.
        assertEquals("{\"ok\":false,\"error\":\"Too many attempts\"}", data(id).toString());
        id = post("biometric");
        BiometricPrompt p = prompt();
        // The negative button is labelled "Use PIN"; dismissing through it, reached via the
        // private receiver, resolves ok false with no error field.
        assertEquals("Use PIN", p.getNegativeButtonText());
        ((IBiometricServiceReceiver) ReflectionHelpers.getField(p, "mBiometricServiceReceiver"))
                .onDialogDismissed(BiometricPrompt.DISMISSED_REASON_NEGATIVE);
        assertEquals("{\"ok\":false}", data(id).toString());
    }

    /** saveFile (name sanitised, bad Base64 refused); autoBackup (its names; a second one replaces the first). */
    @Test public void files() throws Exception {
        // Registers MediaStoreDownloads under the "media" authority so MediaStore writes land in a
        // provider the test can query.
        Robolectric.setupContentProvider(MediaStoreDownloads.class, "media");
        // "../etc/a.json" is stored as "_etc_a.json", so path separators become underscores and no
        // directory can be left.
        assertEquals("Downloads/_etc_a.json", call("saveFile", "name", "../etc/a.json", "data", "aGk=").getJSONObject("data").getString("path"));
        // Data that is not valid Base64 is refused as bad data.
        assertEquals("bad data", err(call("saveFile", "data", "abcde")));
        // autoBackup accepts only certain names; "backup.json" is refused.
        assertEquals("bad name", err(call("autoBackup", "name", "backup.json", "data", "{}")));
        call("autoBackup", "name", "vesta-auto-1.json", "data", "v1");
        // The same name written twice leaves a single row holding the second content.
        JSONObject r = call("autoBackup", "name", "vesta-auto-1.json", "data", "v2");
        assertEquals("Downloads/VestaAgent/vesta-auto-1.json", r.getJSONObject("data").getString("path"));
        Uri dl = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        StringBuilder rows = new StringBuilder();
        // Lists every row in id order as relative path, name and content, so extra or stale rows
        // would show.
        try (Cursor c = a.getContentResolver().query(dl, new String[] {"_id", "_display_name", "relative_path"}, null, null, "_id")) {
            while (c.moveToNext()) rows.append(c.getString(2)).append(c.getString(1)).append(' ').append(new String(
                    a.getContentResolver().openInputStream(ContentUris.withAppendedId(dl, c.getLong(0))).readAllBytes())).append(';');
        }
        // Replies report "Downloads/" while the stored relative path is "Download/".
        assertEquals("Download/_etc_a.json hi;Download/VestaAgent/vesta-auto-1.json v2;", rows.toString());
    }

    /** previewHtml: too large refused; the page under the CSP; a recreated preview shows the closed notice. */
    @Test public void previewHtml() throws Exception {
        // One character over a million is refused and no preview activity starts.
        assertEquals("Preview is too large. Download the HTML instead.", err(call("previewHtml", "html", "x".repeat(1_000_001))));
        assertNull(shadowOf(a).getNextStartedActivity());
        call("previewHtml", "html", "<p>hi</p>");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(CanvasPreviewActivity.class.getName(), i.getComponent().getClassName());
        // The preview is built from the intent previewHtml started, as the system would.
        ActivityController<CanvasPreviewActivity> c = Robolectric.buildActivity(CanvasPreviewActivity.class, i).setup();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) shown(c)).getLastLoadDataWithBaseURL();
        assertEquals("https://vesta-preview.invalid/", page.baseUrl);
        // The page loads on an invalid-host base URL behind a CSP that opens with default-src
        // 'none' and closes with form-action 'none', followed by the HTML untouched.
        assertTrue(page.data.contains("Content-Security-Policy\" content=\"default-src 'none';"));
        assertTrue(page.data.endsWith("form-action 'none'\"><p>hi</p>"));
        // After a recreate the page is not loaded again; the closed notice takes its place.
        c.recreate();
        assertEquals("Preview closed. Run it again from the canvas.", ((TextView) shown(c)).getText().toString());
    }

    /** printHtml: the page loads into a print WebView and, once loaded, goes to the print manager. */
    @Test @Config(shadows = PrintSpooler.class) public void printHtml() throws Exception {
        // The name "Chat/1" must become the job name "Chat_1" with A4 media.
        String id = post("printHtml", "html", "<p>chat</p>", "name", "Chat/1");
        // printView is set on the main looper, so the looper is run before each check.
        until(() -> idle() && field("printView") != null);
        WebView wv = (WebView) field("printView");
        assertEquals("<p>chat</p>", shadowOf(wv).getLastLoadDataWithBaseURL().data);
        // Nothing is printed until the page has finished loading.
        assertTrue(PrintSpooler.jobs.isEmpty());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "about:blank");
        assertTrue(WebLayer.await(id, 5000).getBoolean("success"));
        assertEquals(List.of("Chat_1 ISO_A4"), PrintSpooler.jobs);
        // The print WebView is released once the job is handed over.
        assertNull(field("printView"));
    }

    /** openUrl: an https link goes to the browser; any other is refused. */
    @Test public void openUrl() throws Exception {
        assertTrue(call("openUrl", "url", "https://example.org/a?b=1").getBoolean("success"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://example.org/a?b=1", i.getAction() + " " + i.getDataString());
        // Any non-https link is refused and no activity starts.
        assertEquals("Only https links can be opened.", err(call("openUrl", "url", "http://example.org/")));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // Synchronous call returning the reply.
    private JSONObject call(String method, Object... kv) throws Exception {
        return WebLayer.call(a, "AppBridge", method, options(kv));
    }

    // Sends the call without waiting and returns its id for WebLayer.await.
    private String post(String method, Object... kv) throws Exception {
        return WebLayer.post(a, "AppBridge", method, options(kv));
    }

    private static JSONObject options(Object... kv) throws Exception { return WebLayer.options(kv); }

    // Waits up to 5 seconds for a posted call and returns its data.
    private static JSONObject data(String id) throws Exception { return WebLayer.await(id, 5000).getJSONObject("data"); }

    private static String err(JSONObject r) throws Exception { return r.getJSONObject("error").getString("message"); }

    // Reads a private field of the live AppBridge instance by reflection.
    private Object field(String name) {
        return ReflectionHelpers.getField(a.getBridge().getPlugin("AppBridge").getInstance(), name);
    }

    // Runs all queued main-looper tasks and returns true so it can open an until condition.
    private static boolean idle() { shadowOf(Looper.getMainLooper()).idle(); return true; }

    private static void until(Callable<Boolean> done) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, then checks once more so a timeout
        // fails the test.
        for (int i = 0; i < 500 && !done.call(); i++) Thread.sleep(10);
        assertTrue(done.call());
    }

    /** Waits for a new TextToSpeech engine and ends its initialisation with this status. */
    private TextToSpeech engine(int status) throws Exception {
        // Waits for a tts different from the last one seen, then records it as last.
        until(() -> field("tts") != last);
        TextToSpeech t = (TextToSpeech) field("tts");
        last = t;
        shadowOf(t).getOnInitListener().onInit(status);
        return t;
    }

    /** Answers the next permission prompt as the system does. */
    private void answer(boolean grant) throws Exception {
        // The permission request shows up as an activity started for result.
        until(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // The app's grant state is set first, so later permission checks agree with the answer.
        if (grant) shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        else shadowOf(a.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // Replies with the names asked for and 0 for granted or -1 for denied, the form the system
        // returns.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant ? 0 : -1}));
    }

    private ShadowSpeechRecognizer recognizer() throws Exception {
        // Waits for a recognizer different from the last one seen, running the main looper between
        // checks.
        until(() -> idle() && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != last);
        SpeechRecognizer s = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        last = s;
        return shadowOf(s);
    }

    private static Bundle words(String text) {
        Bundle b = new Bundle();
        // One candidate under RESULTS_RECOGNITION, the form the recognizer reports results and
        // partials in.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    private static BiometricPrompt prompt() throws Exception {
        // Waits for the prompt to be showing, running the main looper between checks.
        until(() -> idle() && ShadowBiometricPrompt.getCurrentPrompt() != null);
        return ShadowBiometricPrompt.getCurrentPrompt();
    }

    private static Object shown(ActivityController<CanvasPreviewActivity> c) {
        // The second child of the content's first child: the preview WebView, or the notice
        // TextView after a recreate.
        return ((ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
    }
}
