/*
 * Drives AppBridge's feed, push-token and PDF calls in a Robolectric app, plus PushRegistry
 * directly. The feed test serves an Ed25519-signed feed from a local HttpServer, turns polling on
 * through feedConfig, and runs the unique FeedWorker.WORK periods with WorkManager's TestDriver.
 * After each period it counts the posted notifications. The push tests call PushRegistry.onMessage
 * and onToken and check that repeats are reported only once. makePdf output is decoded and its
 * page objects are counted. Tests that need the activity call start() first, because the field a
 * is set only there.
 */
package app.myagent.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class FeedPushPdfTest {

    // Shared by every test. The activity field a stays null until start() runs, so
    // pushMessagePostsOnce, which never calls start, must not use it.
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    private void start() {
        a = WebLayer.start(MainActivity.class, new Intent()).get();
    }

    // Grants POST_NOTIFICATIONS first, so that on API levels that require this runtime permission,
    // posting is not refused and the shadow can count what was posted.
    private ShadowNotificationManager notifications() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
    }

    // The payload is embedded as a string, not as a nested object. The signature covers those
    // exact UTF-8 bytes, and re-serialising the JSON could change them. ts is in seconds, and the
    // single announcement has push set to true.
    private static String feed(KeyPair k, String ann) throws Exception {
        String p = new JSONObject().put("kind", "vesta-feed/1").put("ts", System.currentTimeMillis() / 1000)
                .put("announcements", new org.json.JSONArray().put(new JSONObject().put("id", ann)
                        .put("title", "News " + ann).put("body", "b").put("push", true)))
                .put("update", new JSONObject().put("latest", "9.0.0").put("recommended", true)).toString();
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(k.getPrivate());
        s.update(p.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("payload", p).put("sig", Base64.encodeToString(s.sign(), Base64.NO_WRAP)).toString();
    }

    private WorkInfo poll() throws Exception {
        // Takes get(0) because this unique work name holds one entry here; it throws if feedConfig
        // has not scheduled anything yet.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(FeedWorker.WORK).get().get(0);
    }

    /** feedConfig schedules the poll; a signed feed notifies once; a forged one not; off cancels. */
    @Test
    public void feedConfigSchedulesSignedPollAndCancels() throws Exception {
        start();
        ShadowNotificationManager nm = notifications();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
        KeyPair k = g.generateKeyPair();
        byte[] x509 = k.getPublic().getEncoded();
        // An X.509-encoded Ed25519 public key ends with the 32-byte raw key, so the last 32 bytes
        // are the bare key that feedConfig receives as pub.
        String pub = Base64.encodeToString(Arrays.copyOfRange(x509, x509.length - 32, x509.length), Base64.NO_WRAP);
        // A one-element array lets the server lambda read a body that the test replaces later, in
        // the forged-key step.
        String[] body = {feed(k, "a1")};
        // Port 0 lets the OS pick a free port, which is read back from srv.getAddress().
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.createContext("/v1/feed", ex -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length, so the Content-Length
            // header matches the bytes written.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        srv.start();
        try {
            // The url is only the base. The server answers only paths under /v1/feed, so the
            // notifications below show that the poll reached that path.
            JSONObject r = WebLayer.call(a, "AppBridge", "feedConfig", new JSONObject().put("on", true)
                    .put("url", "http://127.0.0.1:" + srv.getAddress().getPort()).put("pub", pub).put("v", "1.9.1"));
            System.out.println("feedConfig on: " + r);
            assertTrue(r.getBoolean("success"));
            assertEquals(WorkInfo.State.ENQUEUED, poll().getState());
            UUID id = poll().getId();
            TestDriver d = WorkManagerTestInitHelper.getTestDriver(app);
            // Runs the first period. Both the announcement title and the update title are
            // expected, since the feed's latest 9.0.0 is marked recommended and the app reports v
            // 1.9.1.
            d.setAllConstraintsMet(id);
            Set<String> titles = new HashSet<>();
            for (Notification n : nm.getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(Set.of("News a1", app.getString(R.string.notif_update_title)), titles);
            assertEquals(2, nm.size());
            // Clears what is shown before the next period, which serves the same a1 feed. A count
            // of zero then means nothing is notified twice.
            app.getSystemService(NotificationManager.class).cancelAll();
            d.setPeriodDelayMet(id);
            assertEquals(0, nm.size());
            // Signed with a fresh key pair that does not match pub, so zero notifications shows
            // that the bad signature is rejected.
            body[0] = feed(g.generateKeyPair(), "a2");
            d.setPeriodDelayMet(id);
            assertEquals(0, nm.size());
        } finally {
            srv.stop(0);
        }
        JSONObject off = WebLayer.call(a, "AppBridge", "feedConfig", new JSONObject().put("on", false));
        System.out.println("feedConfig off: " + off);
        // poll() still finds the work entry after turning it off, now in the CANCELLED state.
        assertEquals(WorkInfo.State.CANCELLED, poll().getState());
    }

    /** A pushed "vesta-ann" message is notified once. */
    @Test
    public void pushMessagePostsOnce() {
        ShadowNotificationManager nm = notifications();
        Map<String, String> m = Map.of("kind", "vesta-ann", "ann_id", "n7", "title", "Hello", "body", "there");
        // The first message with ann_id n7 posts and returns true. The identical second one
        // returns false and adds nothing, which leaves one notification.
        assertTrue(PushRegistry.onMessage(app, m));
        assertFalse(PushRegistry.onMessage(app, m));
        assertEquals(1, nm.size());
    }

    /** pushTokens lists poll and fcm and reports a change once. */
    @Test
    public void pushTokensReportChangeOnce() throws Exception {
        start();
        // Registers an fcm token before the query. The poll entry is still an empty string at this
        // point.
        PushRegistry.onToken(app, "fcm", "t1");
        JSONObject r = WebLayer.call(a, "AppBridge", "pushTokens", null);
        System.out.println("pushTokens: " + r);
        JSONObject d = r.getJSONObject("data");
        // This compares the serialised JSON as a string, so both key order and values must match.
        assertEquals("{\"poll\":\"\",\"fcm\":\"t1\"}", d.getJSONObject("tokens").toString());
        assertTrue(d.getBoolean("changed"));
        // The change flag is cleared once it has been read: the second call reports false.
        assertFalse(WebLayer.call(a, "AppBridge", "pushTokens", null).getJSONObject("data").getBoolean("changed"));
    }

    // Returns the page count of the PDF. Decoding with ISO-8859-1 maps each byte to one char, so
    // the binary PDF can be searched as text. The trailing space in "/Type /Page " excludes "/Type
    // /Pages". Split with limit -1 keeps trailing empty pieces, so two page objects give 3 pieces,
    // which returns 2.
    private int pdfPages(String markdown) throws Exception {
        JSONObject r = WebLayer.call(a, "AppBridge", "makePdf",
                new JSONObject().put("title", "Report").put("markdown", markdown), 20000);
        assertTrue(r.toString(), r.getBoolean("success"));
        String pdf = new String(Base64.decode(r.getJSONObject("data").getString("data"), Base64.DEFAULT),
                StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-"));
        return pdf.split("/Type /Page ", -1).length - 1;
    }

    /** makePdf: a title, heading, list and table fit one page; 120 list items break onto more. */
    @Test @Config(shadows = PdfDocumentStandIn.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void makePdfOnHeadingListTable() throws Exception {
        start();
        assertEquals(1, pdfPages("# Plan\n- one\n- two\n\n| a | b |\n|---|---|\n| 1 | 2 |"));
        StringBuilder list = new StringBuilder("# Notes");
        // Adds 120 one-line list items under a heading. That is more than the one page the short
        // document fits on.
        for (int i = 0; i < 120; i++) list.append("\n- item ").append(i);
        int pages = pdfPages(list.toString());
        System.out.println("makePdf, 120 items: " + pages + " pages");
        assertTrue(pages > 1);
    }
}
