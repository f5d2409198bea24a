/*
 * Drives AppBridge and Vesta16 on a started MainActivity through WebLayer, the same JSON route the
 * web layer takes, and checks the replies against the Android state Robolectric records: shared
 * preferences, notifications, widget views, channels and started services. getShared is the one
 * read point for what intents deliver, and each read empties it, so the order of newIntent and
 * shared calls in a test decides what each assertion sees. Every test starts its own activity, and
 * the class-level Config installs WebLayer's Recorder and ServiceWorkers shadows for all of them.
 */
package app.myagent.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** AppBridge's secure store, inbound shares and links, notifications, language and widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class AppBridgeInboxTest {

    // Builds the options from the key and value arguments in kv, makes a synchronous bridge call
    // and prints request and reply, so a failing run shows every exchange; the reply carries
    // success, data or error as the assertions read them.
    private static JSONObject call(MainActivity a, String plugin, String method, Object... kv) throws Exception {
        JSONObject o = WebLayer.options(kv);
        JSONObject r = WebLayer.call(a, plugin, method, o);
        System.out.println(plugin + "." + method + " " + o + " -> " + r);
        return r;
    }

    // Returns only getShared's data object as JSON text, so a test can compare a whole payload as
    // one string; an empty inbox reads as "{}".
    private static String shared(MainActivity a) throws Exception {
        return call(a, "AppBridge", "getShared").getJSONObject("data").toString();
    }

    // The fixed subject lets the tests check that a later intent leaves no stale subject behind.
    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, "subj");
    }

    @Test
    public void secureStoreKeepsValuesSealedUnderTheKeyStoreKey() throws Exception {
        // Every value, the empty one included, must come back unchanged from secureGet after
        // secureSet.
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        for (String v : new String[] {"tok-1", "tok-2", ""}) {
            assertTrue(call(a, "AppBridge", "secureSet", "key", "api", "value", v).getBoolean("success"));
            assertEquals(v, call(a, "AppBridge", "secureGet", "key", "api").getJSONObject("data").getString("value"));
        }
        // A key never set reads as an empty value with no error field, and a call without a key is
        // rejected with "key required".
        assertEquals("{\"value\":\"\"}", call(a, "AppBridge", "secureGet", "key", "never").getString("data"));
        assertEquals("key required", call(a, "AppBridge", "secureSet", "value", "x").getJSONObject("error").getString("message"));
        call(a, "AppBridge", "secureSet", "key", "api", "value", "tok-3");
        // The raw preference must not hold the plaintext: it carries the "g:" prefix and no trace
        // of "tok".
        String stored = a.getSharedPreferences("myagent_secure", 0).getString("api", "");
        assertTrue(stored, stored.startsWith("g:") && !stored.contains("tok"));
        // a lost key-store entry: a new key is made and the old value no longer opens
        KeyStoreStandIn.keys.clear();
        // The lost key surfaces as an empty value plus the exception name inside data, not as a
        // failed call, so the web layer can tell a secret that no longer opens from one never set.
        assertEquals("{\"value\":\"\",\"error\":\"AEADBadTagException\"}",
                call(a, "AppBridge", "secureGet", "key", "api").getString("data"));
    }

    @Test
    public void sharesAndLinksReachGetSharedOnceEachWithNothingStale() throws Exception {
        ActivityController<MainActivity> c = WebLayer.start(MainActivity.class, share("x".repeat(25000)));
        JSONObject d = new JSONObject(shared(c.get()));
        // The launch share was 25000 characters and arrives as 20000, so shared text is cut to
        // 20000 characters.
        assertEquals(20000, d.getString("text").length());
        assertEquals("subj", d.getString("subject"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vesta://connect?c=1")));
        // The connect action carries the whole link as text; the escaped slashes are how org.json
        // writes "/".
        assertEquals("{\"action\":\"connect\",\"text\":\"vesta:\\/\\/connect?c=1\"}", shared(c.get()));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vesta://oauth?code=2")));
        // The oauth link puts nothing into the inbox that getShared reports, and the connect entry
        // already read does not come back.
        assertEquals("{}", shared(c.get()));
        // a later intent replaces an unread share entirely, its subject too
        c.newIntent(share("t"));
        c.newIntent(new Intent().putExtra("openChat", "c9"));
        // Only the openChat entry is read, with no subject left from the share that came before
        // it.
        assertEquals("{\"action\":\"openChat\",\"text\":\"c9\"}", shared(c.get()));
        c.newIntent(share("t"));
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vesta://x")));
        // A link with any other host on the same scheme also reads as a connect action with the
        // full link.
        assertEquals("{\"action\":\"connect\",\"text\":\"vesta:\\/\\/x\"}", shared(c.get()));
    }

    @Test
    public void notificationTapOpensItsChatOnceAllowed() throws Exception {
        ActivityController<MainActivity> c = WebLayer.start(MainActivity.class, new Intent());
        MainActivity a = c.get();
        // posted rather than called because the reply waits on the system prompt; a null await
        // after 500 ms shows it is still pending.
        String id = WebLayer.post(a, "AppBridge", "notifyPermission", null);
        assertNull(WebLayer.await(id, 500)); // the system prompt is up
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED, so answering the prompt this way resolves the posted call with
        // granted false.
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, new int[] {-1});
        assertEquals("{\"granted\":false}", WebLayer.await(id, 5000).getString("data"));
        // Without the permission notify reports shown false instead of rejecting.
        assertEquals("{\"shown\":false}", call(a, "AppBridge", "notify", "title", "T", "chatId", "c7").getString("data"));
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("{\"shown\":true}", call(a, "AppBridge", "notify", "id", 5, "title", "T", "body", "B", "chatId", "c7").getString("data"));
        // The notification keeps the id 5 given in the call and is posted on the agent_updates
        // channel.
        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(5);
        assertEquals("agent_updates", n.getChannelId());
        // Replaying the tap's saved intent as a new intent must put the chat id into the inbox as
        // an openChat action.
        c.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("{\"action\":\"openChat\",\"text\":\"c7\"}", shared(a));
    }

    @Test
    public void persianRelabelsWidgetChannelsAndIslandOnce() throws Exception {
        // Before the language switch, everything that carries a label is created: a widget, the
        // agent_updates channel through notify, the news channel, the island and the wake service.
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        Application app = a.getApplication();
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        int w = wm.createWidget(AskWidgetProvider.class, R.layout.widget_ask);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO);
        call(a, "AppBridge", "notify", "title", "T");
        Notifier.ensureNewsChannel(app);
        // Overlay and on-device recognition are enabled so islandStart and wakeStart pass their
        // checks instead of rejecting.
        ShadowSettings.setCanDrawOverlays(true);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        call(a, "Vesta16", "islandStart");
        // islandStart only queues a service start; building the service from that intent lets the
        // test own its lifecycle and feed it later commands.
        ServiceController<IslandService> island =
                Robolectric.buildService(IslandService.class, shadowOf(app).getNextStartedService()).create();
        call(a, "Vesta16", "wakeStart");
        ServiceController<WakeService> wake =
                Robolectric.buildService(WakeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The widget text and all four channel names must already read in Persian when setLang
        // returns.
        call(a, "AppBridge", "setLang", "lang", "fa");
        assertEquals("از وستا بپرس", ((TextView) wm.getViewFor(w).findViewById(R.id.widget_ask_text)).getText().toString());
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertEquals("خبر کارها", nm.getNotificationChannel("agent_updates").getName());
        assertEquals("جزیرهٔ وستا", nm.getNotificationChannel("va_island").getName());
        assertEquals("واژهٔ بیداری", nm.getNotificationChannel("vesta_wake").getName());
        assertEquals("خبرها", nm.getNotificationChannel("vesta_news").getName());
        // The language change also sends the island a start intent with action relabel; delivering
        // it must re-render the foreground notification's title in Persian.
        Intent relabel = shadowOf(app).getNextStartedService();
        island.withIntent(relabel).startCommand(0, 2);
        assertEquals("relabel", relabel.getAction());
        assertEquals("جزیرهٔ وستا روشن است", shadowOf(island.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // Setting the same language again starts no service, so relabelling happens only on a real
        // change.
        call(a, "AppBridge", "setLang", "lang", "fa");
        assertNull(shadowOf(app).getNextStartedService());
        // Ends the two services this test built.
        island.destroy();
        wake.destroy();
    }

    @Test
    public void widgetTilesInTheChosenLanguageOpenTheAppWithTheirAction() throws Exception {
        ActivityController<MainActivity> c = WebLayer.start(MainActivity.class, new Intent());
        Application app = c.get().getApplication();
        // The widget is created after the switch, so it must be in Persian from its first draw.
        call(c.get(), "AppBridge", "setLang", "lang", "fa");
        ShadowAppWidgetManager wm = shadowOf(AppWidgetManager.getInstance(app));
        View v = wm.getViewFor(wm.createWidget(AskWidgetProvider.class, R.layout.widget_ask));
        assertEquals("از وستا بپرس", ((TextView) v.findViewById(R.id.widget_ask_text)).getText().toString());
        for (String tile : new String[] {"ask", "voice"}) {
            // Each tile's click starts MainActivity; handing that intent back through newIntent
            // must leave exactly the tile's name as the action, with no text.
            v.findViewById(tile.equals("ask") ? R.id.widget_ask : R.id.widget_voice).performClick();
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            c.newIntent(open);
            assertEquals("{\"action\":\"" + tile + "\"}", shared(c.get()));
        }
    }
}
