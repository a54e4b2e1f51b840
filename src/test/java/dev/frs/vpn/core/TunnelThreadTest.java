/*
 * Drives TunnelThread directly on a Robolectric application whose native library directory points
 * at the stubs folder, with the server, user and password entered through VpnSettings before each
 * test. Each test starts the thread, then polls the shared settings, the files directory or the
 * thread itself through runUntil while the main looper advances. After each test the thread is
 * interrupted and the test waits until loopback port 1696 is free again, so the next test can bind
 * it.
 */
package dev.frs.vpn.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import app.vpn.VpnSettings;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static dev.frs.vpn.TestHost.portFree;
import static dev.frs.vpn.TestHost.runUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TunnelThreadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TunnelThread thread;

    @Before
    public void enterSettings() {
        // Resolved against the working directory, so the tests must run from the folder that holds
        // stubs/.
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        VpnSettings.shared.init(app);
        VpnSettings.shared.setMainServer("127.0.0.1");
        VpnSettings.shared.setSocksUser("user");
        VpnSettings.shared.setSocksPass("secret");
        // The handler posts onto the main looper, so the thread's messages are delivered only
        // while runUntil idles that looper.
        thread = new TunnelThread(new Handler(Looper.getMainLooper()), app);
    }

    @After
    public void stop() throws Exception {
        thread.interrupt();
        // Fails the test if port 1696 is still bound after five seconds, instead of letting the
        // next test's tunnel collide with this one.
        assertTrue(runUntil(() -> portFree(1696), 5000));
    }

    private static String setting(String key) {
        return VpnSettings.shared.getString(key, "");
    }

    @Test
    public void udpTunnelWritesItsFilesRunsTheClientAndConnects() throws Exception {
        thread.start();
        assertTrue(runUntil(() -> "Connected".equals(setting("SNI_LOGS")), 10000));
        assertTrue(new File(app.getFilesDir(), "jx.ca.crt").exists());
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "jx.json").toPath()));
        assertTrue(config.contains("\"server\": \"127.0.0.1:20000-50000\""));
        assertTrue(config.contains("\"auth_str\": \"user:secret\""));
        // The same config is copied into PAYLOAD_LOGS with the auth_str value replaced by four
        // asterisks.
        assertTrue(setting("PAYLOAD_LOGS").contains("\"auth_str\": \"****\""));
    }

    @Test
    public void emptyPasswordIsAnAuthErrorThatStopsTheTunnel() throws Exception {
        VpnSettings.shared.setSocksPass("");
        thread.start();
        assertTrue(runUntil(() -> "AuthError".equals(setting("HTTPValidity")), 10000));
        assertTrue(runUntil(() -> !thread.isAlive(), 5000));
    }

    @Test
    public void serverWithoutIpv4StopsTheTunnelBeforeTheClientStarts() throws Exception {
        VpnSettings.shared.setMainServer("::1");
        thread.start();
        assertTrue(runUntil(() -> !thread.isAlive(), 5000));
        // An IPv6-only server makes the thread end before it writes jx.json.
        assertFalse(new File(app.getFilesDir(), "jx.json").exists());
    }

    @Test
    public void portInUseReconnectsAfterTheSecondRetry() throws Exception {
        boolean[] reconnected = {false};
        thread.setReconnectListener(() -> reconnected[0] = true);
        try (ServerSocket taken = new ServerSocket(1696, 1, InetAddress.getLoopbackAddress())) {
            thread.start();
            assertTrue(runUntil(() -> reconnected[0], 15000));
            // The socket holds port 1696 until the try block ends, so the tunnel cannot bind it;
            // the log must reach retry:2 by the time the reconnect listener has fired.
            assertTrue(setting("PAYLOAD_LOGS").contains("retry:2"));
        }
    }
}
