/*
 * Robolectric tests that drive the Vesta16 plugin the way the web layer would: WebLayer posts each
 * call into the bridge and reads the reply from the scripts the bridge evaluates. They cover the
 * island overlay service, the wake-word service and the assist sheet's height. Robolectric only
 * records a started or stopped service and does not run it, so the tests build each service
 * themselves from the recorded intent and then check its overlay views, the plugin events and the
 * activities it starts.
 */
package app.myagent.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * WebLayer reads replies only from the scripts the Recorder shadow keeps, so without these shadows
 * call and listen would never see an answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class Vesta16Test {

    // Arguments alternate key then value, and each key must be a String; an odd count fails inside
    // WebLayer.options when it reads past the end.
    private static JSONObject o(Object... kv) throws Exception { return WebLayer.options(kv); }

    // Waits up to WebLayer's default of 5000 ms and throws an AssertionError if no reply comes, so
    // a test fails here rather than on a null result.
    private static JSONObject call(MainActivity a, String m, JSONObject opts) throws Exception {
        JSONObject r = WebLayer.call(a, "Vesta16", m, opts);
        System.out.println(m + " -> " + r);
        return r;
    }

    /** The overlay views, collected from the WindowManager's added windows. */
    private static void texts(View v, List<View> out) {
        if (v instanceof TextView || v instanceof ProgressBar) out.add(v);
        // The walk is depth-first, so the list follows the order of the view tree and find returns
        // the first match in that order.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private static View find(WindowManager wm, String text) {
        List<View> all = new ArrayList<>();
        // The shadow's views are the root views added to this WindowManager, which here are the
        // service's overlay windows.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) texts(v, all);
        for (View v : all)
            if (text == null ? v instanceof ProgressBar : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        // A miss gives null, so callers that chain a method such as getVisibility fail with a
        // NullPointerException instead of a clear assertion.
        return null;
    }

    @Test
    public void islandShowsSnapshotAndAllowReachesWebLayer() throws Exception {
        // islandStart checks overlay permission, and the second test shows it refuses without it.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        Application app = a.getApplication();
        // The listener is registered before any click, so the islandAction event is delivered
        // under ev's callbackId.
        String ev = WebLayer.listen(a, "Vesta16", "islandAction");
        assertTrue(call(a, "islandStart", o("color", "#22c55e", "pos", "top")).getBoolean("success"));
        // Start id 1 begins the service from the intent that islandStart recorded.
        ServiceController<IslandService> sc = Robolectric.buildService(IslandService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) sc.get().getSystemService(WindowManager.class);
        assertNotNull(find(wm, "Vesta"));

        call(a, "islandUpdate", o("title", "Booking", "status", "Searching flights", "progress", 40, "running", true));
        // Each islandUpdate records a new start intent, and feeding it to the same controller with
        // start ids 2 and 3 keeps a single service, so wm still holds the views that were updated.
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertNotNull(find(wm, "Booking"));
        assertNotNull(find(wm, "Searching flights"));
        assertEquals(View.VISIBLE, find(wm, "40%").getVisibility());
        assertEquals(40, ((ProgressBar) find(wm, null)).getProgress());

        // This update gives no progress but does give confirmId and confirmTitle, which should
        // bring up the Allow button and the question.
        call(a, "islandUpdate", o("title", "Booking", "status", "Waiting", "confirmId", "c7", "confirmTitle", "Pay $120?"));
        sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        View allow = find(wm, "Allow");
        assertTrue(allow.isShown());
        assertNotNull(find(wm, "Pay $120?"));
        assertTrue(allow.performClick());
        List<JSONObject> got = WebLayer.replies(ev);
        System.out.println("islandAction events: " + got);
        // replies returns every script seen so far under ev, so one click must give exactly one
        // event.
        assertEquals(1, got.size());
        JSONObject d = got.get(0).getJSONObject("data");
        assertEquals("allow", d.getString("action"));
        assertEquals("c7", d.getString("id"));
        assertFalse(allow.isShown());
        // The click should also hide the confirmation, which the check just above asserts, and the
        // Ask Vesta button should open AssistActivity with the vesta_assist extra.
        assertTrue(find(wm, "Ask Vesta").performClick());
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), ask.getComponent().getClassName());
        assertTrue(ask.getBooleanExtra("vesta_assist", false));

        assertTrue(call(a, "islandStop", null).getBoolean("success"));
        assertEquals(IslandService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void islandStartWithoutOverlayPermissionIsRefused() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        JSONObject r = call(a, "islandStart", null);
        assertFalse(r.getBoolean("success"));
        assertEquals(a.getString(R.string.err_overlay), r.getJSONObject("error").getString("message"));
        // A refused start must record no service at all.
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void wakeWordOpensAssistantAndStops() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        Application app = a.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With on-device recognition reported as unavailable, wakeStart must fail and record no
        // service, even though the microphone permission is granted.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertFalse(call(a, "wakeAvailable", null).getJSONObject("data").getBoolean("available"));
        assertFalse(call(a, "wakeStart", null).getBoolean("success"));
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        assertTrue(call(a, "wakeAvailable", null).getJSONObject("data").getBoolean("available"));
        assertTrue(call(a, "wakeStart", o("lang", "en")).getBoolean("success"));
        Robolectric.buildService(WakeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(WakeService.alive);
        // Runs main-looper tasks due within the next 300 ms, so the service's recognizer exists
        // before getLatestSpeechRecognizer reads it.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        SpeechRecognizer sr = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hey vesta what time is it")));
        shadowOf(sr).triggerOnResults(b);
        Intent go = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistActivity.class.getName(), go.getComponent().getClassName());
        // The heard phrase "hey vesta what time is it" must reach AssistActivity as only the words
        // after the wake phrase.
        assertEquals("what time is it", go.getStringExtra("vesta_said"));

        assertTrue(call(a, "wakeStop", null).getBoolean("success"));
        assertFalse(WakeService.alive);
        assertEquals(WakeService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void assistSizeSetsSheetHeight() throws Exception {
        AssistActivity s = WebLayer.start(AssistActivity.class, new Intent()).get();
        int h = s.getResources().getDisplayMetrics().heightPixels;
        for (boolean full : new boolean[] {true, false}) {
            JSONObject r = WebLayer.call(s, "Vesta16", "assistSize", o("full", full));
            System.out.println("assistSize " + full + " -> " + r);
            assertTrue(r.getBoolean("success"));
            // The sheet is 80% of the display height when full and 38% when not, truncated to int;
            // on a 1000-pixel display that is 800 and then 380, and the second pass checks that an
            // already full sheet shrinks.
            assertEquals((int) (h * (full ? 0.80f : 0.38f)), s.getWindow().getAttributes().height);
        }
    }
}
