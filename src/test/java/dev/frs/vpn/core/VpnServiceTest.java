/*
 * Tests JxVPNService as MainActivity drives it: connect writes the chosen method and a profile
 * into default preferences, binds the single service instance, builds the activity, presses
 * Connect and then hands the recorded start request to that instance through startCommand. The UDP
 * test follows the button and title from Connect to Disconnect and back, and the SOCKS test
 * destroys the service itself to check that the screen follows. JxVPNService.running is a static
 * flag shared by all tests, so stopService resets it after each one.
 */
package dev.frs.vpn.core;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.Button;

import app.vpn.VpnSettings;

import dev.frs.vpn.R;
import dev.frs.vpn.activity.MainActivity;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static dev.frs.vpn.TestHost.boundVpnService;
import static dev.frs.vpn.TestHost.portFree;
import static dev.frs.vpn.TestHost.runUntil;
import static dev.frs.vpn.TestHost.takeVpnServiceStart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<JxVPNService> service;

    @After
    public void stopService() {
        if (JxVPNService.running) {
            service.destroy();
        }
        // Cleared even after destroy, so a flag left set by a failed test does not reach the next
        // test.
        JxVPNService.running = false;
    }

    // Presses Connect with the given method and runs the service that it asks for; the screen is
    // bound to that same service.
    private MainActivity connect(String method) {
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // method is the preference key that selects the tunnel, stored as true, for example
        // use_udp_method or JX_SOCKS5.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(method, true)
                .putString("MAIN_SERVER", "127.0.0.1").putString("SOCKSuser", "user").putString("SOCKSpass", "secret")
                .putString("OVPN_UDP", "1194").putString("SQUID_PROXY", "127.0.0.1:8080").putString("REMOTE_SERVER", "127.0.0.1").commit();
        // Set up before the activity is built, so the activity's bind call is answered by this
        // same instance.
        service = boundVpnService(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.connect).performClick();
        // Fails unless pressing Connect recorded a start request for JxVPNService; only then is
        // startCommand run, as Android would.
        assertTrue(takeVpnServiceStart(app));
        service.startCommand(0, 1);
        return activity;
    }

    @Test
    public void connectRunsTheUdpTunnelWithTheProfileAndDisconnectStopsIt() throws Exception {
        MainActivity activity = connect("use_udp_method");
        assertTrue(JxVPNService.running);
        assertEquals("Disconnect", ((Button) activity.findViewById(R.id.connect)).getText().toString());
        assertTrue(service.get().getLogBuffer().getLast().text.contains("remote 127.0.0.1 1194 \nproto udp\n"));
        assertTrue(runUntil(() -> "Connected".equals(VpnSettings.shared.getString("SNI_LOGS", "")), 10000));
        assertEquals("Connected", activity.getTitle().toString());

        activity.findViewById(R.id.connect).performClick();
        // Pressing Disconnect only records a stop request; the test destroys the service itself
        // afterwards, as the host would.
        assertEquals(JxVPNService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(JxVPNService.running);
        assertTrue(runUntil(() -> "Disconnected".equals(activity.getTitle().toString()), 2000));
        assertTrue(runUntil(() -> portFree(1696), 5000));
    }

    @Test
    public void socksSettingRunsTheSocksTunnelAndTheScreenFollowsItsStop() throws Exception {
        MainActivity activity = connect("JX_SOCKS5");
        // Port 1698 becoming bound shows that the SOCKS tunnel is up.
        assertTrue(runUntil(() -> !portFree(1698), 10000));
        // Stopped as the tunnel stops it, not by the button.
        service.destroy();
        Button button = activity.findViewById(R.id.connect);
        assertTrue(runUntil(() -> "Connect".equals(button.getText().toString()), 2000));
        assertEquals("Disconnected", activity.getTitle().toString());
        // After destroy the tunnel must release port 1698 within five seconds.
        assertTrue(runUntil(() -> portFree(1698), 5000));
    }
}
