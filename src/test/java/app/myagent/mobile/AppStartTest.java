/*
 * Starts each bridge activity in turn through WebLayer and checks that its bridge holds every
 * plugin in PLUGINS and loaded a local https page, with only AssistActivity's page asking for
 * float mode. A second test sends a text share at launch and reads it back once through
 * AppBridge.getShared. The printed lines show lifecycle state, plugin classes and page for
 * diagnosis.
 */
package app.myagent.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.BridgeActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class AppStartTest {

    // The bridge names the web layer calls; a missing one fails with that name as the message.
    private static final String[] PLUGINS = {"PhoneControl", "AppBridge", "ScreenVision", "Vesta16", "NetFallback"};

    /** The start: MainActivity, then AssistActivity, each with its plugins and its page. */
    @Test
    public void startsMainThenAssistWithPluginsAndPage() throws Exception {
        // List.of keeps the order, so MainActivity starts before AssistActivity.
        for (Class<? extends BridgeActivity> cls : List.of(MainActivity.class, AssistActivity.class)) {
            BridgeActivity a = WebLayer.start(cls, new Intent()).get();
            System.out.println(cls.getSimpleName() + " started (resumed: " + a.getLifecycle().getCurrentState() + ")");
            for (String name : PLUGINS) {
                assertNotNull(name, a.getBridge().getPlugin(name));
                System.out.println("  plugin " + name + ": " + a.getBridge().getPlugin(name).getInstance().getClass().getName());
            }
            String page = shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
            System.out.println("  page: " + page);
            assertTrue(page, page.startsWith("https://localhost"));
            // MainActivity's page must not end with the float query, AssistActivity's must.
            assertEquals(cls == AssistActivity.class, page.endsWith("?mode=float"));
        }
    }

    @Test
    public void textShareAtLaunchReachesTheWebLayer() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this").putExtra(Intent.EXTRA_SUBJECT, "a link");
        MainActivity a = WebLayer.start(MainActivity.class, share).get();
        JSONObject r = WebLayer.call(a, "AppBridge", "getShared", null);
        assertTrue(r.getBoolean("success"));
        JSONObject d = r.getJSONObject("data");
        assertEquals("share", d.getString("action"));
        assertEquals("look at this", d.getString("text"));
        assertEquals("a link", d.getString("subject"));
        JSONObject again = WebLayer.call(a, "AppBridge", "getShared", null).getJSONObject("data");
        // A second read returns an empty data object, so the share is handed over exactly once.
        assertEquals(0, again.length());
    }
}
