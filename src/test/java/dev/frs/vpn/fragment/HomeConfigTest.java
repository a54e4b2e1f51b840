/*
 * Tests how the home screen loads its remote config. serveRemoteConfig starts an HTTP server on a
 * free loopback port that answers /config.json with whatever string the test last put in remote,
 * counts the requests and stores its URL as CONFIG_URL. startAndLoad builds MainActivity, waits
 * for the first request and then idles the looper so the response is handled. Tests vary
 * ApkVersion, ConfigVersion and Notice through config and check the server list, dialogs, saved
 * file, restart and notification that follow.
 */
package dev.frs.vpn.fragment;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import app.vpn.VpnSettings;

import com.sun.net.httpserver.HttpServer;

import dev.frs.vpn.R;
import dev.frs.vpn.activity.MainActivity;
import dev.frs.vpn.core.JxVPNService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static dev.frs.vpn.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeConfigTest {
    /**
     * Two entries, so a selection restored by name can be told apart from the first entry.
     */
    private static final String SERVERS = "\"Servers\":[{\"Name\":\"One\",\"Host\":\"one.test\"},{\"Name\":\"Two\",\"Host\":\"two.test\"}]";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads remote and increments requests while the
     * test thread writes and polls them.
     */
    private volatile String remote;
    private volatile int requests;

    @Before
    public void serveRemoteConfig() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // CONFIG_URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config.json", exchange -> {
            byte[] body = remote.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Counted only after the body is written and the stream closed, so requests above zero
            // means a full response has gone out.
            requests++;
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("CONFIG_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json").commit();
        // The static flag may be left set by other test classes; the config-version test depends
        // on it starting false.
        JxVPNService.running = false;
    }

    @After
    public void stopServer() {
        server.stop(0);
        JxVPNService.running = false;
    }

    /**
     * apkVersion and configVersion are inserted unquoted, so they become JSON numbers; config("2",
     * "1.0", "N") yields ApkVersion 2 and ConfigVersion 1.0.
     */
    private static String config(String apkVersion, String configVersion, String notice) {
        return "{\"ApkVersion\":" + apkVersion + ",\"ApkMsg\":\"New build\",\"ApkUrl\":\"http://apk.test/app.apk\","
                + "\"ConfigVersion\":" + configVersion + ",\"Notice\":\"" + notice + "\"," + SERVERS + "}";
    }

    private MainActivity startAndLoad() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(runUntil(() -> requests > 0, 3000));
        // Idles a further half second so work posted after the response arrives has run before the
        // assertions.
        runUntil(() -> false, 500);
        return activity;
    }

    private static String notes(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.notes)).getText().toString();
    }

    @Test
    public void serverListComesFromConfigAndTheChoiceIsStored() throws Exception {
        // The local file carries the same ConfigVersion 1.0 as the remote config, so the remote
        // one is not newer and nothing is saved or restarted.
        try (FileOutputStream out = app.openFileOutput("config.json", Context.MODE_PRIVATE)) {
            out.write(config("1", "1.0", "Local notice").getBytes(StandardCharsets.UTF_8));
        }
        // The stored name picks the second entry when the spinner is filled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("MAIN_SERVER_NAME", "Two").commit();
        remote = config("1", "1.0", "Local notice");
        MainActivity activity = startAndLoad();
        Spinner spinner = activity.findViewById(R.id.servers);
        assertEquals(2, spinner.getCount());
        assertEquals("Two", spinner.getSelectedItem());
        // Selecting entry 0 stores both its Host and its Name in VpnSettings.
        spinner.setSelection(0);
        runUntil(() -> false, 200);
        assertEquals("one.test", VpnSettings.shared.getMainServer());
        assertEquals("One", VpnSettings.shared.getMainServerName());
    }

    @Test
    public void newerApkShowsUpdateDialogAndNewNoticeShowsItsDialogOnce() throws Exception {
        remote = config("2", "1.0", "Fresh notice");
        MainActivity activity = startAndLoad();
        assertEquals("Fresh notice", notes(activity));
        // ApkVersion 2 brings an update dialog and the unseen notice a second dialog; the update
        // dialog is the first shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        Dialog update = ShadowDialog.getShownDialogs().get(0);
        assertEquals("New build", ((TextView) update.findViewById(R.id.changes)).getText().toString());
        // The update button opens the ApkUrl through an ACTION_VIEW intent.
        update.findViewById(R.id.updt).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://apk.test/app.apk", view.getDataString());
        // The notice counts as seen once shown, so the second load with the same notice and
        // ApkVersion 1 shows no dialog.
        assertEquals("Fresh notice", VpnSettings.shared.getLastNotice());

        // Shown dialogs are kept across activities, so the list is cleared before the second load.
        ShadowDialog.reset();
        remote = config("1", "1.0", "Fresh notice");
        startAndLoad();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void newerConfigVersionIsSavedAndRestartsOrIsMarkedNewWhileRunning() throws Exception {
        remote = config("1", "3.0", "Saved notice");
        MainActivity activity = startAndLoad();
        // ConfigVersion 3.0 while the service is not running saves the config, finishes the
        // activity and starts MainActivity again.
        assertTrue(runUntil(activity::isFinishing, 2000));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "config.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("two.test"));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.servers)).getCount());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(VpnSettings.shared.isNew());

        // Deleting the saved file makes the same 3.0 config new again; with running set, the
        // activity stays open and only the new flag is set.
        new File(app.getFilesDir(), "config.json").delete();
        JxVPNService.running = true;
        MainActivity running = startAndLoad();
        assertTrue(runUntil(() -> VpnSettings.shared.isNew(), 2000));
        assertFalse(running.isFinishing());
    }

    @Test
    public void seenNoticeWithNotifOnPostsOneNotification() throws Exception {
        // The remote notice equals LAST_NOTICE, so no dialog appears; with JXNOTIF on, a
        // notification is posted and the flag is cleared.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("LAST_NOTICE", "Old notice").putBoolean("JXNOTIF", true).commit();
        remote = config("1", "1.0", "Old notice");
        startAndLoad();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by the id the app posts it under and checks its small icon
        // resource.
        Notification notification = shadowOf(manager).getNotification(4130);
        assertEquals(0x7f0800ec, notification.getSmallIcon().getResId());
        assertFalse(VpnSettings.shared.isNotif());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void configMissingAFieldOrNoServerLeavesTheScreenAsItWas() throws Exception {
        // Lacking ApkVersion, ConfigVersion and Servers, the notes keep their initial text
        // Welcome.
        remote = "{\"Notice\":\"No version\"}";
        MainActivity activity = startAndLoad();
        assertEquals("Welcome", notes(activity));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // With the server stopped the request fails; the notes, dialogs and started activities
        // stay as they were.
        server.stop(0);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only idles, since requests cannot rise without a server.
        runUntil(() -> false, 1500);
        assertEquals("Welcome", notes(offline));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
