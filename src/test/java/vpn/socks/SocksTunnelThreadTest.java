/*
 * Tests SocksTunnelThread with the device and network replaced: the DeviceTun shadow makes
 * VpnService.Builder.establish open a file in the cache directory, and a local HTTP server answers
 * /check with the bytes of stubs/account.json, its URL placed in TunnelThread.checkUrl. Settings
 * are entered through VpnSettings before each test, and after each one the thread is interrupted
 * and ports 1698 and 1699 must come free. The tests cover a refused account check, a server with
 * no IPv4 address, and the handoff between startVpnService, TunnelManager and TunnelVpnService.
 */
package vpn.socks;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Looper;

import app.vpn.VpnSettings;

import com.sun.net.httpserver.HttpServer;

import dev.frs.vpn.core.JxVPNService;
import dev.frs.vpn.core.TunnelThread;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tunnel.TunnelManager;
import tunnel.TunnelVpnSettings;

import vpn.jx.main.logger.JxUdpStatus;
import vpn.jx.main.tunnel.vpn.TunnelVpnService;

import static dev.frs.vpn.TestHost.portFree;
import static dev.frs.vpn.TestHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric applies DeviceTun in place of the framework's establish for every test in this
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SocksTunnelThreadTest.DeviceTun.class)
public class SocksTunnelThreadTest {

    /** The device's part: establish gives an interface (here a file) instead of a tun device. */
    @Implements(VpnService.Builder.class)
    public static class DeviceTun {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The file is created if absent and opened read-write, so the caller gets a descriptor
            // it can read and write like an interface.
            File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer accountServer;
    private SocksTunnelThread thread;

    @Before
    public void setUp() throws Exception {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        VpnSettings.shared.init(app);
        JxUdpStatus.init(app);
        VpnSettings.shared.setMainServer("127.0.0.1");
        VpnSettings.shared.setSocksUser("user");
        VpnSettings.shared.setSocksPass("secret");
        // The account server's stand-in, on this machine.
        byte[] refusal = Files.readAllBytes(new File("stubs/account.json").toPath());
        accountServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The body is read once before the server starts; every request to /check receives the
        // same bytes with status 200.
        accountServer.createContext("/check", exchange -> {
            exchange.sendResponseHeaders(200, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        });
        accountServer.start();
        // The static check URL now points at this server, so the account check reaches it.
        TunnelThread.checkUrl = "http://127.0.0.1:" + accountServer.getAddress().getPort() + "/check";
        thread = new SocksTunnelThread(new Handler(Looper.getMainLooper()), app);
    }

    @After
    public void tearDown() throws Exception {
        thread.interrupt();
        // Both ports must be released within five seconds, or the test fails instead of leaving
        // them bound for the next test.
        assertTrue(runUntil(() -> portFree(1698) && portFree(1699), 5000));
        accountServer.stop(0);
    }

    @Test
    public void accountCheckThroughTheSocksProxyIsRefusedAndStopsTheVpn() throws Exception {
        thread.start();
        // The check's answer sets the SOCKS validity to Account Invalid, after which the thread
        // asks to stop JxVPNService.
        assertTrue(runUntil(() -> "Account Invalid".equals(VpnSettings.shared.getSocksValidity()), 15000));
        Intent[] stopped = {null};
        // The assignment inside the condition keeps the first stop request found, since
        // getNextStoppedService removes it from the queue.
        assertTrue(runUntil(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null, 5000));
        assertEquals(JxVPNService.class.getName(), stopped[0].getComponent().getClassName());
        assertTrue(runUntil(() -> portFree(1698), 5000));
        assertFalse(new File(app.getFilesDir(), "jx2.json").exists());
        String payloadLogs = VpnSettings.shared.getString("PAYLOAD_LOGS", "");
        assertTrue(payloadLogs.contains("\"auth_str\": \"****\""));
        // The logged payload masks auth_str and never contains the password secret.
        assertFalse(payloadLogs.contains("secret"));
    }

    @Test
    public void serverWithoutIpv4IsInvalidAndNoClientStarts() throws Exception {
        VpnSettings.shared.setMainServer("::1");
        thread.start();
        assertTrue(runUntil(() -> !thread.isAlive(), 5000));
        assertFalse(new File(app.getFilesDir(), "jx2.json").exists());
        // The thread ends before building a payload, so nothing is logged.
        assertEquals("", VpnSettings.shared.getString("PAYLOAD_LOGS", ""));
    }

    @Test
    public void startVpnServiceStartsTheTunnelServiceAndHearsItsStart() throws Exception {
        thread.startVpnService();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(TunnelVpnService.class.getName(), intent.getComponent().getClassName());
        assertEquals("127.0.0.1:1698", ((TunnelVpnSettings) intent.getSerializableExtra("vpnSettings")).socksServer);
        // TunnelManager reports starting from the request until the service has actually started.
        assertTrue(TunnelManager.getInstance().isStarting());

        // Builds the service from the recorded intent and runs its start as the host would, then
        // idles so that start reaches TunnelManager.
        ServiceController<TunnelVpnService> service = Robolectric.buildService(TunnelVpnService.class, intent).create().startCommand(0, 1);
        runUntil(() -> false, 300);
        assertFalse(TunnelManager.getInstance().isStarting());
        assertTrue(SocksTunnelThread.isServiceRunning());
        // Stopping the tunnel clears the running state and makes the service stop itself.
        thread.stopTunnel();
        assertFalse(SocksTunnelThread.isServiceRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
