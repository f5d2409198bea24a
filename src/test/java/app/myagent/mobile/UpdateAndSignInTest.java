/*
 * Covers AppBridge's update and sign-in calls. downloadApk fetches an asset and its SHA256SUMS
 * from a local ReleaseServer that records each request as "host path", checks the hash, writes a
 * fixed file and sends apkProgress events. installApk first asks for the unknown-sources
 * permission, then opens the installer on a FileProvider URI. The OAuth tests open a loopback port
 * with oauthStart, hit it with a raw HTTP request, and read the caught redirect once through
 * oauthResult. They also check that oauthPost reaches only allowlisted token URLs.
 */
package app.myagent.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebLayer.Recorder.class, WebLayer.ServiceWorkers.class})
public class UpdateAndSignInTest {

    // The release download path. Requests are logged with this path after the host.
    private static final String DL = "/example-org/example-releases/releases/download/v2/";
    private static final String REL = "https://github.com" + DL;

    // Turns alternating key and value arguments into an options object.
    private static JSONObject o(Object... kv) throws Exception { return WebLayer.options(kv); }

    private static JSONObject call(MainActivity a, String method, JSONObject options) throws Exception {
        JSONObject r = WebLayer.call(a, "AppBridge", method, options, 20000);
        System.out.println(method + " " + options + " -> " + r);
        return r;
    }

    // Hex SHA-256 in lowercase. %02x on a byte formats it unsigned, for example -1 as "ff".
    private static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static File apk(MainActivity a) {
        // downloadApk writes to this fixed path and installApk reads it, so tests check it for
        // existence.
        return new File(a.getExternalFilesDir(null), "updates/my-agent-update.apk");
    }

    /** downloadApk: the asset, reached through GitHub's redirect, is checked against SHA256SUMS. */
    @Test
    public void downloadApkChecksTheAssetAgainstSha256Sums() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        // Seed 9 makes the bytes repeatable. 700000 bytes is large enough to give more than one
        // progress event.
        byte[] asset = new byte[700_000];
        new Random(9).nextBytes(asset);
        try (ReleaseServer s = new ReleaseServer()) {
            s.files.put(DL + "app.apk", asset);
            // The sums file has a line for another file first, and the asset line uses the " *"
            // binary-mode separator instead of two spaces. The download must pick the line by name
            // and accept either form.
            s.files.put(DL + "SHA256SUMS", (sha(new byte[1]) + "  old.apk\n" + sha(asset) + " *app.apk\n").getBytes());
            String progress = WebLayer.listen(a, "AppBridge", "apkProgress");
            JSONObject d = call(a, "downloadApk", o("url", REL + "app.apk", "sumsUrl", REL + "SHA256SUMS",
                    "name", "app.apk")).getJSONObject("data");
            assertEquals(apk(a).getPath(), d.getString("path"));
            assertEquals(sha(asset), d.getString("sha256"));
            assertEquals(asset.length, d.getInt("size"));
            assertEquals(sha(asset), sha(Files.readAllBytes(apk(a).toPath())));
            List<JSONObject> ev = WebLayer.replies(progress);
            System.out.println("apkProgress: " + ev);
            assertTrue(ev.size() > 1);
            // The last progress event reports the whole file loaded.
            assertEquals("{\"loaded\":700000,\"total\":700000}", ev.get(ev.size() - 1).getString("data"));
            String gh = "github.com " + DL, assets = "release-assets.githubusercontent.com " + DL;
            // Each file is requested at github.com and then at the redirect host. SHA256SUMS comes
            // before the asset.
            assertEquals(List.of(gh + "SHA256SUMS", assets + "SHA256SUMS", gh + "app.apk", assets + "app.apk"), s.requests);
        }
    }

    /** Refused: a wrong checksum, no SHA256SUMS, no line for the asset, a URL off the allowlist. */
    @Test
    public void downloadApkRefusesWhatItCannotVerify() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        try (ReleaseServer s = new ReleaseServer()) {
            s.files.put(DL + "app.apk", new byte[1000]);
            // The listed hash is that of 999 zero bytes, while the served asset is 1000, so the
            // checksum cannot match.
            s.files.put(DL + "SHA256SUMS", (sha(new byte[999]) + "  app.apk\n").getBytes());
            // The cases are: a checksum that does not match; a sums URL the server lacks, giving
            // 404; and a name with no line in the sums file. No APK file may remain after any of
            // them.
            for (String[] c : new String[][] {{"SHA256SUMS", "app.apk", "checksum mismatch"},
                    {"NONE", "app.apk", "HTTP 404"}, {"SHA256SUMS", "b.apk", "could not verify"}}) {
                JSONObject r = call(a, "downloadApk", o("url", REL + "app.apk", "sumsUrl", REL + c[0], "name", c[1]));
                assertTrue(r.getJSONObject("error").getString("message").contains(c[2]));
                assertFalse(apk(a).exists());
            }
            // The off-allowlist URL must be refused before any request, so the request count stays
            // unchanged.
            int seen = s.requests.size();
            JSONObject r = call(a, "downloadApk", o("url", "https://github.com/other/x/releases/download/v2/app.apk"));
            assertEquals("Updates are only downloaded from the official GitHub releases.",
                    r.getJSONObject("error").getString("message"));
            assertEquals(seen, s.requests.size());
        }
        // Every download above was refused, so no APK exists for installApk.
        assertEquals("Download the update first.", call(a, "installApk", null).getJSONObject("error").getString("message"));
    }

    /** installApk: asks for the install permission first, then hands the APK to the installer. */
    @Test
    public void installApkAsksForPermissionThenStartsTheInstaller() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        apk(a).getParentFile().mkdirs();
        // A one-byte file is enough, since only its existence and the URI handed to the installer
        // are checked.
        Files.write(apk(a).toPath(), new byte[] {1});
        ShadowActivity sa = shadowOf(a);
        // Clears earlier intents, so getNextStartedActivity returns only what installApk starts.
        sa.clearNextStartedActivities();
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        assertTrue(call(a, "installApk", null).getJSONObject("data").getBoolean("needsPermission"));
        Intent i = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:app.myagent.mobile", i.getDataString());
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(call(a, "installApk", null).getJSONObject("data").getBoolean("started"));
        i = sa.getNextStartedActivity();
        System.out.println("installer: " + i);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://app.myagent.mobile.fileprovider/updates/my-agent-update.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The installer gets read access to the content URI through this flag.
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openStoreIsRefused() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        assertEquals("Not a store build.", call(a, "openStore", null).getJSONObject("error").getString("message"));
    }

    // Sends a raw HTTP/1.1 GET and reads until the server closes the socket. readAllBytes would
    // block if the loopback server kept the connection open.
    private static String get(int port, String path) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes());
            return new String(s.getInputStream().readAllBytes(), "UTF-8");
        }
    }

    /** oauthStart/oauthResult: the browser's redirect to the loopback port is caught once. */
    @Test
    public void oauthLoopbackCatchesTheRedirectOnce() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        String done = WebLayer.listen(a, "AppBridge", "oauthDone");
        int port = call(a, "oauthStart", null).getJSONObject("data").getInt("port");
        // The code is percent-encoded, and oauthResult returns the URL with the encoding kept.
        String page = get(port, "/callback?code=4%2F0Ab&state=xyz");
        System.out.println(page);
        assertTrue(page, page.startsWith("HTTP/1.1 200 OK") && page.contains("Connected."));
        assertEquals("{\"ok\":true}", WebLayer.await(done, 5000).getString("data"));
        assertEquals("http://127.0.0.1:" + port + "/callback?code=4%2F0Ab&state=xyz",
                call(a, "oauthResult", null).getJSONObject("data").getString("url"));
        // oauthResult hands out the caught URL once; the second call returns an empty object.
        assertEquals(0, call(a, "oauthResult", null).getJSONObject("data").length());
    }

    /** A redirect without a code (sign-in declined) gets the "not completed" page; nothing is stored. */
    @Test
    public void oauthRedirectWithoutCodeStoresNothing() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        String done = WebLayer.listen(a, "AppBridge", "oauthDone");
        int port = call(a, "oauthStart", null).getJSONObject("data").getInt("port");
        assertTrue(get(port, "/callback?error=access_denied").contains("Sign-in was not completed."));
        assertEquals(0, call(a, "oauthResult", null).getJSONObject("data").length());
        // No oauthDone event is sent for a redirect without a code.
        assertTrue(WebLayer.replies(done).isEmpty());
    }

    /** oauthPost: the form goes to an allowlisted token endpoint; other endpoints are refused. */
    @Test
    public void oauthPostSendsTheFormToAllowlistedEndpointsOnly() throws Exception {
        MainActivity a = WebLayer.start(MainActivity.class, new Intent()).get();
        String form = "grant_type=authorization_code&code=4%2F0Ab&redirect_uri=http%3A%2F%2F127.0.0.1%3A5000";
        try (ReleaseServer s = new ReleaseServer()) {
            JSONObject d = call(a, "oauthPost", o("url", "https://oauth2.googleapis.com/token", "form", form))
                    .getJSONObject("data");
            assertEquals(200, d.getInt("status"));
            // This server answers with the form it received, which shows the body is sent
            // unchanged.
            assertEquals(form, d.getString("body"));
            // A trailing slash fails the exact endpoint match. The recorded requests show only the
            // first post went out.
            JSONObject r = call(a, "oauthPost", o("url", "https://oauth2.googleapis.com/token/", "form", form));
            assertEquals("Not allowed", r.getJSONObject("error").getString("message"));
            assertEquals(List.of("oauth2.googleapis.com /token"), s.requests);
        }
    }
}
